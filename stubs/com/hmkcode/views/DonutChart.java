/*
 * Working replacement for the donut chart: a half ring, centred at the bottom of the view, of the
 * radius given by setRadius, with an arc over the share of the ring given by setSweep (0 to 1) in
 * the theme's primary colour and, after setAverageLine(true, share), a white line across the ring
 * at that share.
 */
package com.hmkcode.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutChart extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float sweep;
    private boolean averageLine;
    private float averageShare;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue primary = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(primary.data);
        linePaint.setColor(Color.WHITE);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getDonutRadius() {
        return radius;
    }

    public void setSweep(float share) {
        sweep = share;
    }

    public void setAverageLine(boolean show, float share) {
        averageLine = show;
        averageShare = share;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) {
            return;
        }
        float ring = radius / 4;
        float centreX = getWidth() / 2f, centreY = getHeight() - 5;
        float middle = radius - ring / 2;
        RectF oval = new RectF(centreX - middle, centreY - middle, centreX + middle, centreY + middle);
        trackPaint.setStrokeWidth(ring);
        arcPaint.setStrokeWidth(ring);
        canvas.drawArc(oval, 180, 180, false, trackPaint);
        canvas.drawArc(oval, 180, 180 * sweep, false, arcPaint);
        if (averageLine) {
            double angle = Math.PI * (1 + averageShare);
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            linePaint.setStrokeWidth(ring / 6);
            canvas.drawLine(centreX + cos * (radius - ring), centreY + sin * (radius - ring),
                    centreX + cos * radius, centreY + sin * radius, linePaint);
        }
    }
}
