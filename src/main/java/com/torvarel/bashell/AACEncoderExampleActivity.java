/*
 * Records microphone audio, encodes it and writes it to a file. onCreate opens testAAC.aac on
 * external storage, then starts a worker thread that records 16 kHz mono 16-bit PCM, passes each
 * filled buffer to the encoder and appends the returned bytes to the file. The volatile recording
 * flag is shared by the main thread and the worker. onDestroy clears it, which ends the loop, and
 * the worker then releases the recorder, the encoder handle and the file. If the file cannot be
 * opened, no thread is started.
 */
package com.torvarel.bashell;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AACEncoderExampleActivity extends Activity{
    public int encoderHandle;
    public AacEncoder encoder;
    public int frameBytes;
    public byte[] buffer;
    public AudioRecord recorder;
    /**
     * Volatile so the worker thread sees the false written by onDestroy on the main thread.
     */
    public volatile boolean recording;
    public FileOutputStream output;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "testAAC.aac"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Set before the thread starts, so the loop's first check passes.
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                encoder = new AacEncoder();
                encoderHandle = encoder.AACEncoderOpen(16000,1);
                AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                frameBytes = encoder.n * 16/8;
                buffer = new byte[frameBytes];

                recorder =new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, frameBytes);
                recorder.startRecording();
                // The flag is checked once per read, so after onDestroy the loop ends when the
                // current read returns.
                while (recording) {
                    int readBytes = recorder.read(buffer, 0, frameBytes);
                    // Zero or negative results from read are skipped and nothing is encoded for
                    // them.
                    if (readBytes > 0) {
                        byte[] ret = encoder.AACEncoderEncode(encoderHandle,buffer,buffer.length);
                        System.out.println("ret:" + ret.length);
                        try {
                            // A failed write is only printed, and recording continues.
                            output.write(ret);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleanup runs on the worker after the loop: the recorder first, then the encoder
                // handle, then the file stream.
                recorder.stop();
                recorder.release();
                recorder = null;
                encoder.AACEncoderClose(encoderHandle);
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        recording = false;
        super.onDestroy();
    }
}
