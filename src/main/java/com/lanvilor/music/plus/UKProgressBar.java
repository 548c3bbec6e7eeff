/*
 * Draws on top of the normal seek bar: the track name at the top left, the time right-aligned at
 * the top right, and, when the pin is on, a red dot over the thumb's position. Each setter
 * invalidates the view so the next draw shows the new value.
 */
package com.lanvilor.music.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player bar's seek bar: it also shows the track's name and time, and a pin above the thumb
 * while it is dragged.
 */
public class UKProgressBar extends SeekBar {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTrackName = "";
    private String mTrackTime = "";
    private boolean mPinVisible;

    public UKProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 units scaled by the screen density into pixels. In onDraw the text size also sets the
        // baseline and the pin's radius.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setTrackName(String name) {
        mTrackName = name == null ? "" : name;
        invalidate();
    }

    public String getTrackName() {
        return mTrackName;
    }

    public void setTrackTime(String time) {
        mTrackTime = time;
        invalidate();
    }

    public String getTrackTime() {
        return mTrackTime;
    }

    public void setPinVisibility(boolean visible) {
        mPinVisible = visible;
        invalidate();
    }

    public boolean isPinVisible() {
        return mPinVisible;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.DKGRAY);
        float baseline = mPaint.getTextSize();
        canvas.drawText(mTrackName, getPaddingLeft(), baseline, mPaint);
        canvas.drawText(mTrackTime, getWidth() - getPaddingRight() - mPaint.measureText(mTrackTime), baseline, mPaint);
        // The max check avoids dividing by zero.
        if (mPinVisible && getMax() > 0) {
            // Example: with padding 10 on each side, width 220 and progress 25 of max 100, x = 10
            // + 200 × 0.25 = 60.
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * getProgress() / (float) getMax();
            mPaint.setColor(Color.RED);
            // Centred half a text height down with that same radius, so the dot spans the band the
            // text sits in.
            canvas.drawCircle(x, baseline / 2, baseline / 2, mPaint);
        }
    }
}
