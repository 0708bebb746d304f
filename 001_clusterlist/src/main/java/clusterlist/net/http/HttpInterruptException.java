package clusterlist.net.http;

/**
 * The calling thread was interrupted (a search was stopped). Unchecked, and no HttpException, so
 * that it passes the callers' handling of failed exchanges.
 */
@SuppressWarnings("serial")
public class HttpInterruptException extends RuntimeException {
    public HttpInterruptException(String message) {
        super(message);
    }
}
