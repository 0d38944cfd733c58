package sdk;

import android.graphics.Bitmap;

/**
 * Stands in for the P2P library's session listener (the IOTC "register listener" interface). The
 * screens know it under five names, so every name is here as a default method; a DeviceSession
 * calls every name of a role, each listener overrides the names it uses.
 * Roles: session state (DeviceSession, state), channel state (DeviceSession, channel, state),
 * IO-control reply (DeviceSession, channel, type, data), decoded frame (DeviceSession, channel,
 * bitmap, isIFrame), frame statistics (DeviceSession, channel, bitsPerSecond, fps, online,
 * frameCount, incompleteFrames), raw frame (DeviceSession, channel, data, size, timestamp, info,
 * isIFrame, codec).
 */
public interface SessionListener {
    // session state
    default void onStateChanged(DeviceSession session, int state) {}
    default void onChannelInfo(DeviceSession session, int state) {}
    default void onConnectionStateChanged(DeviceSession session, int state) {}
    default void receiveSessionInfo(DeviceSession session, int state) {}
    default void onChannelEvent(DeviceSession session, int state) {}

    // channel state
    default void onEventReceived(DeviceSession session, int channel, int state) {}
    default void onDataReceived(DeviceSession session, int channel, int state) {}
    default void onSessionState(DeviceSession session, int channel, int state) {}
    default void onCommandTimeout(DeviceSession session, int channel, int state) {}
    default void receiveChannelInfo(DeviceSession session, int channel, int state) {}
    default void onSessionEvent(DeviceSession session, int channel, int state) {}

    // IO-control reply
    default void onDataReceived(DeviceSession session, int channel, int type, byte[] data) {}
    default void onEventReceived(DeviceSession session, int channel, int type, byte[] data) {}
    default void onControlData(DeviceSession session, int channel, int type, byte[] data) {}
    default void onCommandResponse(DeviceSession session, int channel, int type, byte[] data) {}
    default void receiveIOCtrlData(DeviceSession session, int channel, int type, byte[] data) {}
    default void onSessionData(DeviceSession session, int channel, int type, byte[] data) {}

    // decoded frame
    default void onFrameBitmap(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {}
    default void onSnapshot(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {}
    default void receiveFrameData(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {}
    default void onFrame(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {}

    // frame statistics
    default void onFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {}
    default void onStatusChanged(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {}
    default void receiveFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {}
    default void onVideoInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {}

    // raw frame
    default void onVideoData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {}
    default void onFrameData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {}
    default void receiveSnapshot(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {}
    default void onStreamData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {}
}
