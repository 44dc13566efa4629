/*
 * Checks MainActivity's own surface: the toolbar title, the nine tabs with their icons and titles,
 * and each toolbar menu action. It also checks the back-press exit prompt, the dialog offered by a
 * launch extra, and the explanation after a denied permission. Started intents are read from the
 * shadow rather than launched, so each action is checked by the intent it would start.
 */
package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the README's start: prints what the first screen shows. */
    @Test
    public void launchShowsToolbarTabsAndFirstTab() {
        AppDriver app = new AppDriver();

        TabLayout tabs = app.activity.findViewById(R.id.tabs);
        // Expected icons in tab order, matched by index to each tab.
        int[] icons = {R.drawable.ic_action_tiles_small, R.drawable.ic_action_star_10, R.drawable.ic_new_tab,
                R.drawable.ic_action_user, R.drawable.ic_action_picture, R.drawable.ic_action_dropbox,
                R.drawable.ic_local_movies, R.drawable.ic_action_music_1, R.drawable.ic_action_globe};
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            // Each tab is a custom TextView whose icon is the left compound drawable, at index 0.
            assertEquals(icons[i], shadowOf(tab.getCompoundDrawables()[0]).getCreatedFromResId());
            titles.add(tab.getText().toString());
        }
        List<String> rows = app.rows();
        System.out.println("Toolbar: " + app.toolbar().getTitle() + "\nTabs: " + titles + "\nFirst tab: " + rows);

        assertEquals("Dalmetix", app.toolbar().getTitle().toString());
        assertEquals(Arrays.asList("Todos", "Favoritos", "Novos Áudios", "Apresentadores", "Desenhos", "Efeitos",
                "Filmes e Séries", "Músicas", "Outros"), titles);
        // The map holds the six bundled audios asserted below; the tab's other rows come from the
        // database.
        assertEquals(6, MainActivity.mapAudios.get("todos").size());
        assertTrue(rows.containsAll(Arrays.asList("Bom dia!", "Ótimo!", "Explosão", "Que a força esteja com você",
                "Parabéns pra você", "Risada")));
    }

    @Test
    public void toolbarMenuItemsDoTheirActions() {
        AppDriver app = new AppDriver();
        MainActivity activity = app.activity;

        // Rate opens the app's store page.
        shadowOf(activity).clickMenuItem(R.id.action_avaliar);
        assertEquals("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser, which carries the real text intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=dalmetix.maskow.org.dalmetix"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // alert() fails unless a showing dialog has this message.
        app.alert(R.string.action_about_detalhes);

        shadowOf(activity).clickMenuItem(R.id.action_email);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The email intent is checked only by its action and its URI prefix.
        assertTrue(email.getDataString().startsWith("mailto:suporte@app.example"));

        shadowOf(activity).clickMenuItem(R.id.action_outros_apps);
        // Other apps opens the developer's store listing.
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_politica_privacidade);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoliticaPrivacidadeActivity.class.getName(), privacy.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the activity is built
        // from that intent here.
        PoliticaPrivacidadeActivity policy = Robolectric.buildActivity(PoliticaPrivacidadeActivity.class, privacy).setup().get();
        ArrayList<View> text = new ArrayList<>();
        policy.getWindow().getDecorView().findViewsWithText(text, policy.getString(R.string.politica_privacidade_texto),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view shows the whole policy text.
        assertEquals(1, text.size());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        app.alert(R.string.action_exit_detalhes).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Confirming exit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksForExitConfirmation() {
        AppDriver app = new AppDriver();
        // Back shows the same confirmation as the exit menu item.
        app.activity.onBackPressed();

        AlertDialog exit = app.alert(R.string.action_exit_detalhes);
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        // The negative button only dismisses, and the activity keeps running.
        assertFalse(exit.isShowing());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void linkExtraOffersOtherApps() {
        // A link extra of apps makes the activity offer other apps at launch.
        AppDriver app = new AppDriver(new Intent().putExtra("link", "apps"));

        app.alert(R.string.action_push_app_imagens_push).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedPermissionShowsExplanation() {
        AppDriver app = new AppDriver();
        // Request code 1 is the one the share path uses when INTERNET is denied.
        app.activity.onRequestPermissionsResult(1, new String[]{"android.permission.INTERNET"},
                new int[]{PackageManager.PERMISSION_DENIED});

        // The explanation dialog is found by its message and checked by its title.
        assertEquals(app.activity.getString(R.string.action_permission_title),
                shadowOf(app.alert(R.string.action_permission_negada)).getTitle().toString());
    }
}
