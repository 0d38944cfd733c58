package r6;

/**
 * Listener of a queued request, called on the main thread: b when it starts, a on success, c on
 * failure, d last in every case.
 */
public interface d_2 {

    void a(int what, i_2 response);

    void b(int what);

    void c(int what, i_2 response);

    void d(int what);
}
