package com.beldevan.scanner.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan animation: a line, or a band of grid columns, sweeping down the view while running.
 */
public class ScannerOverlayView extends View {
    private static final long SWEEP_MS = 2000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private boolean gridStyle;
    private int gridColumns;
    private int gridHeight;
    private long startTime = -1;

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineWidth = 2 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(lineWidth);
    }

    public void configure(int color, boolean gridStyle, int gridColumns, int gridHeight) {
        paint.setColor(color);
        this.gridStyle = gridStyle;
        this.gridColumns = Math.max(1, gridColumns);
        this.gridHeight = Math.max(0, gridHeight);
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public void stop() {
        startTime = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startTime < 0) {
            return;
        }
        int width = getWidth();
        float y = getHeight() * ((SystemClock.uptimeMillis() - startTime) % SWEEP_MS) / (float) SWEEP_MS;
        if (gridStyle) {
            float cell = width / (float) gridColumns;
            float top = y - gridHeight;
            for (int i = 0; i <= gridColumns; i++) {
                canvas.drawLine(i * cell, top, i * cell, y, paint);
            }
            for (float line = y; cell > 0 && line >= top; line -= cell) {
                canvas.drawLine(0, line, width, line, paint);
            }
        } else {
            canvas.drawRect(0, y - lineWidth, width, y + lineWidth, paint);
        }
        postInvalidateOnAnimation();
    }
}
