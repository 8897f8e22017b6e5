/*
 * Draws the whole background in ui_cell, then a rectangle from the left edge whose width is the
 * clamped load's share of the view width.
 */
package com.torrelio.youtu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.torrelio.youtu.R;

/**
 * A node's load as a bar: the filled part is the load percentage, green below 80 and red from 80 on.
 */
public class NodeLoadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int load;

    public NodeLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoad(int percent) {
        // Clamped to 0..100, so 130 draws a full bar and -5 an empty one; invalidate asks for a
        // redraw with the new value.
        load = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.ui_cell));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(ContextCompat.getColor(getContext(), load < 80 ? R.color.ui_load_low : R.color.ui_load_high));
        // Width 200 and load 45 give a 90-pixel bar; the float division keeps fractions of a
        // pixel.
        canvas.drawRect(0, 0, getWidth() * load / 100f, getHeight(), paint);
    }
}
