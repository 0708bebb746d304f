package clusterlist.gui.util;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the windows and the web manager's answers.
 */
public class CLPGuiUtil {

    /** The fields of a value separated by the given character; "" gives one empty field. */
    public static String[] analyzeStructureToString(String value, char separator) {
        List<String> fields = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == separator) {
                fields.add(value.substring(start, i));
                start = i + 1;
            }
        }
        fields.add(value.substring(start));
        return fields.toArray(new String[0]);
    }

    /** Centers the dialog on its parent. */
    public static void setLocation(Component parent, Window dialog) {
        dialog.setLocationRelativeTo(parent);
    }
}
