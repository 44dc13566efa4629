/*
 * Exercises the Favoritos tab end to end: audios starred on the first tab appear there, and each
 * row's play, share, options and image work as they do on the other tabs. It also checks that
 * unstarring updates both the list and the saved favorites, that search filters and then restores
 * the list, and that the list survives recreation.
 */
package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritosFragmentTest {
    /**
     * System properties are JVM-wide, so clearing them after every test keeps a failed assertion
     * from leaking a setting into the next test.
     */
    @After
    public void clearSettings() {
        System.clearProperty("dalmetix.firebase.storage");
    }

    /** Search, play, share, options (a remote favorite saved as ringtone) and image on the Favoritos tab. */
    @Test
    public void favoritosListsSavedFavoritesAndItsRowsWork() throws Exception {
        AppDriver app = new AppDriver();
        app.click("Risada", R.id.btn_favorite);
        app.click("Zoeira", R.id.btn_favorite);
        app.showTab(1);
        assertEquals(Arrays.asList("Risada", "Zoeira"), app.rows());

        app.click("Risada", R.id.btn_play);
        // Stop shows only once the simulated SoundPool reports the sound as loaded.
        app.soundLoaded(R.raw.risada);
        assertEquals(R.drawable.stop, AppDriver.background(app.button("Risada", R.id.btn_play)));

        app.click("Risada", R.id.btn_share);
        assertEquals("com.whatsapp", shadowOf(app.activity).getNextStartedActivity().getPackage());

        app.click("Risada", R.id.btn_add);
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        app.click("Zoeira", R.id.imageView);
        Dialog image = ShadowDialog.getLatestDialog();
        assertEquals("Palhaço", ((TextView) image.findViewById(R.id.tv)).getText().toString());
        image.dismiss();

        // Option 2 saves as ringtone. In these tests option 0 is alarm, 1 is notification and 3 is
        // a plain share.
        app.chooseOption("Zoeira", 2);
        assertEquals(app.activity.getString(R.string.action_save_as_toque_sucess), ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = app.activity.getContentResolver();
        assertTrue(Settings.System.getString(resolver, Settings.System.RINGTONE).startsWith("content://media/"));
        // The first insert holds the saved file's path, and its bytes match the remote stub, so
        // the remote audio was fetched and copied.
        String saved = shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sample/storage/dalmetix-sample/audios/zoeira.wav")),
                Files.readAllBytes(Paths.get(saved)));
        app.chooseOption("Zoeira", 3);
        assertNull(shadowOf(app.activity).getNextStartedActivity().getPackage());
        // Pointing storage at a missing place makes the fetch fail, so no alarm sound is set.
        System.setProperty("dalmetix.firebase.storage", "missing");
        app.chooseOption("Zoeira", 0);
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        System.clearProperty("dalmetix.firebase.storage");

        app.click("Risada", R.id.btn_favorite);
        assertEquals(Arrays.asList("Zoeira"), app.rows());
        // After Risada is unstarred, the stored favorites hold only the zoeira entry.
        assertEquals(Arrays.asList(new Audio("", "zoeira", 0, "", false, false)),
                new SharedPreference().loadFavorites(app.activity));

        MenuItem search = app.toolbar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Zoeira", false);
        // On this tab the row's own title finds nothing, while the character name typed in lower
        // case finds it.
        assertTrue(app.rows().isEmpty());
        ((SearchView) search.getActionView()).setQuery("palhaço", false);
        assertEquals(Arrays.asList("Zoeira"), app.rows());
        search.collapseActionView();
        assertEquals(1, app.rows().size());

        // The favorites survive recreation and are read again by the restored fragment.
        app.recreate();
        app.showTab(1);
        assertEquals(Arrays.asList("Zoeira"), app.rows());
    }
}
