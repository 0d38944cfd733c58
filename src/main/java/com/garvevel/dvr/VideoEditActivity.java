/*
 * Trims a phone clip. The two seek bars hold the span's start and end in milliseconds, and their
 * range becomes the player's duration once it is prepared. Each drag by the user moves the preview
 * to that mark. A tap on cut hands the span to a worker thread, which rebuilds the file with
 * mp4parser, clipping every track from the key frame before the start up to the end mark. The
 * outcome comes back to the UI thread, which shows a failure toast or records the cut and moves
 * on.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.hongqi.smartdvr.R;
import com.dfsx.videoijkplayer.VideoPlayView;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dvr.Logger;
import storage.StoragePaths;

/**
 * Cuts a span out of the phone clip given in "path". The user sets the start and the end (ms) with
 * two seek bars, previewed on the player; "cut" writes that span as a new MP4 in the video folder,
 * stores "videoEidt" hasCut and videoEditPath (the source, for a re-cut) and opens
 * LaterVideoEditActivity on the cut file.
 */
public class VideoEditActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public String path;
    public VideoPlayView videoView;
    public SeekBar startBar;
    public SeekBar endBar;
    public TextView startText;
    public TextView endText;
    public TextView cutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        // This one path feeds the player, the cut and the stored re-cut path.
        path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.bar_gallery)).setText(R.string.video_cut);
        findViewById(R.id.bar_left_imgBtn).setOnClickListener(this);
        startBar = (SeekBar) findViewById(R.id.sb_start);
        endBar = (SeekBar) findViewById(R.id.sb_end);
        startText = (TextView) findViewById(R.id.txt_start);
        endText = (TextView) findViewById(R.id.txt_end);
        cutButton = (TextView) findViewById(R.id.btn_cut);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        cutButton.setOnClickListener(this);
        videoView = new VideoPlayView(this);
        ((FrameLayout) findViewById(R.id.layout_video)).addView(videoView, 0);
        // The bars only get the clip's length once the player is prepared. Until then both marks
        // sit at 0 and showSpan shows 00:00.
        videoView.setOnPreparedListener(new VideoPlayView.OnPreparedListener() {
            @Override
            public void onPrepared() {
                startBar.setMax(videoView.getDuration());
                endBar.setMax(videoView.getDuration());
                // The end mark starts at the clip's end, so cutting without moving the end bar
                // runs the span to the end of the clip.
                endBar.setProgress(videoView.getDuration());
                showSpan();
            }
        });
        videoView.setVideoPath(path);
        showSpan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_imgBtn:
                finish();
                break;
            case R.id.btn_cut:
                // The bars' progress values are milliseconds, because their max is the player's
                // duration.
                cutAndPreview(startBar.getProgress(), endBar.getProgress());
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The clamping setProgress calls below come back here with fromUser false, so they are
        // ignored rather than looping.
        if (!fromUser) return;
        // The start stays before the end; the player shows the frame at the moved mark.
        if (bar == startBar && progress > endBar.getProgress()) bar.setProgress(progress = endBar.getProgress());
        // For example, if the end is dragged to 3000 while the start is at 5000, it snaps to 5000
        // and the player seeks there.
        if (bar == endBar && progress < startBar.getProgress()) bar.setProgress(progress = startBar.getProgress());
        videoView.seekTo(progress);
        showSpan();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    public final void showSpan() {
        startText.setText(getString(R.string.cut_start, formatTime(startBar.getProgress())));
        endText.setText(getString(R.string.cut_end, formatTime(endBar.getProgress())));
    }

    public final String formatTime(int ms) {
        // Minutes are not capped at 59, and anything below a second is dropped. For example,
        // 3725000 ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Cuts on a worker thread; on success opens the preview of the cut file and closes. */
    public final void cutAndPreview(final long startMs, final long endMs) {
        // Equal marks would give an empty clip, so they fail here before any thread starts.
        if (endMs <= startMs) {
            Toast.makeText(this, R.string.cut_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until the worker reports back, so a second tap cannot start
        // another cut meanwhile.
        cutButton.setEnabled(false);
        // The file is named after the current time to the second, with the _CUT.mp4 suffix, in the
        // video folder.
        final File out = new File(StoragePaths.videoDir, new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US)
                .format(new Date()) + "_CUT.mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    cut(path, out, startMs, endMs);
                    done = true;
                } catch (Exception e) {
                    Logger.error("cut failed: " + e);
                    // A partly written output is removed so that no broken clip stays in the video
                    // folder.
                    out.delete();
                    done = false;
                }
                final boolean ok = done;
                // Views and the next activity may only be touched from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cutButton.setEnabled(true);
                        if (!ok) {
                            Toast.makeText(VideoEditActivity.this, R.string.cut_fail, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // commit writes both values synchronously, before the next screen is
                        // started.
                        getSharedPreferences("videoEidt", MODE_PRIVATE).edit().putBoolean("hasCut", true)
                                .putString("videoEditPath", path).commit();
                        Intent intent = new Intent(VideoEditActivity.this, LaterVideoEditActivity.class);
                        intent.putExtra("path", out.getAbsolutePath());
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the samples between startMs and endMs of every track of src into dst. The start moves
     * back to the key frame before it, so the cut clip opens on a frame that can be decoded.
     */
    public static void cut(String src, File dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src);
        List<Track> tracks = movie.getTracks();
        // The movie's track list is emptied so that only the clipped tracks added below get
        // written. The originals stay in tracks for the key-frame scan and for closing.
        movie.setTracks(new ArrayList<Track>());
        double start = startMs / 1000.0;
        double end = endMs / 1000.0;
        for (Track track : tracks) {
            long[] sync = track.getSyncSamples();
            long[] durations = track.getSampleDurations();
            double time = 0;
            double keyTime = 0;
            // The loop walks the samples until the running time passes the start, keeping the time
            // of the last sync sample reached. Sync sample numbers are 1-based, hence i + 1. For
            // example, with 1 s samples, sync samples 1 and 4 and a start of 4.5 s, keyTime ends
            // at 3.
            for (int i = 0, s = 0; i < durations.length && time <= startMs / 1000.0; i++) {
                // without a sync-sample table every sample is a key frame
                if (sync == null || sync.length == 0 || (s < sync.length && sync[s] == i + 1)) {
                    keyTime = time;
                    s++;
                }
                time += (double) durations[i] / track.getTrackMetaData().getTimescale();
            }
            // The earliest key time over all tracks becomes the one start for every track, so all
            // tracks are cut from the same moment.
            start = Math.min(start, keyTime);
        }
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double time = 0;
            long from = -1;
            long to = 0;
            // from is the first sample at or after the start; to is one past the last sample that
            // begins before the end. For example, with 1 s samples, a start of 3 and an end of 6,
            // the range is from 3 to 6 (exclusive), covering the samples at 3, 4 and 5 s.
            for (int i = 0; i < durations.length; i++) {
                if (from < 0 && time >= start) from = i;
                if (time < end) to = i + 1;
                time += (double) durations[i] / track.getTrackMetaData().getTimescale();
            }
            // A track with no sample in the span is left out instead of being added empty.
            if (from >= 0 && to > from) movie.addTrack(new ClippedTrack(track, from, to));
        }
        // When every track was left out, nothing is written; the caller then deletes dst and shows
        // the failure.
        if (movie.getTracks().isEmpty()) throw new IOException("nothing between " + startMs + " and " + endMs + " ms");
        FileOutputStream stream = new FileOutputStream(dst);
        try {
            new DefaultMp4Builder().build(movie).writeContainer(stream.getChannel());
        } finally {
            // The stream and the source tracks are closed whether or not building the file
            // succeeded.
            stream.close();
            for (Track track : tracks) track.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops while the screen is not in front.
        if (videoView.isPlaying()) videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped and its resources are released when the screen goes away.
        videoView.stop();
        videoView.stopPlayback();
        videoView.release();
    }
}
