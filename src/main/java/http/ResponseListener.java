package http;

/**
 * A request listener with readable names. Success calls onSucceed and onResponse; failure calls
 * onError, onFailed, onFail and onFailure. Callers override the names they use.
 */
public abstract class ResponseListener implements OnResponseListener {

    public void onStart(int what) {
    }

    public void onSucceed(int what, HttpResponse response) {
    }

    public void onResponse(int what, HttpResponse response) {
    }

    public void onError(int what, HttpResponse response) {
    }

    public void onFailed(int what, HttpResponse response) {
    }

    public void onFail(int what, HttpResponse response) {
    }

    public void onFailure(int what, HttpResponse response) {
    }

    public void onFinish(int what) {
    }

    @Override
    public final void onSucceed(int what, Response response) {
        HttpResponse httpResponse = new HttpResponse(response);
        onSucceed(what, httpResponse);
        onResponse(what, httpResponse);
    }

    @Override
    public final void onFailed(int what, Response response) {
        HttpResponse httpResponse = new HttpResponse(response);
        onError(what, httpResponse);
        onFailed(what, httpResponse);
        onFail(what, httpResponse);
        onFailure(what, httpResponse);
    }
}
