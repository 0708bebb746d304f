package clusterlist.net.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to a web manager: a command and its parameters.
 */
public class RequestBody {
    /** Method 0: GET, the parameters in the query string. */
    public static final int METHOD_GET = 0;
    /** Method 1, the default: POST, the parameters form-encoded in the body. */
    public static final int METHOD_POST = 1;

    private int method = METHOD_POST;
    private String command;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void setRequestMethod(int method) {
        this.method = method;
    }

    public int getRequestMethod() {
        return method;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void addParamater(String name, String value) {
        params.put(name, value == null ? "" : value);
    }

    /** The parameters URL-encoded: a=1&b=2. */
    public String encodeParameters() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
