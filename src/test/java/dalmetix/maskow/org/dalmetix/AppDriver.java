/*
 * Test helper that builds MainActivity under Robolectric and offers user-level steps, each
 * followed by draining the main looper so assertions see a settled UI. Rows are found by their
 * text in the shown tab's RecyclerView. The tab's SoundPoolPlayer is reached by reflection so
 * tests can report its sound as loaded.
 */
package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Drives the real MainActivity as a user would: tabs, rows and their buttons. */
class AppDriver {
    private final ActivityController<MainActivity> controller;
    /**
     * Replaced by recreate(), so a test must read it again instead of keeping an old reference.
     */
    MainActivity activity;

    AppDriver(Intent intent) {
        // INTERNET and ACCESS_NETWORK_STATE are normal permissions: Android grants them at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // Each test is a new install with its own files dir: forget the paths FileProvider cached.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** As after a rotation: a new MainActivity, whose tabs' fragments Android restores from the saved state. */
    void recreate() {
        activity = controller.recreate().get();
        idle();
    }

    AppDriver() {
        this(null);
    }

    /** Runs what the main thread has been handed, including callbacks posted from other threads. */
    void idle() {
        // Five passes with short sleeps give background threads time to post their results. The
        // final idle then runs whatever arrived during the last sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock, running delayed posts such as SoundPoolPlayer's completion
     * timer.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void showTab(int index) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // No smooth scroll, so the switch happens at once.
        pager.setCurrentItem(index, false);
        idle();
    }

    /** The shown tab's fragment, under the tag its FragmentPagerAdapter gives it (after recreate, the restored one). */
    Fragment fragment() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pager.getCurrentItem());
    }

    Toolbar toolbar() {
        return activity.findViewById(R.id.tool_bar);
    }

    private RecyclerView grid() {
        // Idles first so pending list updates are bound and laid out before the children are read.
        idle();
        return fragment().getView().findViewById(R.id.recyclerview);
    }

    List<String> rows() {
        RecyclerView grid = grid();
        List<String> texts = new ArrayList<>();
        // Only laid-out children count, so this lists the rows on screen, not every item in the
        // adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return texts;
    }

    View row(String text) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(text)) {
                return row;
            }
        }
        // The message lists the rows that were shown, to make clear what was there instead.
        throw new AssertionError("No row " + text + " in " + rows());
    }

    View button(String text, int id) {
        return row(text).findViewById(id);
    }

    void click(String text, int id) {
        button(text, id).performClick();
        idle();
    }

    /** Taps a row's "+" and picks one of the four options. */
    void chooseOption(String text, int option) {
        click(text, R.id.btn_add);
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, options.getListView().getAdapter().getCount());
        // The option index serves as both position and id, and no item view is passed.
        options.getListView().performItemClick(null, option, option);
        idle();
    }

    /** The shown platform dialog with this message. */
    android.app.AlertDialog alert(int messageId) {
        String message = activity.getString(messageId);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only platform AlertDialogs that are still showing can match. Dismissed dialogs with
            // the same message are skipped, and androidx dialogs are never returned.
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
                return (android.app.AlertDialog) dialog;
            }
        }
        throw new AssertionError("No dialog saying " + message);
    }

    /** The resource a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The SoundPool behind the shown tab's SoundPoolPlayer. */
    SoundPool pool() {
        // mPlayer is read reflectively, and the assertion fails if the fragment holds no player
        // yet.
        SoundPoolPlayer player = ReflectionHelpers.getField(fragment(), "mPlayer");
        assertNotNull("no SoundPoolPlayer", player);
        return ReflectionHelpers.getField(player, "soundPool");
    }

    /** Tells the shown tab's SoundPool that its sound has loaded, as Android would. */
    void soundLoaded(int rawId) {
        // A successful load makes SoundPoolPlayer's listener set loaded and, if play() already
        // ran, start the sound.
        shadowOf(pool()).notifyResourceLoaded(rawId, true);
        idle();
    }
}
