/*
 * Holds the views of one dashboard item. The constructor casts the given root to the item's
 * LinearLayout, looks up its image and title by id, and tags the root so the binding can be found
 * from it again. The layout has no variables, so each binding hook does nothing and reports
 * nothing pending, set or changed.
 */
package com.mivorio.dev513556.app473897.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.dev513556.app473897.R;

/**
 * The binding the data binding compiler would generate for R.layout.dashboard_item (written by
 * hand, as no compiler runs here). The layout has no variables.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final LinearLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // The 0 is the count of observed local fields; with none, onFieldChange is never asked
        // about a real change.
        super(bindingComponent, root, 0);
        this.itemRoot = (LinearLayout) root;
        this.itemImage = (ImageView) root.findViewById(R.id.item_image);
        this.itemTitle = (TextView) root.findViewById(R.id.item_title);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }
}
