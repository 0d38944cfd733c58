/*
 * Base activity that owns one VideoPlayView and wraps each subclass layout inside the container
 * frame of activity_video_layout. onCreate builds the player with its controller hidden and sized
 * to fill its parent; every onStart removes it from any parent and calls resetVideoLayout, which
 * hides videoContainer when set and passes the player to the subclass through attachVideoPlayer.
 * onStop stops playback, and onDestroy also releases, detaches and nulls the player, then clears a
 * preferences file named after the concrete class.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.cc.hongqi.smartdvr.R;
import com.dfsx.videoijkplayer.VideoPlayView;

public abstract class AbsVideoScreenSwitchActivity extends FragmentActivity {
    /**
     * Not assigned in this class; resetVideoLayout hides it only when a subclass has set it.
     */
    public FrameLayout videoContainer;
    public VideoPlayView videoPlayView;


    /**
     * Subclasses decide where the shared player is placed; called on each onStart after it has
     * been detached.
     */
    public abstract void attachVideoPlayer(VideoPlayView vView);

    public void resetVideoLayout() {
        if (videoContainer != null)
            videoContainer.setVisibility(View.GONE);
        attachVideoPlayer(videoPlayView);
    }

    public final void clearPlayState() {
        // The concrete class name is part of the file name, so each subclass clears only its own
        // play state; commit() writes synchronously.
        SharedPreferences prefs = getSharedPreferences("ABsVideo_play_" + getClass().getName(), Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    public final void createVideoPlayView() {
        videoPlayView = new VideoPlayView(this);
        videoPlayView.setShowContoller(false);
        ViewGroup.LayoutParams vLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayView.setLayoutParams(vLp);
    }

    public void detachVideoView(VideoPlayView video) {
        if (video != null) {
            ViewParent parent = video.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(video);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createVideoPlayView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A view that still has a parent cannot be added to another ViewGroup, so the player is
        // detached before attachVideoPlayer re-adds it.
        detachVideoView(videoPlayView);
        resetVideoLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relies on onCreate having created the player; stop and stopPlayback run again in
        // onDestroy.
        videoPlayView.stop();
        videoPlayView.stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoPlayView.stop();
        videoPlayView.stopPlayback();
        videoPlayView.release();
        detachVideoView(videoPlayView);
        // Cleared after release so the released player is not reused; lifecycle callbacks after
        // this point would find it null.
        videoPlayView = null;
        clearPlayState();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout is inflated into the container frame rather than used as root, so
        // its views stay reachable by findViewById.
        super.setContentView(R.layout.activity_video_layout);
        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.video_act_layout_container);
        LayoutInflater.from(this).inflate(layoutResID, containerLayout);
    }

    @Override
    public void setContentView(View view) {
        View parentView =  LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
        FrameLayout containerLayout = (FrameLayout) parentView.findViewById(R.id.video_act_layout_container);
        containerLayout.addView(view);
        super.setContentView(parentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View parentView =  LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
        FrameLayout containerLayout = (FrameLayout) parentView.findViewById(R.id.video_act_layout_container);
        containerLayout.addView(view);
        // The params apply to the wrapper layout; the subclass view is added to the container with
        // default params.
        super.setContentView(parentView, params);
    }
}
