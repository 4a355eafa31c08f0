package com.mivorio.dev513556.app473897;

import android.content.Context;

/** Supplies a dashboard's items: the classes they open and how an item is bound. */
public interface ItemBindingProvider {
    /**
     * The length of the returned array sets the number of dashboard items.
     */
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
