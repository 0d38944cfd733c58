package com.torvarel.bashell;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native AAC encoder library (JNI wrapper com.torvarel.bashell.AacEncoder).
 * Without a native library it encodes with the platform's AAC-LC encoder (MediaCodec) and frames
 * each AAC frame with an ADTS header, so the bytes it returns can be written straight to a .aac
 * file. Under Robolectric the shadow codec passes the PCM through, still framed with ADTS.
 */
public class AacEncoder {
    private static final Integer[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Samples per channel in one AAC frame: one encode call takes n * channels 16-bit samples. */
    public int n = 1024;

    private final Map<Integer, Session> sessions = new HashMap<>();
    private int nextHandle = 1;

    private static class Session {
        MediaCodec codec;
        int rateIndex;
        int channels;
        int sampleRate;
        long samples;
    }

    public int AACEncoderOpen(int sampleRate, int channels) {
        Session s = new Session();
        s.rateIndex = Arrays.asList(RATES).indexOf(sampleRate);
        if (s.rateIndex < 0) throw new IllegalArgumentException("sample rate " + sampleRate);
        s.channels = channels;
        s.sampleRate = sampleRate;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000 * channels);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, n * channels * 2);
        try {
            s.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new IllegalStateException("no AAC encoder", e);
        }
        s.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        s.codec.start();
        sessions.put(nextHandle, s);
        return nextHandle++;
    }

    /** Encodes 16-bit PCM; returns the ADTS frames the encoder has ready (may be none yet). */
    public byte[] AACEncoderEncode(int handle, byte[] pcm, int length) {
        Session s = sessions.get(handle);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int offset = 0; offset < length; ) {
            int in = s.codec.dequeueInputBuffer(10000);
            if (in < 0) break;
            ByteBuffer buffer = s.codec.getInputBuffer(in);
            buffer.clear();
            int chunk = Math.min(length - offset, buffer.capacity());
            buffer.put(pcm, offset, chunk);
            s.codec.queueInputBuffer(in, 0, chunk, s.samples * 1000000L / s.sampleRate, 0);
            s.samples += chunk / 2 / s.channels;
            offset += chunk;
            int index;
            while ((index = s.codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) continue;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    ByteBuffer data = s.codec.getOutputBuffer(index);
                    data.position(info.offset);
                    data.get(frame);
                    out.write(adtsHeader(s, 7 + info.size), 0, 7);
                    out.write(frame, 0, frame.length);
                }
                s.codec.releaseOutputBuffer(index, false);
            }
        }
        return out.toByteArray();
    }

    public void AACEncoderClose(int handle) {
        Session s = sessions.remove(handle);
        if (s != null) {
            s.codec.stop();
            s.codec.release();
        }
    }

    /** ADTS header without CRC: MPEG-4, AAC LC, the session's rate and channels, VBR fullness. */
    private static byte[] adtsHeader(Session s, int frameLength) {
        return new byte[]{
                (byte) 0xFF, (byte) 0xF1,
                (byte) ((1 << 6) | (s.rateIndex << 2) | (s.channels >> 2)),
                (byte) (((s.channels & 3) << 6) | (frameLength >> 11)),
                (byte) (frameLength >> 3),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC};
    }
}
