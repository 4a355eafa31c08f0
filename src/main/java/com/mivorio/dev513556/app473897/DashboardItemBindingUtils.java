/*
 * Inflates each dashboard item unattached and, on bind, sets the image height from the cell width
 * and a width:height ratio before loading one fixed drawable into it.
 */
package com.mivorio.dev513556.app473897;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mivorio.dev513556.app473897.databinding.DashboardItemBinding;

/** Binds R.layout.dashboard_item: the title, and the item image through Glide. */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    @Override
    public ViewDataBinding inflate(final LayoutInflater inflater, final ViewGroup parent) {
        // Passing false for attachToRoot leaves adding the view to the RecyclerView.
        return DataBindingUtil.inflate(inflater, R.layout.dashboard_item, parent, false);
    }

    @Override
    public void bind(final ViewDataBinding viewDataBinding, final String title, final String aspectRatio, final int cellWidth) {
        final DashboardItemBinding binding = (DashboardItemBinding) viewDataBinding;
        binding.itemTitle.setText(title);
        final String[] ratio = aspectRatio.split(":");
        // Height is the cell width times the height part divided by the width part, in integer
        // arithmetic. For example, "3:1" with a 360-pixel cell gives 360 × 1 / 3 = 120. A ratio
        // without a colon, or with a zero width part, throws.
        binding.itemImage.getLayoutParams().height =
                cellWidth * Integer.parseInt(ratio[1].trim()) / Integer.parseInt(ratio[0].trim());
        // Glide is tied to the image view's Context, so the load follows that context's lifecycle.
        Glide.with(binding.itemImage.getContext()).load(R.drawable.dashboard_item_image).into(binding.itemImage);
    }
}
