package clusterlist.util;

/**
 * A singleton that can let go of its instance.
 */
public interface SingletonInstance {
    void clean();
}
