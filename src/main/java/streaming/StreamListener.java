package streaming;

/** What a monitor view reports about the stream it shows: the stream went away, or no frames come. */
public interface StreamListener {
    void onDisconnected();

    void onIdle();
}
