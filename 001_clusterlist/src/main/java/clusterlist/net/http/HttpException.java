package clusterlist.net.http;

/**
 * The exchange with a web manager failed.
 */
@SuppressWarnings("serial")
public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
