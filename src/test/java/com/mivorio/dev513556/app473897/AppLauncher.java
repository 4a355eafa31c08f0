/*
 * Drives the app under Robolectric as a user on a phone would. It resolves the launcher activity,
 * keeps its own back stack of activity controllers, and moves each controller through pause, stop
 * and destroy as the app starts and finishes activities. After each tap, settle() delivers
 * services, opens started activities, pops finishing ones and waits while Glide images load. Taps
 * are matched against shown text, content descriptions and toolbar menu titles. The phone's
 * permission and settings prompts wait in systemScreen until an Allow or Deny tap answers them.
 */
package com.mivorio.dev513556.app473897;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mivorio.dev513556.app473897.stubs.LiveStreamServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start: runs the app under Robolectric as the phone would. It starts the manifest's
 * MAIN/LAUNCHER activity, taps the views (visible text or content description) and menu items
 * (title) given in -Dtaps="a;b;c", starts each activity the app starts, delivers services through
 * {@link ServiceDelivery}, then prints the top window's visible text and writes target/screen.png.
 * Kept out of the normal test run: mvn -q test -Dtest=AppLauncher -Dtaps="Audio Player 1"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Back stack of started activities, top first: peek() is the one on screen, and an entry is
     * destroyed when it is popped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Actions of the phone's own screens; settle() holds these for an Allow or Deny tap instead of
     * opening them.
     */
    private static final List<String> SYSTEM_SCREENS = Arrays.asList("android.content.pm.action.REQUEST_PERMISSIONS", Settings.ACTION_MANAGE_WRITE_SETTINGS);
    /** A permission or settings screen of the phone's that waits for the user's answer. */
    private Intent systemScreen;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();

        // The phone's part: its audio hardware, its media framework's tags, mounted storage, and
        // the live radio server the live-stream tracks point at (a stand-in on 127.0.0.1).
        PhonePlayer.install();
        PhoneTags.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts refused, so the app has to ask for it, and only an Allow
        // tap turns it on.
        writeSettings(false);
        LiveStreamServer.start();
        // The server is stopped in finally, so it also ends when a tap or the screenshot throws.
        try {
            run();
        } finally {
            LiveStreamServer.stop();
        }
    }

    private void run() throws Exception {
        // An unset taps property splits into one empty string, which launch() skips, so the run
        // only opens the launcher activity.
        launch(System.getProperty("taps", "").split(";"));
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        final View top = topWindow();
        // The heading names the top activity's class, unless topWindow() returned the decor view
        // of a shown dialog.
        System.out.println("== " + (top == stack.peek().get().getWindow().getDecorView() ? stack.peek().get().getClass().getSimpleName() : "dialog") + " ==");
        final List<String> lines = new ArrayList<>();
        visibleText(top, lines);
        for (String line : lines) {
            System.out.println(line);
        }
        final Menu menu = toolbarMenu();
        // A menu whose items are all hidden still prints the bracket, with no titles in it.
        if (menu != null && menu.size() > 0) {
            final StringBuilder items = new StringBuilder("(menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(' ').append('"').append(menu.getItem(i).getTitle()).append('"');
                }
            }
            System.out.println(items.append(')'));
        }
        screenshot(top, new File("target/screen.png"));
    }

    /** Singletons outlive a test: the next one starts as a new process, without this one's receivers. */
    static void endProcess() throws Exception {
        // Both fields are static, so setting them to null makes the next Glide or
        // LocalBroadcastManager lookup build a fresh instance for the new application.
        for (Field field : new Field[] {Glide.class.getDeclaredField("glide"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Tests reuse the start: opens the launcher activity and taps the labels, settling after each. */
    void launch(String... taps) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Matching on the package finds the manifest's MAIN/LAUNCHER activity. get(0) throws when
        // none is declared, and when there are several, the first one listed wins.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        open(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        settle();
        // Toasts are counted before each tap, so only a tap that adds toasts gets a line; that
        // line shows the latest toast's text, even if the tap showed several.
        int toasts = shadowOf(app).getShownToasts().size();
        for (String tap : taps) {
            // Blank entries, such as one left by a trailing ';', are skipped, and so are all taps
            // once the app's last activity has finished.
            if (tap.trim().isEmpty() || stack.isEmpty()) {
                continue;
            }
            System.out.println("> tap \"" + tap.trim() + "\"");
            if (!tap(tap.trim())) {
                System.out.println("(nothing on the screen shows \"" + tap.trim() + "\")");
            }
            settle();
            if (shadowOf(app).getShownToasts().size() > toasts) {
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            toasts = shadowOf(app).getShownToasts().size();
        }
    }

    /** Turns the phone, for tests: the top activity is made again from its saved state. */
    void rotate() {
        // The controller saves the top activity's state, destroys it and builds a new instance
        // from that state; the stack entry stays the same controller.
        stack.peek().recreate();
    }

    /** The activity on top, for tests. */
    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts the activity an intent names, as the system would, or says it is not built. */
    private void open(Intent intent) {
        // The intent must name a component; for implicit intents, settle() sets it from the
        // package manager before calling here.
        final String className = intent.getComponent().getClassName();
        final Class<? extends Activity> cls;
        try {
            // A named class that cannot be loaded is reported, and the stack is left as it was.
            cls = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("(" + className + " is started, but it is not built yet)");
            return;
        }
        // With CLEAR_TOP, the topmost entry of that class and everything above it are destroyed
        // top-down before a new instance is pushed. For example, opening Main with the flag on the
        // stack [Player, List, Main] destroys Player, List and Main, and leaves [Main].
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls) {
                    while (stack.peek() != c) {
                        stack.pop().pause().stop().destroy();
                    }
                    stack.pop().pause().stop().destroy();
                    break;
                }
            }
        }
        // The previous top is paused before the new activity is set up, and is saved and stopped
        // after it, the order the system uses; a finishing top is left for settle() to pop.
        final ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null && !previous.get().isFinishing()) {
            previous.saveInstanceState(new Bundle()).stop();
        }
    }

    /** Answers a permission or settings screen as the phone's user does, back to the activity that asked. */
    private void answer(Intent request, boolean allow) {
        systemScreen = null;
        // Permission requests carry the names extra and the write-settings screen does not, so a
        // null array means this is the settings answer.
        final String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        Intent data = null;
        if (names == null) {
            writeSettings(allow);
        } else {
            final int[] results = new int[names.length];
            // Every requested permission gets the same answer; for example, Deny on two names
            // gives [DENIED, DENIED] and grants nothing.
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(app).grantPermissions(names);
            }
            data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        }
        // A permission answer always comes back as RESULT_OK, with per-name results in data. The
        // settings screen gives RESULT_OK only on Allow, and gives RESULT_CANCELED with no data on
        // Deny.
        shadowOf(stack.peek().get()).receiveResult(request, allow || names != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private void writeSettings(boolean allowed) {
        // The write-settings op is set for this app's uid and package: MODE_ALLOWED on true, the
        // refused MODE_ERRORED on false.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs everything until idle, starting the activities the app starts and closing finished ones. */
    void settle() throws InterruptedException {
        // At most 50 rounds, so an app that keeps starting activities or loading images cannot
        // hang the run. It returns at the first round where nothing changed and no Glide image is
        // pending.
        for (int round = 0; round < 50; round++) {
            ServiceDelivery.runUntilIdle();
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // A null component marks an implicit intent. It is held as a system screen,
                // reported as unhandled, or given the class the package manager resolves.
                if (started.getComponent() == null) {
                    final ResolveInfo info = app.getPackageManager().resolveActivity(started, 0);
                    if (SYSTEM_SCREENS.contains(started.getAction())) {
                        // The phone's permission and settings screens: the next tap answers them.
                        systemScreen = started;
                        final String[] names = started.getStringArrayExtra(PERMISSION_NAMES);
                        System.out.println("(the phone asks to allow " + (names != null ? String.join(", ", names) : "changing system settings") + ": tap Allow or Deny)");
                        // A held system screen does not count as a change, so settle() can return
                        // and wait for the next tap to answer it.
                        continue;
                    }
                    if (info == null) {
                        System.out.println("(no activity handles " + started + ")");
                        continue;
                    }
                    started.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
                open(started);
                changed = true;
            }
            // Finished activities are popped top-down. The one beneath is restarted and resumed
            // before the finished one is stopped and destroyed.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                final ActivityController<? extends Activity> finished = stack.pop().pause();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                finished.stop().destroy();
                changed = true;
            }
            // topWindowOrNull() covers a stack emptied by the loop above, where topWindow() would
            // throw.
            if (!changed && !glideLoading(topWindowOrNull())) {
                return;
            }
            // A round with no change only waits for Glide: 20 ms of real time for its decoding
            // thread, then 20 ms of main-looper time for the frame and the posted result, so 50
            // rounds wait about a second at most.
            if (!changed) {
                // Glide takes an image's size at the next drawn frame and decodes on its own thread.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
    }

    private View topWindowOrNull() {
        return stack.isEmpty() ? null : topWindow();
    }

    View topWindow() {
        // The latest dialog counts only while it is showing; a dismissed one falls back to the top
        // activity's window.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return stack.peek().get().getWindow().getDecorView();
    }

    /** True while an image Glide loads into a shown view has not arrived. */
    private static boolean glideLoading(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        // Glide keeps its Request in the view's tag, and a running request means the image has not
        // been set yet.
        if (view instanceof ImageView && view.getTag() instanceof Request && ((Request) view.getTag()).isRunning()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (glideLoading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps a view, or long-presses it when the label starts with "long:" (its context menu opens). */
    boolean tap(String label) {
        // Allow and Deny answer a pending system screen first, even when a shown view carries the
        // same text.
        if (systemScreen != null && ("Allow".equalsIgnoreCase(label) || "Deny".equalsIgnoreCase(label))) {
            answer(systemScreen, "Allow".equalsIgnoreCase(label));
            return true;
        }
        final boolean longPress = label.startsWith("long:");
        // The label after 'long:' is trimmed, so 'long: Track 1' and 'long:Track 1' find the same
        // view.
        final View view = find(topWindow(), longPress ? label.substring(5).trim() : label);
        if (view != null && longPress) {
            // The long press goes to the nearest long-clickable view from the match upward. If
            // there is none, false is returned and the menu is not tried.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isLongClickable()) {
                    return v.performLongClick();
                }
            }
            return false;
        }
        if (view != null) {
            click(view);
            return true;
        }
        // Menu titles are tried only when no shown view matches, so a button and a menu item with
        // the same title resolve to the button.
        final Menu menu = toolbarMenu();
        return menu != null && tapMenuItem(menu, label);
    }

    private static boolean tapMenuItem(Menu menu, String label) {
        // Items are searched in order and depth-first into submenus. A hidden or disabled item
        // with the label is passed over, but its submenu is still searched.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && label.equalsIgnoreCase(item.getTitle().toString()) && item.isVisible() && item.isEnabled()) {
                // The item is tapped whether or not its handler reports it as consumed.
                menu.performIdentifierAction(item.getItemId(), 0);
                return true;
            }
            if (item.hasSubMenu() && tapMenuItem(item.getSubMenu(), label)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the view's nearest clickable ancestor, or the list item it is in. */
    static void click(View view) {
        // Walks up from the view, so tapping a label inside a row or a button reaches the part
        // that handles the click. When nothing up the chain is clickable or in a list, the loop
        // ends without a click.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            final ViewParent parent = v.getParent();
            // A list row is clicked through its AdapterView, so onItemClick gets the row's
            // position and id; this is checked before the row's own clickability.
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /**
     * Depth-first, in child order, for the first shown view whose text or content description
     * equals the label, ignoring case. Hidden subtrees are skipped whole.
     */
    static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        // && binds tighter than ||, so either a TextView's text or any view's content description
        // can match.
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())
                || view.getContentDescription() != null && label.equalsIgnoreCase(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects lines in child order: each TextView's non-empty text, or, in brackets, the content
     * description of a clickable view such as an image button.
     */
    static void visibleText(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            lines.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    Menu toolbarMenu() {
        // The toolbar is looked for in the top activity's window, even while a dialog is on top.
        final Toolbar toolbar = findToolbar(stack.peek().get().getWindow().getDecorView());
        return toolbar == null ? null : toolbar.getMenu();
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screenshot(View view, File file) throws Exception {
        // The bitmap has the view's laid-out size; NATIVE graphics mode on the class makes draw()
        // render real pixels into it.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ under the working directory when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + file.getPath() + ")");
    }
}
