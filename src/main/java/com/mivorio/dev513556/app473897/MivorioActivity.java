package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, puts the
 * theme's app bar (R.attr.app_bar_layout) into the layout's app_bar_stub, makes its toolbar the
 * action bar, navigates up to the dashboard and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a context's theme belongs to a family, named by the theme's
     * R.attr.theme_family (for example "material").
     */
    public static class ThemeChecker {
        public boolean matches(final Context context, final String family) {
            // A theme without theme_family yields null here, which equalsIgnoreCase never matches,
            // so the result is false.
            final TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.theme_family});
            final String themeFamily = a.getString(0);
            a.recycle();
            // Case is ignored, so "Material" matches "material".
            return family.equalsIgnoreCase(themeFamily);
        }
    }

    protected Toolbar toolbar;

    /** Shared-element transitions exist from Lollipop on. */
    protected boolean useSharedElementTransitions = Build.VERSION.SDK_INT >= 21;

    /** Sets the screen's layout; called from onCreate, so views can be found right after it. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar from the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen goes back to where it came from; others go up to their dashboard. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names listed by this screen's parent dashboard. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the lookups below, which find the stub and the toolbar in the
        // layout set here.
        setContentView();
        final ViewStub appBarStub = (ViewStub) findViewById(R.id.app_bar_stub);
        // A layout without app_bar_stub gets no app bar from the theme, so only a toolbar the
        // layout declares itself is found.
        if (appBarStub != null) {
            appBarStub.setLayoutResource(ThemeUtils.resolveResourceId(this, R.attr.app_bar_layout));
            appBarStub.inflate();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When isToolbarEnabled is false, a found toolbar stays on screen but does not become the
        // action bar.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Window.setStatusBarColor exists only from API 21 on.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No screen shows a background image, so there is no swatch: -1 lets each screen take its
        // colours from its toolbar theme.
        onToolbarSwatchReady(-1, -1);
        // Ads load once the first layout pass has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after finish(); no ad is loaded then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.track(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /** Called with the toolbar swatch colour and its text colour, -1 where there is none. */
    protected void onToolbarSwatchReady(final int color, final int textColor) {
    }

    /** Called shortly after the screen is shown; screens load their ad banner here. */
    public void onDelayedAdLoad() {
    }

    /** Ends a screen's onCreateOptionsMenu: the menu is shown when show is true. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        // The framework result is ignored; show alone decides whether the menu appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up from a non-detail screen named in its parent's list starts the dashboard first.
            // In every case this screen then finishes.
            if (!isDetailActivity() && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                startActivity(Dashboard_000.createIntent(this));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(final int titleId) {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }
}
