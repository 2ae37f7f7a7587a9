/*
 * A GridView that can be told to measure its full content height instead of being limited to the
 * height its parent allows.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.widget.GridView;

public class ScrollableGridView extends GridView {

    public ScrollableGridView(Context context) {
        super(context);
    }

    /**
     * True keeps normal GridView measuring; false makes the grid measure tall enough to show every
     * row.
     */
    private boolean haveScrollbar = true;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(haveScrollbar)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // The size measure should be at Most (Not fill_parent since it's really big and not exactly)
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

    /**
     * Takes effect at the next measure pass; this setter does not request a new layout.
     */
    public void setHaveScrollbar(boolean haveScrollbar) {
        this.haveScrollbar = haveScrollbar;
    }
}
