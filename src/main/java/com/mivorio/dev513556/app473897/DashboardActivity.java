package com.mivorio.dev513556.app473897;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen of items in a grid (R.id.recycler_view, a DetachingRecyclerView), laid out by
 * ColumnGridLayoutManager from the layout values the subclass returns.
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /** Space around each item, in dp, when the decoration type is 1. */
    protected abstract float getDecorationSize();

    /** 0: none, 1: an even space around each item. */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    /** 0: a vertical grid, otherwise a horizontal one. */
    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is never a valid resource id, so it means no background image even when the image is
        // enabled.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        // The content view set during super.onCreate must hold R.id.recycler_view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // ColumnGridLayoutManager must be a GridLayoutManager, because the cast below and
        // DashboardAdapter both rely on it.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getSpanCount()));
        ((GridLayoutManager) recyclerView.getLayoutManager()).setOrientation(
                getLayoutStyle() == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL);
        if (getDecorationType() == 1) {
            // For example, 8 dp at a density of 2.625 gives 21 px. Every item gets the space on
            // all sides, so neighbours are two spaces apart and the outer edge is one.
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // The adapter is set last, after the layout manager it reads during binding.
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * The columns to start from: as many items of the minimum span size (dp) as the screen width
     * holds (getLayoutColumns() when there is no minimum), at least getLayoutMinSpans() and at
     * most the orientation's maximum.
     */
    protected int getSpanCount() {
        final Configuration configuration = getResources().getConfiguration();
        // For example, 411 dp wide with a minimum span size of 120 dp gives 3 columns, because the
        // fraction is dropped. With a maximum of 4 and a minimum of 2 it stays 3. The minimum is
        // applied last, so it wins when it exceeds the maximum.
        int spans = getLayoutMinSpanSize() > 0
                ? (int) (configuration.screenWidthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        final int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        spans = Math.min(spans, maxSpans);
        return Math.max(spans, getLayoutMinSpans());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }
}
