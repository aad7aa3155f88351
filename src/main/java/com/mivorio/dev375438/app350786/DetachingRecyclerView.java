/*
 * A RecyclerView that drops its adapter whenever it is detached from its window; its three
 * constructors only pass their arguments to the superclass.
 */
package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true as the second argument, RecyclerView removes and recycles its existing item
        // views as it swaps in the null adapter.
        swapAdapter(null, true);
    }
}
