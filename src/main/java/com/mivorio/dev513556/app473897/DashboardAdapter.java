/*
 * Adapts a dashboard's items to a RecyclerView. The provider supplies the class names, whose count
 * sets how many items there are, and the ItemBindingUtils that inflates and fills each item view.
 * Titles are read by position, so R.array.activity_000_titles needs at least as many entries as
 * there are class names.
 */
package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item per class the provider names, titled from R.array.activity_000_titles at the same
 * position; a tap goes to the click listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final Context context;
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    private final String imageAspectRatio;
    private final String[] titles;
    private final String[] classNames;
    /**
     * Set in onAttachedToRecyclerView. onBindViewHolder reads its width and span count, so binding
     * before attachment would dereference null.
     */
    private RecyclerView recyclerView;

    /**
     * The provider must be both a Context and an ItemBindingProvider. Both arrays are read once
     * here, so later changes to them are not seen.
     */
    public <T extends Context & ItemBindingProvider> DashboardAdapter(final T provider, final ItemClickListener listener, final String imageAspectRatio) {
        this.context = provider;
        this.provider = provider;
        this.listener = listener;
        this.imageAspectRatio = imageAspectRatio;
        this.titles = provider.getResources().getStringArray(R.array.activity_000_titles);
        this.classNames = provider.getClassNamesArray(provider);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final BindingViewHolder holder = new BindingViewHolder(
                provider.getItemBindingUtils().inflate(LayoutInflater.from(context), parent));
        // The click listener is attached once for each created holder rather than on every bind.
        // It passes on the tapped view and the holder itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final BindingViewHolder holder, final int position) {
        // Items are bound during layout, when the grid's width and column count are known.
        final int cellWidth = recyclerView.getWidth() / ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        // The cell width is the grid width divided by the span count. For example, a 1080-pixel
        // grid with 3 spans gives 360 pixels per cell, and integer division drops any remainder.
        provider.getItemBindingUtils().bind(holder.binding, titles[position], imageAspectRatio, cellWidth);
    }

    @Override
    public int getItemCount() {
        // The class names, not the titles, set the item count.
        return classNames.length;
    }
}
