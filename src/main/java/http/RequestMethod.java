package http;

/**
 * HTTP request method.
 */
public enum RequestMethod {
    GET
}
