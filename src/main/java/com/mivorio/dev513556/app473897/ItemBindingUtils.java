package com.mivorio.dev513556.app473897;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Creates a dashboard item's binding and fills it with the item's title. */
public interface ItemBindingUtils {
    /**
     * Inflates the item's layout against parent; bind later receives the binding returned here.
     */
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /** aspectRatio is the image's "width:height", such as "3:1"; cellWidth is in pixels. */
    void bind(ViewDataBinding binding, String title, String aspectRatio, int cellWidth);
}
