package com.jalnelor.blurlightfiltering.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * A full-screen overlay layer: it fills its whole area with one colour at a percentage of full
 * opacity. The setters take effect at the next draw, which redraw() asks for.
 */
public class BlueFilter_TemperatureView extends View {

    private int color = Color.BLACK;
    private int opacityPercent;

    public BlueFilter_TemperatureView(Context context) {
        super(context);
    }

    public void setOpacityPercent(int opacityPercent) {
        this.opacityPercent = opacityPercent;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(opacityPercent * 255 / 100, Color.red(color), Color.green(color), Color.blue(color)));
    }
}
