/*
 * Puts a ProgressBar above the list as child 0 and hides it with a negative top margin equal to
 * its own height. The first layout that finds an AbsListView at child 1 records the header height,
 * hides the header and takes the list's touch events. onTouch acts only while the list is at its
 * top and no refresh is running. The owner must call finishRefreshing to hide the header and
 * accept pulls again.
 */
package com.garvevel.p2p.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Pull to refresh around the list it holds in the layout: pulling the list down from its top
 * shows a header; letting go after pulling the header's full height calls the listener, on the
 * UI thread, and the header stays until finishRefreshing().
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

    public interface RefreshListener {
        void onRefresh();
    }

    private final ProgressBar header;
    private RefreshListener listener;
    private AbsListView list;
    /**
     * Stays 0 until the first layout with a list.
     */
    private int headerHeight;
    private float downY = -1;
    private boolean refreshing;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new ProgressBar(context);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** id tells lists apart where a last-refresh time is kept; this view keeps none. */
    public void setOnRefreshListener(RefreshListener listener, int id) {
        this.listener = listener;
    }

    public void finishRefreshing() {
        refreshing = false;
        setHeaderTop(-headerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only once, because list is set inside. The list must be child 1, since the header
        // was inserted at 0.
        if (list == null && getChildCount() > 1 && getChildAt(1) instanceof AbsListView) {
            headerHeight = header.getHeight();
            list = (AbsListView) getChildAt(1);
            list.setOnTouchListener(this);
            setHeaderTop(-headerHeight);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // At top means an empty list, or a first row that is the adapter's first and is not
        // scrolled above the view's edge.
        boolean atTop = list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
        if (refreshing || !atTop) {
            // Clearing downY makes a pull that begins partway through a gesture measure from the
            // first move made at the top.
            downY = -1;
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    // ACTION_DOWN may have come while the list was not at its top, so the start is
                    // taken from the first move made at the top.
                    downY = event.getRawY();
                }
                // The finger distance is halved, so 200 px of finger travel pulls the header 100
                // px.
                int pulled = (int) (event.getRawY() - downY) / 2;
                if (pulled <= 0) {
                    return false;
                }
                // The margin is clamped between -headerHeight and 0: with a 60 px header and a 25
                // px pull it becomes -35.
                setHeaderTop(Math.min(pulled, headerHeight) - headerHeight);
                // Consuming the move keeps the list from scrolling while the header is showing.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a 60 px header, the finger must travel at least 120 px from downY for the
                // release to start a refresh.
                boolean release = downY >= 0 && (event.getRawY() - downY) / 2 >= headerHeight;
                downY = -1;
                if (release && listener != null) {
                    refreshing = true;
                    setHeaderTop(0);
                    listener.onRefresh();
                    return true;
                }
                // A short pull, or no listener, hides the header again.
                setHeaderTop(-headerHeight);
                return false;
            default:
                return false;
        }
    }

    private void setHeaderTop(int top) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = top;
        header.setLayoutParams(params);
    }
}
