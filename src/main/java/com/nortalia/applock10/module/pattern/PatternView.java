/*
 * Turns touches into a pattern string. onTouchEvent maps each touch point to a grid cell and
 * appends that dot's digit once. When the finger lifts, it hands the string to the listener and
 * clears it. onDraw gives the dots already in the string one colour and the rest another. The grid
 * is square and sized from the view's smaller side, so on a non-square view part of the view lies
 * outside it.
 */
package com.nortalia.applock10.module.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3 x 3 grid of dots, numbered 0 to 8 row by row. The dots a finger passes over form the
 * pattern, which is handed on as their indices in order when the finger lifts.
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPattern(String pattern);
    }

    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    private float cellSize() {
        // Example: a 300 by 450 view gives cells of 100, so the grid covers the top-left 300 by
        // 300.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        for (int i = 0; i < 9; i++) {
            paint.setColor(pattern.indexOf(String.valueOf(i)) >= 0 ? 0xFF2E7D32 : 0xFF9E9E9E);
            canvas.drawCircle(cell * (i % 3 + 0.5f), cell * (i / 3 + 0.5f), cell / 6, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch always starts a new pattern, dropping digits left from a gesture that
            // ended without a lift.
            pattern.setLength(0);
        }
        float cell = cellSize();
        // Example: with cells of 100, a touch at (250, 160) gives column 2 and row 1, so dot 5. It
        // counts because it is 10 from that dot's centre at (250, 150), under the 33.3 limit.
        int column = (int) (event.getX() / cell);
        int row = (int) (event.getY() / cell);
        // A dot counts once the finger is within a third of a cell of its centre.
        if (column >= 0 && column < 3 && row >= 0 && row < 3
                && Math.hypot(event.getX() - cell * (column + 0.5f), event.getY() - cell * (row + 0.5f)) < cell / 3) {
            String dot = String.valueOf(row * 3 + column);
            // Each dot joins only once, so a pattern holds at most nine digits; since the digits
            // are 0 to 8, a one-character indexOf cannot mistake one dot for another.
            if (pattern.indexOf(dot) < 0) {
                pattern.append(dot);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onPattern(pattern.toString());
            pattern.setLength(0);
        }
        invalidate();
        return true;
    }
}
