package com.mivorio.dev513556.app473897;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A RecyclerView holder for a data-bound item view. */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(final ViewDataBinding binding) {
        // The binding's root view becomes itemView, and the binding stays reachable for rebinding.
        super(binding.getRoot());
        this.binding = binding;
    }
}
