/*
 * Wraps a native AAC encoder from the fdk_aac library behind an int handle. The constructor gets
 * the handle, encode passes PCM input and an output buffer to native code, and release frees the
 * handle and sets it to -1. After that, encode returns -1 without calling native code.
 */
package com.tutk.fdk;

public class AACEnc {
    public int handle;

    static {
        try {
            System.loadLibrary("fdk_aac");
        } catch (UnsatisfiedLinkError e) {
            // library missing; native calls will fail later
        }
    }

    private native int nativeInitial(int channel_num, int sample_rate);

    private native int nativeEncode(int handle, byte[] audio_in, int pcmlength, byte[] out_data);

    private native void nativeDeInitial(int handle);

    public AACEnc(int channel_num, int sample_rate) {
        handle = nativeInitial(channel_num, sample_rate);
    }

    public int encode(byte[] audio_in, int pcmlength, byte[] out_data) {
        if (handle == -1) return -1;
        return nativeEncode(handle, audio_in, pcmlength, out_data);
    }

    public void release() {
        nativeDeInitial(handle);
        handle = -1;
    }
}
