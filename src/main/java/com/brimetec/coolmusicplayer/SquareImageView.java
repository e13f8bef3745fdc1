/*
 * ImageView whose measured height follows its width constraint, so a layout can size it by width
 * alone and get a square.
 */
package com.brimetec.coolmusicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class SquareImageView extends ImageView {
    public SquareImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    // The width spec is used for both sides so the view stays square.
    @Override
    public void onMeasure(int w, int h) {
        super.onMeasure(w, w);
    }
}
