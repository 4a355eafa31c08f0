/*
 * Starts whatever activity the package's launcher intent resolves to, as a phone launcher would,
 * and treats it as Dashboard_000. Its grid must show one item per entry of activity_000_titles,
 * with the image Glide loads. A click on an item starts the class at the same position in
 * activity_000_classes, and clicks at positions past that list or during a data change start
 * nothing. ColumnGridLayoutManager's column count and the theme checker are checked directly.
 * After each test, Glide's static instance is cleared.
 */
package com.mivorio.dev513556.app473897;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivorio.dev513556.app473897.databinding.DashboardItemBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The launched activity, cast from the launcher's class; the cast fails if the launcher entry
     * is any other activity.
     */
    private Dashboard_000 dashboard;
    private RecyclerView grid;
    private String[] titles;
    private String[] classes;

    @Before
    public void startFromLauncher() throws Exception {
        // The intent is limited to this package, so only the app's own launcher entries are
        // queried, and the first match is started.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // setup runs the activity through create, start and resume with the launcher intent as its
        // starting intent.
        final Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        dashboard = (Dashboard_000) activity;
        // Runs work posted to the main looper, such as the grid's first layout and binding, so
        // view holders exist before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        grid = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Glide is a singleton that outlives the test; a decode a test left unfinished would hold the
     * next test's same image forever, so each test gets a fresh Glide.
     */
    @After
    public void forgetGlide() throws Exception {
        final Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position not laid out; the four items here
     * are all on screen.
     */
    private DashboardItemBinding item(int position) {
        return (DashboardItemBinding) ((BindingViewHolder) grid.findViewHolderForAdapterPosition(position)).binding;
    }

    @Test
    public void showsAnItemPerTitleWithItsImage() throws Exception {
        // The dashboard lists four screens, and the adapter shows exactly one item per title.
        assertEquals(4, titles.length);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], item(i).itemTitle.getText().toString());
        }
        // Glide takes the size at the next drawn frame, decodes on its own thread and shows the
        // image from the main looper.
        for (int wait = 0; wait < 200 && item(0).itemImage.getDrawable() == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull("Glide shows the item image", item(0).itemImage.getDrawable());
    }

    @Test
    public void tapOnAnItemLaunchesTheClassAtItsPosition() {
        // Position 2 must start the class name at index 2 of the classes array.
        item(2).itemRoot.performClick();
        assertEquals(classes[2], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void positionPastTheClassListLaunchesNothing() {
        // count is set to a known value first, so the check below shows a rejected click leaves
        // NavigationState untouched.
        NavigationState.count = 3;
        // classes.length is the first position past the class list.
        dashboard.onItemClick(null, classes.length, 0, item(0));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(3, NavigationState.count);
    }

    @Test
    public void tapWhileTheItemsChangeLaunchesNothing() {
        final DashboardItemBinding first = item(0);
        // The binding is taken before the change and clicked after it, while the grid still has to
        // rebind.
        grid.getAdapter().notifyDataSetChanged();
        first.itemRoot.performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void columnCountStaysWhenTheGridIsAttachedAgain() {
        // Starts at 2 columns; in a 1000 px wide view the manager moves to 3.
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(dashboard, 2);
        final RecyclerView view = new RecyclerView(dashboard);
        view.layout(0, 0, 1000, 100);
        manager.onAttachedToWindow(view);
        // A second attach must give the same count as the first, not adjust it again.
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnCountIsTheOneClosestToTheThemeColumnWidth() {
        // Theme column width 720 px (mdpi) over 2 columns: 360 px cells; in 1000 px, 3 columns
        // (333 px) come closest.
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(dashboard, 2);
        assertEquals("no view yet: unchanged", 2, manager.computeSpanCount(2));
        final RecyclerView view = new RecyclerView(dashboard);
        // Setting the field directly gives computeSpanCount a view without attaching the manager.
        manager.recyclerViewRef = new WeakReference<>(view);
        assertEquals("not laid out: unchanged", 2, manager.computeSpanCount(2));
        view.layout(0, 0, 1000, 100);
        assertEquals(3, manager.computeSpanCount(2));
        // Dashboard_000's values on the 320 dp portrait screen: 4 columns.
        assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void themeCheckerMatchesTheThemeFamily() {
        // The check is made against the dashboard's theme; "Material" matches and "holo" does not,
        // and the same check against the application context, not an activity, gives false.
        final MivorioActivity.ThemeChecker checker = new MivorioActivity.ThemeChecker();
        assertTrue(checker.matches(dashboard, "Material"));
        assertFalse(checker.matches(dashboard, "holo"));
        assertFalse(checker.matches(RuntimeEnvironment.getApplication(), "material"));
        assertFalse("the root dashboard has no parent", dashboard.isParentReachable());
    }
}
