package l6;

/**
 * HTTP request method.
 */
public enum q_2 {
    GET
}
