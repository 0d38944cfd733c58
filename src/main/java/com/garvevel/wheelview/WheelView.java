/*
 * Draws up to five rows of text from an ArrayWheelAdapter, centred on currentItem, and turns
 * vertical drags into index steps. Drag distance builds up across moves. Each whole row height
 * passed moves the index one step, and the rest of the distance is kept. setCurrentItem clamps the
 * index to the adapter's range and redraws.
 */
package com.garvevel.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import wheel.ArrayWheelAdapter;

/**
 * A vertical picker: the current entry in the middle, its neighbours above and below; dragging
 * up or down moves the current entry one row per row height.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private ArrayWheelAdapter adapter;
    private int currentItem;
    private float lastY;
    private float dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Rows are 36 dp tall: at density 2 that is 72 px, so the view asks for 360 px for its
        // five rows.
        itemHeight = (int) (36 * density);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        // The index is clamped again against the new adapter's count.
        setCurrentItem(currentItem);
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no adapter or no items, count - 1 is -1, and the index clamps to 0.
        currentItem = Math.max(0, Math.min(index, count - 1));
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float middle = getHeight() / 2f;
        // With five visible items i runs from -2 to 2, and row 0 is the current item.
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            String text = adapter.getItemText(currentItem + i);
            // Rows for which getItemText gives null are not drawn.
            if (text != null) {
                paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
                paint.setFakeBoldText(i == 0);
                // Subtracting half of ascent plus descent puts the text's vertical centre on the
                // row's middle line.
                canvas.drawText(text, getWidth() / 2f, middle + i * itemHeight - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragged = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragged += event.getY() - lastY;
            lastY = event.getY();
            // The int cast truncates toward zero, so a part row carries over in either direction.
            // With 72 px rows, 80 px dragged down gives rows = 1 and keeps 8, and the index drops
            // by one.
            int rows = (int) (dragged / itemHeight);
            if (rows != 0) {
                dragged -= rows * itemHeight;
                setCurrentItem(currentItem - rows);
            }
        }
        // Every event is consumed so the view receives the whole drag.
        return true;
    }
}
