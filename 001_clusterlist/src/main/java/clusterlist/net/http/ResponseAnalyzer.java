package clusterlist.net.http;

import clusterlist.gui.util.CLPGuiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A web manager's answer: one "Name=Value" field a line; an array repeats its name.
 */
public class ResponseAnalyzer {
    private final List<String[]> fields = new ArrayList<String[]>();

    public ResponseAnalyzer(String text) {
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.add(new String[] { line.substring(0, eq), line.substring(eq + 1) });
            }
        }
    }

    /** The first value of that name, null when there is none. */
    public String getValueByName(String name) {
        for (String[] f : fields) {
            if (f[0].equals(name)) {
                return f[1];
            }
        }
        return null;
    }

    /** The first value of that name as a number, -1 when there is none or it is no number. */
    public int getIntByName(String name) {
        String value = getValueByName(name);
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Every value of that name in order. */
    public String[] getArrayToString(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] f : fields) {
            if (f[0].equals(name)) {
                values.add(f[1]);
            }
        }
        return values.toArray(new String[0]);
    }

    /** The fields of one structure value. */
    public String[] analyzeStructureToString(String value) {
        return CLPGuiUtil.analyzeStructureToString(value, ',');
    }
}
