/*
 * Draws a horizontal row of dot images, one per page, with the active drawable on the current
 * index and the plain one on the rest. WelcomeActivity builds it with a count and a start index
 * and calls setActiveDot as the pager scrolls.
 */
package com.pribetro.account;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribetro.R;

public class WelcomeDotsLayout extends LinearLayout{
    private static int DOTS_LAYOUT_MARGIN = 4;
    
    private int mDotsCount;
    private int mActiveDot;
    
    /**
     * This constructor leaves mDotsCount at 0, so setActiveDot then records the index but redraws
     * nothing.
     */
    public WelcomeDotsLayout(Context context) {
        super(context);
    }

    public WelcomeDotsLayout(Context context, int dotsCount, int activeDot) {
        super(context);
        // Rejects a non-positive count or a start index above the count.
        if (dotsCount <= 0 || activeDot > dotsCount) {
            throw new IllegalArgumentException();
        }
        mDotsCount = dotsCount;
        mActiveDot = activeDot;
        setOrientation(LinearLayout.HORIZONTAL);
        // One params object is shared by every dot, giving each the same margin on all four sides.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN, DOTS_LAYOUT_MARGIN);
        for (int i = 0; i < dotsCount; i++) {
            ImageView dotImage = new ImageView(getContext());
            dotImage.setLayoutParams(params);
            if (i == activeDot) {
                dotImage.setImageResource(R.drawable.dot_active);
            } else {
                dotImage.setImageResource(R.drawable.dot);
            }
            addView(dotImage);
        }
        
    }
    
    /**
     * Specifies active dot on layout
     * 
     * @param activeDot
     * @return True if active dot was changed
     */
    public boolean setActiveDot(final int activeDot) {
        // Redraws only when the index changes. For example, moving from 0 to 2 with four dots
        // makes dot 2 active and dots 0, 1 and 3 plain, then returns true.
        if (mActiveDot != activeDot) {
            mActiveDot = activeDot;
            for (int i = 0; i < mDotsCount; i++) {
                ImageView dotImage = (ImageView)getChildAt(i);
                if (i == activeDot) {
                    dotImage.setImageResource(R.drawable.dot_active);
                } else {
                    dotImage.setImageResource(R.drawable.dot);
                }
            }
            return true;
        }
        return false;
    }
}
