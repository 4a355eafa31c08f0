/*
 * Configures one grid dashboard screen by overriding the settings hooks of DashboardActivity, and
 * turns taps on its items into activity launches. The item click overloads read the target class
 * name from the activity_000_classes string array by adapter position. When shared-element
 * transitions are on, the click handler reads the target activity's app bar layout from its theme
 * to decide which target names the tapped item's views map to. It then launches through
 * ActivityLauncher and resets NavigationState. The item binding helper and the theme checker live
 * in static fields shared by every instance.
 */
package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev513556.app473897.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {
    private static final boolean rootDashboardFlag;
    private static MivorioActivity.ThemeChecker themeChecker;
    private static DashboardItemBindingUtils itemBindingUtilsCache;
    private boolean firstRun = true;
    private boolean visible = true;

    public Dashboard_000() {
    }

    /**
     * If this dashboard is already in the back stack, the activities above it are cleared instead
     * of a second copy being stacked.
     */
    public static Intent createIntent(final Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void unbindDrawables(final View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                    this.unbindDrawables(((ViewGroup)view).getChildAt(i));
                }
                ((ViewGroup)view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice, once as the ItemBindingProvider and once as the
        // ItemClickListener, so the adapter calls back into getBinding and onItemClick here.
        return new DashboardAdapter(this, this, "3:1");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Reads the same string resource that onCreate sets as the toolbar title, so analytics and
        // toolbar show the same name.
        return this.getString(R.string.Dashboard_000_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
    
    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }
    
    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(final ViewDataBinding viewDataBinding) {
        // Class.cast throws ClassCastException if the binding belongs to another layout, and
        // returns null for a null binding.
        return DashboardItemBinding.class.cast(viewDataBinding);
    }
    
    @Override
    public String[] getClassNamesArray(final Context context) {
        // Reads the same array as getParentClassNamesArray and onItemClick, but through the
        // caller's Context rather than this activity's resources.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }
    
    @Override
    protected int getDecorationType() {
        return 1;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }
    
    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }
    
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on first use and then kept in a static field, so later instances of this
        // dashboard reuse the same object.
        if (itemBindingUtilsCache == null) {
            itemBindingUtilsCache = new DashboardItemBindingUtils();
        }
        return itemBindingUtilsCache;
    }
    
    @Override
    protected int getLayoutColumns() {
        return 4;
    }
    
    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
    
    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }
    
    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Landscape may use up to 5 spans, while portrait's maximum of 4 equals the minimum span
        // count of 4.
        return 5;
    }
    
    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
    
    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }
    
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }
    
    @Override
    protected int getLayoutStyle() {
        return 0;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isHiddenActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // rootDashboardFlag is set to true in the static initializer, so this returns false, and
        // the && short-circuits before themeChecker.matches is called.
        return !this.isRootDashboard() && Dashboard_000.themeChecker.matches(this, "material");
    }
    
    @Override
    protected boolean isRootDashboard() {
        return rootDashboardFlag;
    }
    
    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Dashboard_000_activity_title);
    }
    
    /**
     * Positions below zero (RecyclerView.NO_POSITION) or at or beyond the class-name array length
     * are ignored, so nothing is launched and the navigation state is left as is.
     */
    public void onItemClick(final View view, final int position, final long itemId, final ViewDataBinding viewDataBinding) {
        // The click position indexes this array directly, so item order in the adapter must match
        // the order of class names in the resource.
        final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        if (position >= 0 && position < classNames.length) {
            final String className = classNames[position];
            if (this.useSharedElementTransitions) {
                // Looks up the app_bar_layout attribute in the theme of the activity about to be
                // launched, not in this activity's theme.
                final int appBarLayout = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
                boolean appBarWithoutImage = true;
                boolean collapsing;
                // Mapping: collapsing without image gives collapsing true and no image true;
                // collapsing with image gives true and false; standard without image gives false
                // and true; any other layout gives false and false.
                switch (appBarLayout) {
                    case R.layout.collapsing_app_bar_no_image: {
                        collapsing = true;
                        break;
                    }
                    case R.layout.collapsing_app_bar_with_image: {
                        collapsing = true;
                        appBarWithoutImage = false;
                        break;
                    }
                    case R.layout.standard_app_bar_no_image: {
                        collapsing = false;
                        break;
                    }
                    default: {
                        collapsing = false;
                        appBarWithoutImage = false;
                        break;
                    }
                }
                final DashboardItemBinding itemBinding = (DashboardItemBinding)viewDataBinding;
                // Each view is null-checked before use. The item id is appended to its transition
                // name, so item 7 gets "item_root_7" and stays distinct from other items.
                if (itemBinding.itemRoot != null) {
                    ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + itemId);
                }
                if (itemBinding.itemImage != null) {
                    ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + itemId);
                }
                final View statusBar = this.findViewById(android.R.id.statusBarBackground);
                final View navigationBar = this.findViewById(android.R.id.navigationBarBackground);
                final List<Pair<View, String>> list = new ArrayList<>(8);
                if (itemBinding.itemImage != null) {
                    String imageTransitionName;
                    // A plain color swatch, or a target with no app bar image, morphs into the app
                    // bar; a real image morphs into the target's activity image.
                    if (itemBinding.itemImage.getDrawable() instanceof ColorDrawable || appBarWithoutImage) {
                        imageTransitionName = "app_bar_layout";
                    }
                    else {
                        imageTransitionName = "activity_image";
                    }
                    list.add(Pair.create((View)itemBinding.itemImage, imageTransitionName));
                }
                if (itemBinding.itemTitle != null) {
                    ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + itemId);
                    String titleTransitionName;
                    // The title lands on the collapsing toolbar when the target's app bar
                    // collapses, and on the plain toolbar otherwise.
                    if (collapsing) {
                        titleTransitionName = "collapsing_toolbar";
                    }
                    else {
                        titleTransitionName = "toolbar";
                    }
                    list.add(Pair.create((View)itemBinding.itemTitle, titleTransitionName));
                }
                // The status and navigation bar backgrounds and the toolbar are paired under their
                // shared names so they are matched with the target window's.
                list.add(Pair.create(statusBar, "android:status:background"));
                list.add(Pair.create(navigationBar, "android:navigation:background"));
                list.add(Pair.create((View)this.toolbar, "toolbar"));
                list.toArray(new Pair[list.size()]);
            }
            // The launch runs whether or not the transition branch ran. The navigation state is
            // reset only after a valid position is launched.
            ActivityLauncher.launch(this, className);
            NavigationState.active = false;
            NavigationState.count = 0;
        }
    }
    
    @Override
    public void onItemClick(final View view, final BindingViewHolder holder) {
        // The adapter position may be RecyclerView.NO_POSITION (-1), which the overload ignores.
        this.onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.material_dashboard_vertical_main);
    }
    
    static {
        // Runs once when the class loads, so themeChecker is never null by the time
        // isParentReachable uses it.
        rootDashboardFlag = true;
        Dashboard_000.themeChecker = new MivorioActivity.ThemeChecker();
    }
}
