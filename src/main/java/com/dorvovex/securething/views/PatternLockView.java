package com.dorvovex.securething.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 3x3 pattern grid. AuthHelper turns the dots a user drew into a string of dot ids.
 */
public class PatternLockView extends View {

    public PatternLockView(Context context) {
        super(context);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One dot of the grid, numbered 0 to 8 row by row.
     */
    public static class Dot {
        private final int id;

        public Dot(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
