package com.mivorio.dev513556.app473897;

import android.view.View;

/** Told when a dashboard item is tapped. */
public interface ItemClickListener {
    /**
     * holder belongs to the tapped item; view is the view that was tapped.
     */
    void onItemClick(View view, BindingViewHolder holder);
}
