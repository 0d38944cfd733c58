/*
 * Drives one ImageView's image matrix from its touches with three matrices: base fits the drawable
 * in the view, zoom holds the user's scale and pan in view coordinates, and draw is base then
 * zoom, which the view shows. Each touch goes to a ScaleGestureDetector and a GestureDetector, and
 * each gesture edits zoom and then calls apply. apply recentres or clamps the picture, folds that
 * correction into zoom and pushes draw to the view. reset rebuilds base from the current drawable
 * and view size and clears zoom.
 */
package com.garvevel.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for a {@link PhotoView}: the picture is fitted in the view, a pinch scales it
 * (1x to 3x), a double tap toggles 1x and 2x, a drag pans a zoomed picture, and a single tap is
 * reported with its place on the picture (0..1 on each axis).
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /** A double tap or a pinch starts (zooming) and ends. */
    public interface OnDoubleTouchListener {
        void onDoubleTouchStart();

        void onDoubleTouchEnd();
    }

    /**
     * Caps pinching only; a double tap goes to 2x at most.
     */
    private static final float MAX_SCALE = 3f;
    private final ImageView view;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix draw = new Matrix();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private OnPhotoTapListener tapListener;
    private OnDoubleTouchListener doubleTouchListener;
    /**
     * True from the start of a double tap or pinch until the next UP or CANCEL, so
     * onDoubleTouchStart fires once per gesture.
     */
    private boolean zooming;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        // Only the MATRIX scale type makes the view use the matrix set in apply.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = displayRect();
                // Taps in the letterbox outside the picture are not reported. With rect.left at 0
                // and a width of 400, a tap at x 100 gives 0.25.
                if (tapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    tapListener.onPhotoTap(view, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                startZoom();
                // scale() reads zoom alone, so 1 means fitted. Above 1.01 the factor returns to
                // 1x; otherwise it doubles (at scale 1, 2 / 1 = 2). The 1.01 margin absorbs float
                // drift.
                float factor = (scale() > 1.01f ? 1f : 2f) / scale();
                zoom.postScale(factor, factor, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the finger movement since the last scroll event, so the picture
                // moves against them. apply then undoes any pan that would open a gap, so an
                // unzoomed picture stays put.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                startZoom();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target is clamped to 1..3: at 2.5 a pinch factor of 1.5 would give 3.75, so
                // the applied factor is 3 / 2.5 = 1.2.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale() * detector.getScaleFactor()));
                float factor = target / scale();
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        tapListener = listener;
    }

    public void setOnDoubleTouchListener(OnDoubleTouchListener listener) {
        doubleTouchListener = listener;
    }

    /** Fits the picture in the view (centred, aspect kept) and drops the zoom. */
    public void reset() {
        Drawable d = view.getDrawable();
        zoom.reset();
        base.reset();
        // Without a drawable, or before layout while the width is 0, base stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && view.getWidth() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, view.getWidth(), view.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, so a pinch and a tap or scroll are tracked from the same
        // stream.
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        // ACTION_UP comes when the last finger lifts, so the end is reported once after all
        // fingers are up.
        if (zooming && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            zooming = false;
            if (doubleTouchListener != null) doubleTouchListener.onDoubleTouchEnd();
        }
        // A zoomed picture keeps the drag; an unzoomed one lets the pager page.
        v.getParent().requestDisallowInterceptTouchEvent(scale() > 1.01f);
        // Always consuming the touch keeps the detectors receiving the whole gesture.
        return true;
    }

    private void startZoom() {
        if (!zooming && doubleTouchListener != null) doubleTouchListener.onDoubleTouchStart();
        zooming = true;
    }

    private float scale() {
        float[] values = new float[9];
        zoom.getValues(values);
        // zoom only ever gets uniform postScale and postTranslate, so the X scale is the whole
        // scale.
        return values[Matrix.MSCALE_X];
    }

    private RectF displayRect() {
        Drawable d = view.getDrawable();
        if (d == null) return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's own bounds through draw into view coordinates.
        draw.mapRect(rect);
        return rect;
    }

    /** Keeps the picture covering the view where it can, then shows base x zoom. */
    private void apply() {
        draw.set(base);
        draw.postConcat(zoom);
        RectF rect = displayRect();
        if (rect != null) {
            // A picture narrower than the view is centred: with a view 400 wide, a width of 300
            // and left at 20, dx = 50 - 20 = 30. A wider one has its edges pulled in: left at 10
            // gives -10, and right at 380 gives +20.
            float dx = rect.width() <= view.getWidth() ? (view.getWidth() - rect.width()) / 2 - rect.left
                    : Math.min(0, -rect.left) + Math.max(0, view.getWidth() - rect.right);
            float dy = rect.height() <= view.getHeight() ? (view.getHeight() - rect.height()) / 2 - rect.top
                    : Math.min(0, -rect.top) + Math.max(0, view.getHeight() - rect.bottom);
            // The correction goes into zoom so the next gesture starts from the corrected place,
            // then draw is rebuilt from it.
            zoom.postTranslate(dx, dy);
            draw.set(base);
            draw.postConcat(zoom);
        }
        view.setImageMatrix(draw);
    }
}
