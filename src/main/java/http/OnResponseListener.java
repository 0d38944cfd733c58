package http;

/**
 * Listener of a queued request, called on the main thread: onStart when it starts, onSucceed on
 * success, onFailed on failure, onFinish last in every case.
 */
public interface OnResponseListener {

    void onSucceed(int what, Response response);

    void onStart(int what);

    void onFailed(int what, Response response);

    void onFinish(int what);
}
