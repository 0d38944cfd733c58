/*
 * Wraps a native MP4 writer from the LocalRecord library, keyed by the int handle that nativeOpen
 * returns. Callers create one instance per file, write H.264 video and audio buffers, then close
 * it. writeVideo, writeAudio and close synchronize on the instance. Writes from separate threads
 * therefore never run inside native code at the same time, and close cannot overlap a write.
 */
package com.tutk.mp4v2;

public class MP4V2 {
    static {
        // A failed load is only printed, so the class still loads and its native calls then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("LocalRecord");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public int handle;

    private native int nativeOpen(String file_path);
    private native boolean nativeSetVideoTrack(int handle, int frameWidth, int frameHeight);
    private native boolean nativeSetAudioTrack(int handle, int channels, int sampleRate);
    private native void nativeWriteH264Video(int handle, byte[] bufer, int offset, int length);
    private native void nativeWriteH264Audio(int handle, byte[] buffer, int offset, int length);
    private native long nativeGetVideoTimeStamp(int handle);
    private native long nativeGetAudioTimeStamp(int handle);
    private native void nativeClose(int handle);

    /** Opens the file and sets up its video and audio tracks before any write. */
    public MP4V2(String file_path, int frameWidth, int frameHeight, int channels, int sampleRate) {
        handle = nativeOpen(file_path);
        nativeSetVideoTrack(handle, frameWidth, frameHeight);
        nativeSetAudioTrack(handle, channels, sampleRate);
    }

    public synchronized void writeVideo(byte[] video_data, int offset, int length) {
        nativeWriteH264Video(handle, video_data, offset, length);
    }

    public synchronized void writeAudio(byte[] audio_data, int offset, int length) {
        nativeWriteH264Audio(handle, audio_data, offset, length);
    }

    public synchronized void close() {
        nativeClose(handle);
        // After close the handle is 0, and any later call passes that value to native code.
        handle = 0;
    }

}
