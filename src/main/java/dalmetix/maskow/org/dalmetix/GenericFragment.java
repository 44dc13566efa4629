/*
 * A screen that shows one tab's audio clips in a grid, plays them, and lets the user share them or
 * set them as a ringtone, notification or alarm sound. The clips come from two places. The tab's
 * bundled list is copied from MainActivity.mapAudios, and remote entries come from a single
 * Firebase Realtime Database read. The two are merged into audioList, the full set, and
 * filteredModelList, the set currently shown, which the grid positions index. Bundled clips carry
 * a non-zero numeroImagem and play from raw resources through SoundPoolPlayer or MediaPlayer.
 * Remote clips have numeroImagem 0 and are streamed or downloaded from Firebase Storage. Click
 * counters decide when an interstitial ad and a rating dialog appear.
 */
package dalmetix.maskow.org.dalmetix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat.IntentBuilder;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * Receives search text as the SearchView listener and grid button clicks as the adapter's
 * ItemClickListener. Both feed the shared list and player fields below.
 */
public class GenericFragment extends Fragment implements SearchView.OnQueryTextListener, ItemClickListener {
    private RecyclerView recyclerview;
    private RVAdapter adapter;
    /**
     * Plays short bundled clips. For longer bundled clips it is still created, but mediaPlayer
     * does the playing.
     */
    private SoundPoolPlayer mPlayer;
    /**
     * Plays remote clips and bundled clips whose SoundPoolPlayer duration exceeds 10000.
     */
    private MediaPlayer mediaPlayer;
    private FloatingActionButton btnPlayRandom;
    private String tabTitle;
    /**
     * Counts plays, random plays and shares. Once it passes 10, on the 11th such click,
     * showInterstitialAd runs and the count returns to 0.
     */
    private int cliques = 0;
    /**
     * Counts the same clicks as cliques but is checked only at the end of onItemClick. It opens
     * the rating dialog on the first item click after it passes 190.
     */
    private int cliquesPesqSatisf = 0;
    /**
     * The full merged list that a search filters and that closing the search restores.
     */
    private List<Audio> audioList;
    /**
     * The list the adapter shows. Every pos passed to onItemClick, play and playRandom is an index
     * into this list, not into audioList.
     */
    private List<Audio> filteredModelList;
    /**
     * The play button of the clip currently playing, so that it can be set back to the play icon
     * when another clip starts or the players stop.
     */
    private View viewPosicaoAnterior;
    /**
     * Shared by the initial load, remote plays, remote shares and ringtone downloads. Each shows
     * it with its own message and dismisses it when it finishes.
     */
    private ProgressDialog progressDialog;
    private SharedPreference sharedPreference;
    private StartAppAd startAppAd;


    /**
     * The tab's key and title go in the arguments, which Android keeps when it recreates the
     * fragment. Each view copies the tab's list from MainActivity.mapAudios.
     */
    public static GenericFragment newInstance(String tabName, String title) {
        GenericFragment fragment = new GenericFragment();
        Bundle args = new Bundle();
        // onCreateView reads both keys back through getArguments.
        args.putString("tabName", tabName);
        args.putString("tabTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before getAudiosListFromDatabase: it sets tabTitle, which that read uses to match
     * categories, and it fills audioList, which the read's completion merges with the remote
     * entries.
     */
    private void initFragment(String tabName, String tabTitle) {
        this.tabTitle = tabTitle;
        this.gerarListaAudios(tabName);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible rebuilds the view. Becoming hidden only stops playback.
        if (isVisibleToUser) {
            if (this.getFragmentManager() != null) {
                // Detaching and reattaching the same fragment destroys and recreates its view, so
                // onCreateView runs again: it shows the loading dialog, recopies the bundled list
                // and rereads the database. commitAllowingStateLoss lets this commit go through
                // even after the activity has saved its state.
                getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();

                // tabTitle is set only in onCreateView, so the event name includes it only after
                // the view has been built at least once.
                MainActivity.mFirebaseAnalytics.logEvent("abaSelecionada" + tabTitle, null);
            }
        } else {
            // Stops sound as soon as the user swipes to another tab.
            stopMusicPlayers();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stops and releases both players, so nothing keeps playing when the screen leaves the
        // foreground.
        stopMusicPlayers();
    }

    /**
     * Playing players are stopped; idle and finished ones are released too. The remembered button
     * is always reset to play and forgotten.
     */
    private void stopMusicPlayers() {
        /** Stop songs **/
        if(this.mPlayer != null){
            if (this.mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            this.mPlayer = null;
        }
        if(this.mediaPlayer != null){
            if (this.mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
        /** Change img btn to play **/
        if(viewPosicaoAnterior != null)
            viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
        // With the button forgotten, the next play click in onItemClick takes the branch that
        // starts playback instead of the one that stops it.
        viewPosicaoAnterior = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.tab_one_fragment, container, false);

        recyclerview = rootView.findViewById(R.id.recyclerview);
        btnPlayRandom = rootView.findViewById(R.id.btn_random);

        Utils.setResources(getResources());
        // Utils.setResources is called first, and calculateNumberOfColumns(2) then gives the
        // grid's span count.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), Utils.calculateNumberOfColumns(2));
        recyclerview.setLayoutManager(layoutManager);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.carregando_audios));
        // Stays on screen until the database read completes, whether it succeeds or fails.
        progressDialog.show();

        // Reads the arguments stored by newInstance, which survive recreation of the fragment.
        initFragment(getArguments().getString("tabName"), getArguments().getString("tabTitle"));
        getAudiosListFromDatabase(tabTitle); // Pega a Lista de audios do BD
        // An idle player, so the field is non-null before any clip plays. stopMusicPlayers
        // releases it before the first play.
        mediaPlayer = new MediaPlayer();

        // Preloads the interstitial that showInterstitialAd displays when the click threshold is
        // crossed.
        loadInterstitialAd();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets this fragment add the search item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        sharedPreference = new SharedPreference();

        /** Click btn Random **/
        btnPlayRandom.setOnClickListener((View v) ->{
            Random rand = new Random();
            // Nothing is shown before the database read succeeds, nor when a search matches
            // nothing; nextInt throws IllegalArgumentException for a bound of 0.
            if (filteredModelList == null || filteredModelList.isEmpty()) {
                return;
            }
            // The bound is the size of the shown list, so a random pick respects the current
            // search. For example, with 25 matches n falls in 0 to 24.
            int n = rand.nextInt(filteredModelList.size()); // RANDOM

            // Random plays count toward both the ad threshold and the rating threshold.
            cliques++;
            cliquesPesqSatisf++;

            // Stops whichever player is running and resets the remembered button before the new
            // clip starts. playRandom then calls stopMusicPlayers again, which releases anything
            // left and clears the remembered button.
            if (mPlayer != null && mPlayer.isPlaying()) { // Se o PLAYER está em execução
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;

                if (viewPosicaoAnterior != null) {
                    viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                }
                playRandom(n);
            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) { // Se o MEDIA PLAYER está em execução
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

                if (viewPosicaoAnterior != null)
                    viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                playRandom(n);
            } else {
                playRandom(n);
            }

            // Reaching 11 clicks triggers the ad and resets the count, even when
            // showInterstitialAd only starts loading a new ad.
            if (cliques > 10) {
                showInterstitialAd(); // StartApp Ad
                cliques = 0;
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_layout, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item's action view is the AppCompat SearchView declared in menu_layout. Its
        // text changes arrive in onQueryTextChange.
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getResources().getString(R.string.action_search));

        mSearchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search field open.
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restore the full list when the search closes; a failed read left no adapter.
                if (adapter != null) {
                    adapter.setFilter(audioList);
                }
                return true;  // Return true to collapse action view
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling. Filtering already
        // happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A failed database read left nothing shown to filter.
        if (adapter == null) {
            return true;
        }
        // Filtering always starts from the full audioList, so deleting characters widens the
        // results again. The shown list is replaced, so later clicks index the new matches.
        filteredModelList = filter(audioList, newText);
        adapter.setFilter(filteredModelList);
        return true;
    }

    private List<Audio> filter(List<Audio> audioList, String query) {
        // Both the query and each field are lowercased, so the match ignores case. An empty query
        // is contained in every string, so it keeps every clip.
        query = query.toLowerCase();
        List<Audio> filteredModelList = new ArrayList<>();
        for (Audio audio : audioList) {
            final String personagem = audio.getPersonagem().toLowerCase();
            final String texto = audio.getTexto().toLowerCase();
            // A clip matches when its character or its text contains the query. For example, "ola"
            // matches the text "Hola amigo".
            if (personagem.contains(query) || texto.contains(query)) {
                filteredModelList.add(audio);
            }
        }
        return filteredModelList;
    }

    @Override
    public void onItemClick(final View v, final int pos) {

        // The adapter passes the clicked child view, and its id picks the action: play, favourite,
        // share, save-as menu or image preview.
        long idView = v.getId();

        /* BOTÃO PLAY */
        if (idView == R.id.btn_play) {
            cliques++;
            cliquesPesqSatisf++;

            /** Se ouve uma alteração de View **/
            if (viewPosicaoAnterior != null && viewPosicaoAnterior != v) { // Se viewPosicaoAnterior não for nulo e for diferente de v
                if (mPlayer != null && mPlayer.isPlaying()) { // Se o PLAYER está em execução
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;

                    viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                    play(v, pos);

                } else if (mediaPlayer != null && mediaPlayer.isPlaying()) { // Se o MEDIA PLAYER está em execução
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                    viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                    play(v, pos);
                } else {
                    play(v, pos);
                }

                // Set after play, because play calls stopMusicPlayers, which clears this field.
                // The new button becomes the one to reset later.
                viewPosicaoAnterior = v;
            } else {
                // The same button, or no remembered button: if a player is running the click acts
                // as stop and sets the icon back to play; otherwise the clip starts.
                if (mPlayer != null && mPlayer.isPlaying()) { // Se o PLAYER está em execução
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;

                    v.setBackgroundResource(R.drawable.play);
                } else if (mediaPlayer != null && mediaPlayer.isPlaying()) { // Se o MEDIA PLAYER está em execução
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                    v.setBackgroundResource(R.drawable.play);
                } else {
                    play(v, pos);
                }

                viewPosicaoAnterior = v;
            }

            // The ad check runs after playback changes, so the ad appears over the clip the user
            // just started.
            if (cliques > 10) {
                showInterstitialAd(); // StartApp Ad
                cliques = 0;
            }

        } else if (idView == R.id.btn_favorite) {

            // The view's tag holds the favourite state as "active" or "deactive", and each click
            // flips the tag, the icon and the stored favourites together.
            if (v.getTag().toString().equalsIgnoreCase("deactive")) {
                // Favourites are saved through SharedPreference with the clip at this position in
                // the shown list.
                sharedPreference.addFavorite(v.getContext(), filteredModelList.get(pos));
                v.setTag("active");
                v.setBackgroundResource(R.drawable.favorite);

                MainActivity.mFirebaseAnalytics.logEvent("Favoritado_" + filteredModelList.get(pos).getPathAudio(), null);
            } else {
                sharedPreference.removeFavorite(v.getContext(), filteredModelList.get(pos));
                v.setTag("deactive");
                v.setBackgroundResource(R.drawable.unfavorite);
            }

        } else if (idView == R.id.btn_share) {

            // Sharing needs the app's permission group 1. If it is not granted, the request is
            // made and this click does nothing else, so the user has to tap share again.
            if (!Permissao.validaPermissoes(1, getActivity())) {
                Permissao.requestPermissions(1, getActivity());
            } else {
                cliques++;
                cliquesPesqSatisf++;
                try {
                    // A non-zero numeroImagem marks a bundled clip, which is copied from raw
                    // resources. Zero marks a remote clip, which is downloaded.
                    if (filteredModelList.get(pos).getNumeroImagem() != 0) {

                        // Files are written under the app's internal files directory in
                        // external_files, which the FileProvider with this authority exposes
                        // through content URIs.
                        File pasta = new File(v.getContext().getFilesDir(), "external_files");
                        pasta.mkdir();

                        // The raw resource is looked up by the clip's pathAudio name. The copy
                        // goes 1024 bytes at a time into "<pathAudio>.mp3", replacing any earlier
                        // copy.
                        int resId = getResources().getIdentifier(filteredModelList.get(pos).getPathAudio(), "raw", v.getContext().getPackageName());
                        InputStream ins = v.getResources().openRawResource(resId);

                        File file = new File(pasta.getPath(), filteredModelList.get(pos).getPathAudio() + ".mp3");
                        OutputStream out = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = ins.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                        ins.close();
                        out.close();

                        // Turns the private file into a content URI that the receiving app can
                        // read, given the read-grant flag below.
                        Uri uri = FileProvider.getUriForFile(v.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);

                        // The send intent is tied to one fixed target package. If that app is
                        // missing, startActivity throws and the catch below shows the
                        // not-installed message.
                        startActivity(
                                IntentBuilder.from(getActivity())
                                        .setStream(uri)
                                        .getIntent()
                                        .setAction(Intent.ACTION_SEND)
                                        .setDataAndType(uri, "audio/mp3")
                                        .setPackage("com.whatsapp")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        );

                        MainActivity.mFirebaseAnalytics.logEvent("Compartilhado_" + filteredModelList.get(pos).getPathAudio(), null);
                    } else {
                        // Remote clips are downloaded first, so the dialog covers the wait.
                        progressDialog.setMessage(getString(R.string.carregando));
                        progressDialog.show();

                        FirebaseStorage storage = FirebaseStorage.getInstance();
                        StorageReference httpsReference = storage.getReferenceFromUrl(filteredModelList.get(pos).getPathAudioBD());

                        // getBytes loads the whole object into memory and fails for anything over
                        // 1048576 bytes, which lands in the failure listener.
                        long ONE_MEGABYTE = 1024 * 1024;
                        httpsReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
                            File pasta = new File(v.getContext().getFilesDir(), "external_files");
                            pasta.mkdir();

                            // Every remote share writes the same file name, so each download
                            // overwrites the previous one.
                            File file = new File(pasta.getPath(), "teste.mp3");
                            try {
                                writeBytesToFile(file.getAbsolutePath(), bytes);
                                Uri uri = FileProvider.getUriForFile(v.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);

                                progressDialog.dismiss();
                                startActivity(
                                        IntentBuilder.from(getActivity())
                                                .setStream(uri)
                                                .getIntent()
                                                .setAction(Intent.ACTION_SEND)
                                                .setDataAndType(uri, "audio/mp3")
                                                .setPackage("com.whatsapp")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                );
                            } catch (Exception e) {
                                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                    FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                                }

                                progressDialog.dismiss();
                                Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
                            }

                        }).addOnFailureListener(exception -> {
                            if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                                FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method shareOutrosApps()");
                            }

                            progressDialog.dismiss();
                            Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
                        });
                    }
                } catch (Exception e) {
                    // Reached for a failed raw copy, a missing FileProvider path or an activity
                    // that cannot be started. The dialog is dismissed because the remote branch
                    // may have shown it.
                    if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on click btn_share");
                    }

                    progressDialog.dismiss();
                    Toast.makeText(v.getContext(), R.string.whats_nao_instalado, Toast.LENGTH_LONG).show();
                }

                // Only successful permission checks reach the counters and the ad check.
                if (cliques > 10) {
                    showInterstitialAd(); // StartApp Ad
                    cliques = 0;
                }
            }

        } else if (idView == R.id.btn_add) {
            // Opens the save-as menu for this clip. The view is passed on so that its last option
            // can share from it.
            dialogAdd(filteredModelList.get(pos).getPathAudio(), pos, v);

        } else if (idView == R.id.imageView) {

            // Shows the character's name and picture in a separate dialog.
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.image_view_dialog);

            final TextView tv = dialog.findViewById(R.id.tv);
            tv.setText(filteredModelList.get(pos).getPersonagem());

            final ImageView imagem = dialog.findViewById(R.id.imgv);

            // Remote clips load their picture from the imagemBD address through Glide with a
            // cross-fade. Bundled clips use numeroImagem directly as a drawable resource id.
            if (filteredModelList.get(pos).getNumeroImagem() == 0) {
                Glide.with(getContext())
                        .load(filteredModelList.get(pos).getImagemBD())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imagem);
            } else {
                imagem.setImageResource(filteredModelList.get(pos).getNumeroImagem());
            }

            dialog.show();

        }

        // Checked for every kind of item click, so random-button clicks also count toward the 191
        // that open the rating dialog, but the dialog waits for the next item click.
        if (cliquesPesqSatisf > 190) {
            dialogPesquisaSatisfacao();
            cliquesPesqSatisf = 0;
        }
    }

    /**
     * Starts the clip at pos in the shown list and shows the stop icon on v. A remote clip first
     * asks Storage for a download URL and then streams it. A bundled clip is resolved by name, and
     * its length picks the player. Failures in the synchronous part are logged, and both player
     * fields and the remembered button are cleared.
     */
    private void play(final View v, int pos) {
        // The players of an earlier audio, idle or finished, are released before new ones replace
        // them.
        stopMusicPlayers();
        try {
            // Remote entries from the database always have numeroImagem 0.
            if (filteredModelList.get(pos).getNumeroImagem() == 0) {
                progressDialog.setMessage(getString(R.string.carregando));
                progressDialog.show();

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference httpsReference = storage.getReferenceFromUrl(filteredModelList.get(pos).getPathAudioBD());

                // The URL arrives later on the main thread, so mediaPlayer is replaced only after
                // this method has returned.
                Task<Uri> downloadUrlTask = httpsReference.getDownloadUrl();
                downloadUrlTask.addOnSuccessListener(uri -> {
                    try {
                        // Get a URL to the stored content
                        String urlString = uri.toString();

                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        // The download URL string is the data source. prepare() buffers it before
                        // the listeners are set.
                        mediaPlayer.setDataSource(urlString);
                        mediaPlayer.prepare();

                        mediaPlayer.setOnPreparedListener(mp -> {
                            mp.start();
                            v.setBackgroundResource(R.drawable.stop);

                            progressDialog.dismiss();
                        });

                        mediaPlayer.setOnCompletionListener(mp -> v.setBackgroundResource(R.drawable.play));

                    } catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                            progressDialog.dismiss();

                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                        }
                    }
                }).addOnFailureListener(exception -> {
                    if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method play()");
                    }
                    progressDialog.dismiss();
                    // A URL lookup failure puts the icon back to play, because the stop icon was
                    // set as soon as this method returned.
                    v.setBackgroundResource(R.drawable.play);
                });

            } else {
                // Resolves the raw resource named after pathAudio. An unknown name gives id 0,
                // which makes the player creation below fail into the catch.
                int resId = getResources().getIdentifier(filteredModelList.get(pos).getPathAudio(), "raw", getActivity().getPackageName());
                // Created for every bundled clip, even though longer clips are then played by
                // mediaPlayer.
                mPlayer = SoundPoolPlayer.create(getContext(), resId);

                // Clips reported as longer than 10000 go to MediaPlayer. Shorter ones play from
                // the SoundPoolPlayer.
                if (mPlayer.getSoundDuration(resId) > 10000) {
                    mediaPlayer = MediaPlayer.create(getContext(), resId);
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mp.start();
                        v.setBackgroundResource(R.drawable.stop);
                    });

                    mediaPlayer.setOnCompletionListener(mp -> v.setBackgroundResource(R.drawable.play));

                } else {
                    // When a short clip ends, its button goes back to play and the SoundPoolPlayer
                    // is released, so a later stop click finds nothing playing and starts the clip
                    // again.
                    mPlayer.setOnCompletionListener(mp -> {
                        v.setBackgroundResource(R.drawable.play);

                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }
                    });

                    mPlayer.play();
                }
            }


            // Runs straight after playback is set up or the remote lookup is started, so a remote
            // clip shows stop while it is still loading.
            v.setBackgroundResource(R.drawable.stop);

            MainActivity.mFirebaseAnalytics.logEvent("Clicado_" + filteredModelList.get(pos).getPathAudio(), null);

        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
            }

            // Both references are dropped and the remembered button is reset, so the next click
            // starts fresh.
            mPlayer = null;
            mediaPlayer = null;

            if (viewPosicaoAnterior != null) {
                viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
            }

            viewPosicaoAnterior = null;
        }
    }

    /**
     * Works like play for a random pick, except that no button icon changes, ended players are
     * released and the fields cleared, and a centred toast names the clip.
     */
    private void playRandom(int pos) {
        stopMusicPlayers();
        try {
            if (filteredModelList.get(pos).getNumeroImagem() == 0) {
                progressDialog.setMessage(getString(R.string.carregando));
                progressDialog.show();

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference httpsReference = storage.getReferenceFromUrl(filteredModelList.get(pos).getPathAudioBD());

                Task<Uri> downloadUrlTask = httpsReference.getDownloadUrl();
                downloadUrlTask.addOnSuccessListener(uri -> {
                    try {
                        // Get a URL to the stored content
                        String urlString = uri.toString();

                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        mediaPlayer.setDataSource(urlString);
                        mediaPlayer.prepare();

                        mediaPlayer.setOnPreparedListener(mp -> {
                            mp.start();

                            progressDialog.dismiss();

                            // Texto personagem
                            String textoPersonagem = filteredModelList.get(pos).getTexto();
                            // A character name is appended only when it is not empty. For example,
                            // text "Oi" with character "Narrador" gives "Oi - Narrador", and with
                            // an empty character just "Oi".
                            if (!filteredModelList.get(pos).getPersonagem().equals("")) {
                                textoPersonagem += " - " + filteredModelList.get(pos).getPersonagem();
                            }

                            Toast toast = Toast.makeText(getContext(), textoPersonagem, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        });

                        // Releasing at the end leaves both fields null, so a later click never
                        // mistakes a finished clip for one still playing.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        });

                    } catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                            progressDialog.dismiss();

                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                        }
                    }
                }).addOnFailureListener(exception -> {
                    if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method play()");
                    }
                    progressDialog.dismiss();
                });

            } else {
                int resId = getResources().getIdentifier(filteredModelList.get(pos).getPathAudio(), "raw", getActivity().getPackageName());
                mPlayer = SoundPoolPlayer.create(getContext(), resId);

                // The same duration rule as in play: above 10000 the clip goes to MediaPlayer,
                // otherwise to the SoundPoolPlayer.
                if (mPlayer.getSoundDuration(resId) > 10000) {
                    mediaPlayer = MediaPlayer.create(getContext(), resId);
                    mediaPlayer.setOnPreparedListener(mp -> mp.start());

                    mediaPlayer.setOnCompletionListener(mp -> {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });

                } else {
                    mPlayer.setOnCompletionListener(mp -> {
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }
                    });

                    mPlayer.play();
                }

                // Texto personagem
                String textoPersonagem = filteredModelList.get(pos).getTexto();
                // Bundled clips show the toast right away. Remote clips show it from the prepared
                // listener.
                if (!filteredModelList.get(pos).getPersonagem().equals("")) {
                    textoPersonagem += " - " + filteredModelList.get(pos).getPersonagem();
                }

                Toast toast = Toast.makeText(getContext(), textoPersonagem, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }


            // One event name for every random play, with no clip name in it.
            MainActivity.mFirebaseAnalytics.logEvent("botaoRandomClicado", null);

        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method playRandom()");
            }

            mPlayer = null;
            mediaPlayer = null;

            if (viewPosicaoAnterior != null) {
                viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
            }

            viewPosicaoAnterior = null;
        }
    }

    /**
     * try-with-resources closes the stream even when write throws. The IOException is passed to
     * the caller.
     */
    private static void writeBytesToFile(String fileOutput, byte[] bytes) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(fileOutput)) {
            fos.write(bytes);
        }
    }

    /**
     * Shares the clip at position like the share button, but the intent has no target package, so
     * any app that accepts audio can receive it. It runs from the last option of the save-as menu
     * and counts toward the ad threshold without raising the click counters.
     */
    private void shareOutrosApps(final Integer position, final View v) {
        try {
            // The same bundled-versus-remote choice as the share button: non-zero numeroImagem
            // copies the raw resource, zero downloads from Storage.
            if (filteredModelList.get(position).getNumeroImagem() != 0) {

                File pasta = new File(v.getContext().getFilesDir(), "external_files");
                pasta.mkdir();

                int resId = getResources().getIdentifier(filteredModelList.get(position).getPathAudio(), "raw", v.getContext().getPackageName());
                InputStream ins = v.getResources().openRawResource(resId);

                File file = new File(pasta.getPath(), filteredModelList.get(position).getPathAudio() + ".mp3");
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while ((len = ins.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
                ins.close();
                out.close();

                Uri uri = FileProvider.getUriForFile(v.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);

                // Without setPackage, the system lets the user pick any app that handles
                // ACTION_SEND for audio/mp3.
                startActivity(
                        IntentBuilder.from(getActivity())
                                .setStream(uri)
                                .getIntent()
                                .setAction(Intent.ACTION_SEND)
                                .setDataAndType(uri, "audio/mp3")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                );

                MainActivity.mFirebaseAnalytics.logEvent("SharedOutrosApps_" + filteredModelList.get(position).getPathAudio(), null);
            } else {
                progressDialog.setMessage(getString(R.string.carregando));
                progressDialog.show();

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference httpsReference = storage.getReferenceFromUrl(filteredModelList.get(position).getPathAudioBD());

                // The same 1048576-byte cap as the share button. Larger remote clips fail into the
                // failure listener.
                long ONE_MEGABYTE = 1024 * 1024;
                httpsReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(bytes -> {
                    File pasta = new File(v.getContext().getFilesDir(), "external_files");
                    pasta.mkdir();

                    // Shares the fixed file name with the share button, so each remote share
                    // overwrites the last download.
                    File file = new File(pasta.getPath(), "teste.mp3");
                    try {
                        writeBytesToFile(file.getAbsolutePath(), bytes);
                    } catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                        }
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
                        // Stops here so no intent is sent for a file that was not written.
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(v.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);

                    progressDialog.dismiss();
                    startActivity(
                            IntentBuilder.from(getActivity())
                                    .setStream(uri)
                                    .getIntent()
                                    .setAction(Intent.ACTION_SEND)
                                    .setDataAndType(uri, "audio/mp3")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    );

                }).addOnFailureListener(exception -> {
                    if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method shareOutrosApps()");
                    }

                    progressDialog.dismiss();
                    Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
                });
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method shareOutrosApps()");
            }

            // Shown for synchronous failures such as a missing raw resource or a storage address
            // that does not parse.
            Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
        }

        // Checked even when sharing failed, although this path does not increment cliques.
        if (cliques > 10) {
            showInterstitialAd(); // StartApp Ad
            cliques = 0;
        }
    }

    /**
     * Offers four actions. Which is 0 for alarm, 1 for notification, 2 for ringtone and 3 for
     * share to any app. Each save logs an analytics event named after the clip.
     */
    private void dialogAdd(final String name, final Integer position, final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.action_save_as);
        String[] items = {
                getResources().getString(R.string.action_save_as_alarme),
                getResources().getString(R.string.action_save_as_notificacao),
                getResources().getString(R.string.action_save_as_toque),
                getResources().getString(R.string.action_share_toque),
        };
        // The item order in the array above must match these cases, because the index alone picks
        // the action.
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    salvarToque(RingtoneManager.TYPE_ALARM, name, position);

                    MainActivity.mFirebaseAnalytics.logEvent("DefinidoAlarme_" + name, null);
                    break;
                case 1:
                    salvarToque(RingtoneManager.TYPE_NOTIFICATION, name, position);

                    MainActivity.mFirebaseAnalytics.logEvent("DefinidoNotificacao_" + name, null);
                    break;
                case 2:
                    salvarToque(RingtoneManager.TYPE_RINGTONE, name, position);

                    MainActivity.mFirebaseAnalytics.logEvent("DefinidoToque_" + name, null);
                    break;
                case 3:
                    shareOutrosApps(position, v);
                    break;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves the clip at position as the default sound of the given RingtoneManager type. The
     * system write-settings permission is required first, then permission group 1. Without either,
     * this call only asks for it and returns, so the user has to choose the option again after
     * granting.
     */
    public void salvarToque(int type, String name, Integer position) {
        boolean permission = true;
        // Writing system settings needs separate user approval from API 23 on. Older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getContext())) {
                permission = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setMessage(R.string.action_permission_settings);
                // Opens the system page where the user can grant write-settings permission to this
                // package.
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                });
                builder.show();
            }
        }

        // Only when write-settings is granted does the storage permission check run.
        if (permission) {
            if (!Permissao.validaPermissoes(1, getActivity())) {
                Permissao.requestPermissions(1, getActivity());
            } else {
                try {
                    // Create an MP3 file to save the sample audio in
                    File tempFile = File.createTempFile("tempFile", "mp3");
                    // The MediaStore steps below wait until the file is complete: at once for a
                    // bundled audio, after getFile's download for a remote one.
                    Task<?> arquivoPronto = Tasks.forResult(null);
                    // A bundled clip replaces the temp file with a copy in external_files, and its
                    // completed task lets the steps below run without waiting. A remote clip
                    // downloads into the temp file, and the download task becomes the one to wait
                    // on.
                    if (filteredModelList.get(position).getNumeroImagem() != 0) {

                        File pasta = new File(this.getContext().getFilesDir(), "external_files");
                        pasta.mkdir();

                        int resId = getResources().getIdentifier(name, "raw", getContext().getPackageName());
                        InputStream ins = getResources().openRawResource(resId);

                        // The file is named after the clip, so saving the same clip again
                        // overwrites the earlier copy.
                        tempFile = new File(pasta.getPath(), name + ".mp3");
                        OutputStream out = new FileOutputStream(tempFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = ins.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                        ins.close();
                        out.close();
                    } else {
                        progressDialog.setMessage(getString(R.string.carregando));
                        progressDialog.show();

                        FirebaseStorage storage = FirebaseStorage.getInstance();
                        StorageReference httpsReference = storage.getReferenceFromUrl(filteredModelList.get(position).getPathAudioBD());

                        // addOnSuccessListener returns the same download task, so arquivoPronto
                        // completes only when the file is fully written. A failed download never
                        // reaches the MediaStore steps.
                        arquivoPronto = httpsReference.getFile(tempFile).addOnSuccessListener(taskSnapshot -> progressDialog.dismiss()).addOnFailureListener(exception -> {
                            if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                                FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method shareOutrosApps()");
                            }

                            progressDialog.dismiss();
                            Toast.makeText(getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
                        });
                    }
                    // An unchanging copy for the lambda, because tempFile is reassigned above and
                    // a lambda can only capture an effectively final variable.
                    File arquivo = tempFile;
                    // Runs only after the file is complete, on the main thread. Errors here are
                    // logged and nothing is shown to the user.
                    arquivoPronto.addOnSuccessListener(resultado -> {
                        try {
                            ContentResolver mCr = this.getContext().getContentResolver();
                            // Create a ContentValues object.
                            ContentValues values = new ContentValues();
                            // DATA points the MediaStore row at the file path, and the size is
                            // read from the finished file.
                            values.put(MediaStore.MediaColumns.DATA, arquivo.getAbsolutePath());

                            values.put(MediaStore.MediaColumns.TITLE, name);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.MediaColumns.SIZE, arquivo.length());
                            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

                            // Exactly one IS_ flag is set. Any type other than ringtone or
                            // notification is stored as an alarm.
                            if (RingtoneManager.TYPE_RINGTONE == type) {
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            } else {
                                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                            }

                            // The content URI is chosen from the file path, so internal and
                            // external storage map to their own audio tables.
                            Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(arquivo.getAbsolutePath());
                            // Removes any existing row for the same path first, so saving the same
                            // clip again does not leave duplicate rows.
                            mCr.delete(audioUri, MediaStore.MediaColumns.DATA + "=?", new String[]{arquivo.getAbsolutePath()});
                            // The URI of the new row is what becomes the default sound below.
                            Uri addedUri = mCr.insert(audioUri, values);

                            // Each type is set both through RingtoneManager and by writing the
                            // matching Settings.System key, and then its own success toast is
                            // shown.
                            if (RingtoneManager.TYPE_RINGTONE == type) {
                                RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), type, addedUri);
                                Settings.System.putString(mCr, Settings.System.RINGTONE, addedUri.toString());

                                Toast.makeText(getContext(), R.string.action_save_as_toque_sucess, Toast.LENGTH_SHORT).show();
                            } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
                                RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), type, addedUri);
                                Settings.System.putString(mCr, Settings.System.NOTIFICATION_SOUND, addedUri.toString());

                                Toast.makeText(getContext(), R.string.action_save_as_notificacao_sucess, Toast.LENGTH_SHORT).show();
                            } else {
                                RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), type, addedUri);
                                Settings.System.putString(mCr, Settings.System.ALARM_ALERT, addedUri.toString());

                                Toast.makeText(getContext(), R.string.action_save_as_alarme_sucess, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method salvarToque()");
                            }
                        }
                    });
                } catch (Exception e) {
                    if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                        progressDialog.dismiss();
                        FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method salvarToque()");
                    }
                }
            }
        }
    }

    /**
     * Offers a rating prompt that cannot be dismissed by tapping outside it. It appears only while
     * the AVALIOU preference in DALMETIX_APP is false.
     */
    private void dialogPesquisaSatisfacao() {
        SharedPreferences settings = getContext().getSharedPreferences("DALMETIX_APP", Context.MODE_PRIVATE);
        // A one-element array, so the button lambdas can change the flag.
        final boolean[] avaliou = {settings.getBoolean("AVALIOU", false)};

        if (!avaliou[0]) {
            final SharedPreferences.Editor prefsedt = settings.edit();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

            alertDialog.setTitle(R.string.action_avaliar);
            // setCancelable(false) means the dialog closes only through one of its three buttons.
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.pesq_texto);
            alertDialog.setIcon(R.mipmap.ic_som); // Adiciona um icone ao dialog

            // Only the rate button saves AVALIOU as true, which stops the prompt for good. apply
            // writes it in the background.
            alertDialog.setPositiveButton(R.string.pesq_avaliar, (dialog, which) -> {
                rateApp();

                avaliou[0] = true;
                prefsedt.putBoolean("AVALIOU", avaliou[0]);
                prefsedt.apply();

                MainActivity.mFirebaseAnalytics.logEvent("ClicouAvaliarApp", null);
            });

            // Declining saves nothing, so the prompt returns after the next 191 clicks.
            alertDialog.setNegativeButton(R.string.pesq_agora_nao, (dialog, which) -> {
                dialog.cancel();
                MainActivity.mFirebaseAnalytics.logEvent("FechouAvaliacaoDoApp", null);
            });

            // Opens the developer's store listing and saves nothing, so the prompt can return.
            alertDialog.setNeutralButton(R.string.action_outros_apps, (dialog, which) -> {
                outrosApps();
                MainActivity.mFirebaseAnalytics.logEvent("ClicouOutrosApps", null);
            });

            alertDialog.show();
        }
    }

    /**
     * Opens the developer page in the app store. If no activity can handle the flagged intent, it
     * tries once more with a plain ACTION_VIEW intent of the same address.
     */
    private void outrosApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Dev"));
        // NO_HISTORY keeps the store page out of this app's back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method outrosApps()");
            }

            // The second attempt is not guarded, so a second ActivityNotFoundException passes to
            // the caller.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Dev")));
        }
    }

    /**
     * A second rating prompt with a different message. Unlike dialogPesquisaSatisfacao, it appears
     * whatever AVALIOU holds, and it can be cancelled.
     */
    private void dialogChateado() {
        SharedPreferences settings = getContext().getSharedPreferences("DALMETIX_APP", Context.MODE_PRIVATE);
        final boolean[] avaliou = {settings.getBoolean("AVALIOU", false)};

        final SharedPreferences.Editor prefsedt = settings.edit();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle(R.string.action_avaliar);
        alertDialog.setMessage(R.string.pesq_texto2);
        alertDialog.setIcon(R.mipmap.ic_som); // Adiciona um icone ao dialog

        // Accepting rates the app, saves AVALIOU as true and shows a thank-you toast centred
        // horizontally.
        alertDialog.setPositiveButton(R.string.pesq_ah_ta_bom, (dialog, which) -> {
            rateApp();

            avaliou[0] = true;
            prefsedt.putBoolean("AVALIOU", avaliou[0]);
            prefsedt.apply();

            Toast toast = Toast.makeText(getContext(), R.string.pesq_mt_obrigado, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        });

        alertDialog.setNegativeButton(R.string.pesq_nao_to_afim, (dialog, which) -> {
            Toast toast = Toast.makeText(getContext(), R.string.pesq_chateado, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

            dialog.cancel();
        });

        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // ********************* StartApp ******************** //

    private void loadInterstitialAd() {
        // Starts loading one interstitial as soon as the view is built, so it is usually ready
        // when cliques first passes 10. Both load callbacks are empty.
        startAppAd = new StartAppAd(getContext());

        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // Nothing
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // Nothing
            }
        });
    }

    private void showInterstitialAd() {
        // Shows the ad only if a loaded one is ready. Otherwise a new ad starts loading and this
        // crossing of the threshold shows nothing.
        if (startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd();
        } else {
            // The replacement is what the next crossing of the threshold will check.
            startAppAd = new StartAppAd(getContext());
            startAppAd.loadAd();
        }
    }


    // ****************** AVALIAR APP ********************************** //
    private void rateApp() {
        // Opens this app's store details page with the same flags and the same single plain retry
        // as outrosApps.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method rateApp()");
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix")));
        }
    }

    /**
     * Copies the list stored under tabName in MainActivity.mapAudios into a new list, so filtering
     * and merging here never change the shared map. A missing key makes addAll throw
     * NullPointerException.
     */
    private void gerarListaAudios(String tabName) {
        audioList = new ArrayList<>();
        audioList.addAll(MainActivity.mapAudios.get(tabName));
    }

    /**
     * Reads the whole "audios" node once. It keeps each child whose "categorias" list holds a tag
     * equal to tabTitle, ignoring case, so tags are matched against the title, not the name given
     * to gerarListaAudios.
     */
    private void getAudiosListFromDatabase(String tabTitle) {
        // Collects remote entries whose categories match, before they are merged with the bundled
        // list.
        List<Audio> filterList = new ArrayList<>();
        // Each read dismisses the dialog shown for it; a reload may have replaced the field.
        ProgressDialog dialogCarregando = progressDialog;
        // Reads from the root of the default database.
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbReference = firebaseDatabase.getReference();

        // A one-time get of the whole node, not a live listener. The completion runs on the main
        // thread and builds the adapter.
        dbReference.child("audios").get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DataSnapshot dataSnapshot = task.getResult();

                        for (DataSnapshot audios : dataSnapshot.getChildren()) {
                            // Each child is read as an Audio, and missing fields come back as
                            // null.
                            if (audios.exists()) {
                                Audio audio = new Audio();

                                audio.setTexto((String) audios.child("frase").getValue());
                                audio.setPersonagem((String) audios.child("personagem").getValue());
                                audio.setAdultOnly((Boolean) audios.child("isAdultOnly").getValue());
                                audio.setNovo((Boolean) audios.child("isNovo").getValue());
                                // numeroImagem 0 marks the entry as remote, which sends play,
                                // share and save to Firebase Storage and the image preview to
                                // Glide.
                                audio.setNumeroImagem(0);
                                audio.setImagemBD((String) audios.child("imagem").getValue());
                                audio.setPathAudio((String) audios.child("pathAudio").getValue());
                                audio.setPathAudioBD((String) audios.child("audio").getValue());

                                // The categories child is read as a list of strings. An absent or
                                // empty list keeps the entry out of this tab.
                                ArrayList<String> tags = (ArrayList<String>) audios.child("categorias").getValue();
                                if (tags != null && !tags.isEmpty()) {
                                    for (String tag : tags) {
                                        // Compared with the tab title, ignoring case. An entry
                                        // listing the same tag twice is added twice, and the set
                                        // below removes such copies.
                                        if (tag.toLowerCase().equals(tabTitle.toLowerCase())) {
                                            filterList.add(audio);
                                        }
                                    }
                                }
                            }
                        }

                        // The merged list starts with the bundled clips, followed by matching
                        // remote ones.
                        filteredModelList = new ArrayList<>();
                        filteredModelList.addAll(audioList);

                        // Copies are removed only when remote entries exist. LinkedHashSet keeps
                        // the first of any entries equal under Audio's equals and hashCode, in
                        // their original order.
                        if (!filterList.isEmpty()) {
                            filteredModelList.addAll(filterList);
                            LinkedHashSet<Audio> mySet = new LinkedHashSet<>(filteredModelList);
                            filteredModelList.clear();
                            filteredModelList.addAll(mySet);
                        }

                        // audioList becomes the merged list, so search covers remote clips too. It
                        // is copied before the sort, so it keeps merge order.
                        audioList.clear();
                        audioList.addAll(filteredModelList);

                        // Sorting happens in place on the shown list, so positions from the
                        // adapter match the sorted order.
                        sortList(filteredModelList);
                        // A new adapter is built on every load, and this fragment receives its
                        // clicks.
                        adapter = new RVAdapter(filteredModelList);
                        adapter.setListener(this);
                        recyclerview.setAdapter(adapter);

                        // Dismisses the dialog captured when the read started, not whichever one
                        // the field now holds.
                        dialogCarregando.dismiss();
                    } else {
                        dialogCarregando.dismiss();
                        // On a failed read no adapter is set, so the grid stays empty and the
                        // search handlers do nothing.
                        Toast.makeText(getContext(), "Erro ao carregar os Áudios! Por favor tente novamente.", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Sorts in place by each clip's text.
     */
    private void sortList(List<Audio> list){
        // Accent-insensitive alphabetical order by text
        Collections.sort(list, (a, b) -> {
            // Lowercasing and then NFD splits accented letters into a base letter plus combining
            // marks.
            String t1 = Normalizer.normalize(a.getTexto().toLowerCase(), Normalizer.Form.NFD);
            // Removes every combining mark and the modifier circumflex, so "Água" compares as
            // "agua" and sorts next to words starting with "a".
            t1 = t1.replaceAll("[\u02c6\\p{M}]", "");
            String t2 = Normalizer.normalize(b.getTexto().toLowerCase(), Normalizer.Form.NFD);
            t2 = t2.replaceAll("[\u02c6\\p{M}]", "");
            // Plain String comparison of the stripped keys. Texts that differ only by accents or
            // case compare as equal, and Collections.sort keeps their existing order.
            return t1.compareTo(t2);
        });
    }
}
