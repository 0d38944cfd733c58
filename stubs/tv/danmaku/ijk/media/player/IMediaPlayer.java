package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IMediaPlayer interface (native FFmpeg player). The app only names it
 * as the type of the player handed to the error callback, so it declares nothing.
 */
public interface IMediaPlayer {
}
