package clusterlist.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of one class: the bundle named after the owner's class.
 */
public class ResourceManager {
    private final ResourceBundle bundle;

    public ResourceManager(Object owner) {
        bundle = ResourceBundle.getBundle(owner.getClass().getName());
    }

    public boolean hasKey(String key) {
        return bundle.containsKey(key);
    }

    /** The text as it stands. */
    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The text with {0}, {1}, ... filled in. */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
