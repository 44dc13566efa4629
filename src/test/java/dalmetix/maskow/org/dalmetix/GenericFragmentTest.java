/*
 * Covers the behavior the category tabs share, on a fresh MainActivity per test. This includes
 * loading and merging the database list, search, and favorites. It covers playback through
 * SoundPoolPlayer for bundled short clips and through MediaPlayer for long or remote ones. It also
 * tests sharing, saving as a system sound, the character image dialog, and the ad reload and
 * survey counters. Remote data and files come from system properties read by the app; a test may
 * point them elsewhere, and the @After method clears them.
 */
package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenericFragmentTest {
    /**
     * Every data source handed to a MediaPlayer, in order, filled by the provider set before each
     * test.
     */
    private final List<DataSource> mediaSources = new ArrayList<>();

    @Before
    public void recordMediaPlayerSources() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mediaSources.add(source);
            // Each source gets a 10500 ms duration and no preparation delay, so playback can start
            // at once and ends once 10.5 s of looper time pass.
            return new ShadowMediaPlayer.MediaInfo(10500, 0);
        });
    }

    @After
    public void clearSettings() {
        System.clearProperty("dalmetix.firebase.database");
        System.clearProperty("dalmetix.firebase.storage");
    }

    @Test
    public void categoryTabMergesDatabaseAudiosSortedWithoutDuplicates() {
        AppDriver app = new AppDriver();
        // Ótimo! sorts between Explosão and Parabéns, so the order ignores accents; plain char
        // order would put Ó after Z.
        assertEquals(Arrays.asList("Alô, alô!", "Bom dia!", "Explosão", "Ótimo!", "Parabéns pra você",
                "Que a força esteja com você", "Risada", "Zoeira"), app.rows());

        app.showTab(3);
        // Opening tab 3 created a progress dialog, and the next check shows it was dismissed once
        // the list arrived.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals(Arrays.asList("Alô, alô!", "Bom dia!"), app.rows());
        app.showTab(5);
        assertEquals(Arrays.asList("Explosão", "Zoeira"), app.rows());

        // After a rotation, the restored tab 3 fragment still shows only its two rows.
        app.recreate();
        app.showTab(3);
        assertEquals(Arrays.asList("Alô, alô!", "Bom dia!"), app.rows());
    }

    /** A failed database read. */
    @Test
    public void failedDatabaseReadShowsErrorToast() {
        // A database path that does not exist makes the read fail.
        System.setProperty("dalmetix.firebase.database", "missing/database.json");
        AppDriver app = new AppDriver();

        assertEquals("Erro ao carregar os Áudios! Por favor tente novamente.", ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.rows().isEmpty());

        // The random button and a search on the empty list must not crash, and the list stays
        // empty.
        app.fragment().getView().findViewById(R.id.btn_random).performClick();
        MenuItem search = app.toolbar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("pato", false);
        search.collapseActionView();
        assertTrue(app.rows().isEmpty());
    }

    @Test
    public void searchFiltersByCharacterOrTextAndClosingRestores() {
        AppDriver app = new AppDriver();
        MenuItem search = app.toolbar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("pato", false);
        // pato matches Ótimo! through its character, the name the random toast shows as Ótimo! -
        // Pato.
        assertEquals(Arrays.asList("Ótimo!"), app.rows());
        // Upper-case FORÇA finds the lower-case title, so matching ignores case, including for Ç.
        searchView.setQuery("FORÇA", false);
        assertEquals(Arrays.asList("Que a força esteja com você"), app.rows());

        search.collapseActionView();
        // Closing the search restores all eight rows.
        assertEquals(8, app.rows().size());
        app.click("Risada", R.id.btn_favorite);
        // Favorites are stored under the audio's path, here risada.
        assertEquals("risada", new SharedPreference().loadFavorites(app.activity).get(0).getPathAudio());

        search.expandActionView();
        searchView.setQuery("nada assim", false);
        // A random press while the filter shows nothing leaves the list empty.
        app.fragment().getView().findViewById(R.id.btn_random).performClick();
        assertTrue(app.rows().isEmpty());
    }

    /** Bundled short clips through SoundPoolPlayer, until they end, are stopped or left. */
    @Test
    public void playShowsStopUntilTheClipEndsOrIsStopped() {
        AppDriver app = new AppDriver();
        View play = app.button("Bom dia!", R.id.btn_play);

        // Tapping before the sound loads only marks it for playing; the load report then starts
        // it.
        play.performClick();
        app.soundLoaded(R.raw.bom_dia);
        assertTrue(shadowOf(app.pool()).wasResourcePlayed(R.raw.bom_dia));
        assertEquals(R.drawable.stop, AppDriver.background(play));
        // Each play logs an analytics event named Clicado_ plus the audio's path.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("Clicado_bom_dia")));
        // 800 ms passes the duration read from the clip's WAV header, so the completion restores
        // the play icon.
        app.idleFor(800);
        assertEquals(R.drawable.play, AppDriver.background(play));

        play.performClick();
        app.soundLoaded(R.raw.bom_dia);
        // A second tap on the playing row stops it.
        play.performClick();
        assertEquals(R.drawable.play, AppDriver.background(play));

        play.performClick();
        app.soundLoaded(R.raw.bom_dia);
        View other = app.button("Risada", R.id.btn_play);
        // Starting another row stops the first one and swaps the icons.
        other.performClick();
        assertEquals(R.drawable.play, AppDriver.background(play));
        assertEquals(R.drawable.stop, AppDriver.background(other));

        app.soundLoaded(R.raw.risada);
        // The player is read before switching tabs, because fragment() then returns the new tab's
        // fragment.
        SoundPoolPlayer player = ReflectionHelpers.getField(app.fragment(), "mPlayer");
        app.showTab(1);
        // Leaving the tab stops playback and resets the row's icon.
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, AppDriver.background(other));
    }

    /** A clip over 10 s, and a remote audio, play through MediaPlayer. */
    @Test
    public void longAndRemoteClipsPlayThroughMediaPlayer() {
        AppDriver app = new AppDriver();
        // The fragment's current MediaPlayer is kept. After the long clip plays, that player is in
        // END, so each play gets a new player.
        MediaPlayer idle = ReflectionHelpers.getField(app.fragment(), "mediaPlayer");
        app.click("Parabéns pra você", R.id.btn_play);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());
        // Only one source so far: the bundled raw resource, by its android.resource URI.
        assertEquals(Arrays.asList(DataSource.toDataSource("android.resource://dalmetix.maskow.org.dalmetix/" + R.raw.parabens)),
                mediaSources);
        assertEquals(R.drawable.stop, AppDriver.background(app.button("Parabéns pra você", R.id.btn_play)));
        MediaPlayer finished = ReflectionHelpers.getField(app.fragment(), "mediaPlayer");
        // 11000 ms exceeds the 10500 ms duration from the provider, so the clip completes and the
        // icon returns to play.
        app.idleFor(11000);
        assertEquals(R.drawable.play, AppDriver.background(app.button("Parabéns pra você", R.id.btn_play)));

        app.click("Alô, alô!", R.id.btn_play);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        // The remote audio plays from a file URI of the stub storage copy, and it is the second
        // source recorded.
        assertEquals(DataSource.toDataSource(Uri.fromFile(new File("stubs/sample/storage/dalmetix-sample/audios/alo_alo.wav")
                .getAbsoluteFile()).toString()), mediaSources.get(1));
        assertEquals(R.drawable.stop, AppDriver.background(app.button("Alô, alô!", R.id.btn_play)));
    }

    @Test
    public void randomButtonPlaysAShownAudioAndToastsIt() {
        AppDriver app = new AppDriver();
        app.showTab(4);
        // The toast joins title and character with " - ", and the sound loaded and playing is the
        // one it names.
        app.fragment().getView().findViewById(R.id.btn_random).performClick();
        app.soundLoaded(R.raw.otimo);

        assertEquals("Ótimo! - Pato", ShadowToast.getTextOfLatestToast());
        assertTrue(((SoundPoolPlayer) ReflectionHelpers.getField(app.fragment(), "mPlayer")).isPlaying());
    }

    @Test
    public void starAddsAndRemovesTheSavedFavorite() {
        AppDriver app = new AppDriver();
        View star = app.button("Risada", R.id.btn_favorite);
        // An audio not yet saved shows the empty star.
        assertEquals(R.drawable.unfavorite, AppDriver.background(star));

        star.performClick();
        assertEquals(R.drawable.favorite, AppDriver.background(star));
        assertEquals("risada", new SharedPreference().loadFavorites(app.activity).get(0).getPathAudio());
        // After a trip to another tab and back, the star still reflects the saved favorite.
        app.showTab(7);
        app.showTab(0);
        assertEquals(R.drawable.favorite, AppDriver.background(app.button("Risada", R.id.btn_favorite)));

        app.click("Risada", R.id.btn_favorite);
        assertTrue(new SharedPreference().loadFavorites(app.activity).isEmpty());
        assertEquals(R.drawable.unfavorite, AppDriver.background(app.button("Risada", R.id.btn_favorite)));
    }

    /** Bundled and remote audios go to WhatsApp through the FileProvider. */
    @Test
    public void shareSendsTheAudioFileToWhatsApp() throws Exception {
        AppDriver app = new AppDriver();
        app.click("Bom dia!", R.id.btn_share);
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // Bundled audios are copied into the files dir under external_files with an mp3 name, then
        // shared through the app's FileProvider URI.
        assertEquals("content://dalmetix.maskow.org.dalmetix.provider/external_files/bom_dia.mp3", sent.getDataString());
        assertTrue(new File(app.activity.getFilesDir(), "external_files/bom_dia.mp3").isFile());

        app.click("Alô, alô!", R.id.btn_share);
        sent = shadowOf(app.activity).getNextStartedActivity();
        // A remote audio is stored under the name teste.mp3, with bytes equal to the stub storage
        // file.
        assertEquals("content://dalmetix.maskow.org.dalmetix.provider/external_files/teste.mp3", sent.getDataString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/storage/dalmetix-sample/audios/alo_alo.wav").toPath()),
                Files.readAllBytes(new File(app.activity.getFilesDir(), "external_files/teste.mp3").toPath()));
    }

    /** What stops a share. */
    @Test
    public void shareFailuresShowTheirToastOrAskPermission() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        File big = new File(storage, "dalmetix-sample/audios/alo_alo.wav");
        big.getParentFile().mkdirs();
        // 1 MiB plus one byte is big enough that sharing is refused with the error toast and a
        // "larger than" log entry.
        Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
        System.setProperty("dalmetix.firebase.storage", storage.getPath());
        AppDriver app = new AppDriver();

        app.click("Alô, alô!", R.id.btn_share);
        assertEquals(app.activity.getString(R.string.share_audio_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.contains("larger than")));

        // With INTERNET denied, sharing asks for the permission with request code 1 instead of
        // sending.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        app.click("Bom dia!", R.id.btn_share);
        assertEquals(1, shadowOf(app.activity).getLastRequestedPermission().requestCode);

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // checkActivities(true) makes starting an intent that no activity resolves throw, which
        // stands for the target app not being installed.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.click("Bom dia!", R.id.btn_share);
        assertEquals(app.activity.getString(R.string.whats_nao_instalado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsSaveTheAudioAsDefaultSoundOrShareIt() {
        AppDriver app = new AppDriver();
        ContentResolver resolver = app.activity.getContentResolver();
        // Option 1 saves as the notification sound, and the inserted media row carries the
        // expected artist and the notification flag.
        app.chooseOption("Bom dia!", 1);
        assertEquals(app.activity.getString(R.string.action_save_as_notificacao_sucess), ShadowToast.getTextOfLatestToast());
        assertTrue(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND).startsWith("content://media/"));
        ContentValues saved = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Dalmetix", saved.getAsString(MediaStore.Audio.Media.ARTIST));
        assertTrue(saved.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        app.chooseOption("Alô, alô!", 2);
        assertEquals(app.activity.getString(R.string.action_save_as_toque_sucess), ShadowToast.getTextOfLatestToast());
        assertTrue(Settings.System.getString(resolver, Settings.System.RINGTONE).startsWith("content://media/"));

        // With storage pointing nowhere, the remote Zoeira cannot be fetched, so an error toast
        // shows and no alarm sound is set.
        System.setProperty("dalmetix.firebase.storage", "missing");
        app.chooseOption("Zoeira", 0);
        assertEquals(app.activity.getString(R.string.share_audio_error), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));

        // Option 3 sends through a generic ACTION_SEND with no fixed package.
        app.chooseOption("Risada", 3);
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNull(sent.getPackage());
        assertEquals("content://dalmetix.maskow.org.dalmetix.provider/external_files/risada.mp3", sent.getDataString());

        // Denying the WRITE_SETTINGS app op makes the app ask first. Accepting opens the system
        // screen for that permission, and the alarm stays unset.
        shadowOf(app.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        app.chooseOption("Risada", 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
    }

    @Test
    public void imageOpensDialogWithCharacterName() {
        AppDriver app = new AppDriver();
        app.click("Bom dia!", R.id.imageView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the character's name and its picture.
        assertEquals("Apresentador", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        assertEquals(R.drawable.img_apresentador,
                shadowOf(((ImageView) dialog.findViewById(R.id.imgv)).getDrawable()).getCreatedFromResId());

        app.click("Zoeira", R.id.imageView);
        assertEquals("Palhaço", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void everyEleventhTapReloadsTheAdAndThe191stOffersTheSurvey() {
        AppDriver app = new AppDriver();
        View play = app.button("Risada", R.id.btn_play);
        int loads = ShadowLog.getLogsForTag("StartAppAd").size();
        // Ten taps leave the ad log count unchanged, and the eleventh adds one entry.
        for (int i = 0; i < 10; i++) {
            play.performClick();
        }
        assertEquals(loads, ShadowLog.getLogsForTag("StartAppAd").size());
        play.performClick();
        assertEquals(loads + 1, ShadowLog.getLogsForTag("StartAppAd").size());

        // These are taps 12 to 191, so the last one is the 191st and shows the survey.
        for (int i = 11; i < 191; i++) {
            play.performClick();
        }
        AlertDialog survey = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.activity.getString(R.string.pesq_texto),
                ((TextView) survey.findViewById(android.R.id.message)).getText().toString());
        survey.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Accepting the survey records AVALIOU in DALMETIX_APP and opens the store page.
        assertTrue(app.activity.getSharedPreferences("DALMETIX_APP", 0).getBoolean("AVALIOU", false));
        assertEquals("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix",
                shadowOf(app.activity).getNextStartedActivity().getDataString());

        // Once the survey is answered, another 191 taps show no new dialog, so the latest dialog
        // is still the survey.
        for (int i = 0; i < 191; i++) {
            play.performClick();
        }
        assertEquals(survey, ShadowDialog.getLatestDialog());
    }
}
