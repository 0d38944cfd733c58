/*
 * Registers one SessionListener on the attached DeviceSession, keeps the latest bitmap for the
 * attached channel and draws it centred and scaled in onDraw. Touches go through a scale detector
 * and a gesture detector, which update zoom and notify the set listener plus the ones a
 * CameraConnection source holds. attach (or setDecoder, which reuses the last channel, 0 at first)
 * must run before frames arrive. release unregisters, clears the frame and reports idle to the
 * stream listener. Session states 3, 6 and 8 on the shown channel are passed on as a disconnect.
 */
package device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import java.util.LinkedHashSet;
import java.util.Set;

import camera.CameraConnection;
import sdk.DeviceSession;
import sdk.SessionListener;
import streaming.StreamListener;

/**
 * Shows the decoded frames of one channel of a session, fitted to the view and zoomed by pinching
 * (up to the max zoom). A tap toggles the toolbar, a double tap resets the zoom; these go to the
 * listener set here and to the ones the shown CameraConnection keeps.
 */
public class SoftMonitorView extends SurfaceView {
    /**
     * The session the listener is registered with; null after release or before attach.
     */
    private DeviceSession source;
    private int channel;
    private Bitmap frame;
    private int background = Color.BLACK;
    private float maxZoom = 1f, zoom = 1f;
    private DeviceEventListener listener;
    private StreamListener streamListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private final SessionListener frames = new SessionListener() {
        @Override
        public void onFrameBitmap(DeviceSession session, int channel, Bitmap bitmap, boolean isIFrame) {
            // A session can report several channels, so only frames of this session and channel
            // are kept; a null bitmap is ignored so the last frame stays on screen. postInvalidate
            // can be called from any thread.
            if (session == source && channel == SoftMonitorView.this.channel && bitmap != null) {
                frame = bitmap;
                postInvalidate();
            }
        }

        @Override
        public void onSessionEvent(DeviceSession session, int channel, int state) {
            // Only states 3, 6 and 8 of the shown channel trigger onDisconnected, and only when a
            // stream listener is set.
            if (session == source && channel == SoftMonitorView.this.channel && (state == 3 || state == 6 || state == 8)
                    && streamListener != null) {
                streamListener.onDisconnected();
            }
        }
    };

    public SoftMonitorView(Context context) {
        this(context, null);
    }

    public SoftMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A SurfaceView skips onDraw by default; without this no frame or background would be
        // drawn.
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays within 1 and maxZoom; for example zoom 1.5 times a factor of 2 is 3,
                // clamped to 2 when maxZoom is 2.
                zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                invalidate();
                for (DeviceEventListener l : listeners()) {
                    // Listeners get the raw factor of this scale step, then the clamped total
                    // zoom.
                    l.onScaleChanged(detector.getScaleFactor());
                    l.onZoomChanged(zoom);
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (DeviceEventListener l : listeners()) l.toggleToolbar();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoom is reset before listeners hear onReset, so they see zoom 1.
                reset();
                for (DeviceEventListener l : listeners()) l.onReset();
                return true;
            }
        });
    }

    private Set<DeviceEventListener> listeners() {
        // A LinkedHashSet drops a listener that is both set here and held by the connection, and
        // keeps the own listener first. It is rebuilt for each gesture, so changes to the
        // connection's list apply at once.
        Set<DeviceEventListener> all = new LinkedHashSet<>();
        if (listener != null) all.add(listener);
        if (source instanceof CameraConnection) all.addAll(((CameraConnection) source).getDeviceEventListeners());
        return all;
    }

    public void setMaxZoom(float maxZoom) {
        // A value below 1 becomes 1, which turns pinch zoom off.
        this.maxZoom = Math.max(1f, maxZoom);
    }

    public void setMonitorBackgroundColor(int color) {
        background = color;
        invalidate();
    }

    /** Shows the background until the first frame arrives. */
    public void start() {
        frame = null;
        invalidate();
    }

    public void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    public void setCallback(DeviceEventListener listener) {
        setListener(listener);
    }

    public void setMediaCodecListener(StreamListener listener) {
        streamListener = listener;
    }

    /** The session whose decoded frames are shown, on the channel attached last. */
    public void setDecoder(DeviceSession session) {
        attach(session, channel);
    }

    public void setSurface(DeviceSession session) {
        setDecoder(session);
    }

    public void attach(DeviceSession session, int channel) {
        // Switching to another session stops frames from the old one.
        if (source != null && source != session) source.unregisterIOTCListener(frames);
        source = session;
        this.channel = channel;
        if (session != null) session.registerIOTCListener(frames);
    }

    public void release() {
        if (source != null) source.unregisterIOTCListener(frames);
        source = null;
        frame = null;
        invalidate();
        // onIdle is called after the frame is cleared and the session dropped.
        if (streamListener != null) streamListener.onIdle();
    }

    public void reset() {
        zoom = 1f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the view receiving the rest of each
        // gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        if (frame == null) return;
        // Fit scale is the smaller of the two ratios, times zoom. A 1920x1080 frame in a 1080x720
        // view gives min(0.5625, 0.667) = 0.5625, so 1080x607.5 with top at 56.25; zoom 2 makes it
        // 2160 wide with left at -540, cropped by the view.
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight()) * zoom;
        float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
        canvas.drawBitmap(frame, null, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2), null);
    }
}
