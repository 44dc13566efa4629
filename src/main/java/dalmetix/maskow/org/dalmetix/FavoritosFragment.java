/*
 * Shows the user's saved favorite audios in a searchable grid and handles every button on a row:
 * play or stop, unfavorite, share, save as alarm, notification or ringtone, and show the row's
 * image in a dialog. onViewCreated loads the favorites into audioList. filteredModelList is the
 * list whose positions match the rows on screen, and each click handler reads its item by that
 * position. An item whose getNumeroImagem() is 0 is remote: its audio and image come from Firebase
 * Storage and Glide. Any other item is bundled as a raw resource, played through SoundPoolPlayer
 * or MediaPlayer. stopMusicPlayers, the two player fields and viewPosicaoAnterior together track
 * the row currently shown as playing, and two tap counters decide when an interstitial ad and a
 * rating survey appear.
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
import android.util.Log;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is both the SearchView's text listener and the adapter's item click listener, so
 * typing filters the grid and every row button ends up in onItemClick with the tapped view and its
 * adapter position.
 */
public class FavoritosFragment extends Fragment implements SearchView.OnQueryTextListener, ItemClickListener {
 
    /**
     * Set in onCreate through initFragment. setUserVisibleHint logs the tab-selected event with
     * it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built over filteredModelList in onViewCreated. setFilter switches the list it displays when
     * the search text changes or the search collapses.
     */
    private RVAdapter adapter;
    private RecyclerView recyclerview;
    /**
     * The complete favorites list as loaded from storage. Every search filters from it, and
     * collapsing the search shows it again.
     */
    private List<Audio> audioList;
    /**
     * The list whose indices match the rows currently displayed. onItemClick, play,
     * shareOutrosApps and salvarToque all look items up in it by position, so it must change
     * whenever the adapter's list does.
     */
    private List<Audio> filteredModelList;
    /**
     * Player used for short bundled audios. It is null whenever nothing from it is live, which is
     * what onItemClick and stopMusicPlayers test.
     */
    private SoundPoolPlayer mPlayer;
    /**
     * Player for long bundled audios and for streamed ones. onCreateView creates an idle one, so
     * the field is non-null before the first play.
     */
    private MediaPlayer mediaPlayer;
    private SharedPreference sharedPreference;
    private FloatingActionButton btnPlayRandom;
    private ProgressDialog progressDialog;
    /**
     * The play button of the row last played. Its icon is reset to play when playback is stopped
     * from elsewhere, and play's error path clears it.
     */
    private View viewPosicaoAnterior;
    /**
     * The interstitial ad instance. loadInterstitialAd and, when no ad is ready,
     * showInterstitialAd each replace it.
     */
    private StartAppAd startAppAd;
    /**
     * Counts play and share taps toward an ad. The check is "greater than 10", so the 11th counted
     * tap shows the ad, starts a new load and resets the count to 0.
     */
    private int cliques = 0;
    /**
     * Counts play and share taps toward the rating survey. Once it exceeds 190, at the 191st
     * counted tap, dialogPesquisaSatisfacao runs and the count resets.
     */
    private int cliquesPesqSatisf = 0;

    /**
     * initFragment runs in onCreate, once the fragment has a context, also when Android restores
     * the fragment through the empty constructor.
     */
    public static FavoritosFragment newInstance() {
        return new FavoritosFragment();
    }

    /**
     * FirebaseAnalytics needs a context, which the fragment has in onCreate but not in its
     * constructor.
     */
    private void initFragment() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    /**
     * Becoming visible detaches and reattaches the fragment. That rebuilds its view, so
     * onCreateView and onViewCreated run again and the favorites are re-read from storage.
     * Becoming hidden stops any audio.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refresh tab data:
            if (getFragmentManager() != null) {
                // commitAllowingStateLoss lets the refresh run even after the activity has saved
                // its state, accepting that the transaction may not survive a restore.
                getFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commitAllowingStateLoss();
                // Logged only when a fragment manager exists, because the event sits inside that
                // check.
                mFirebaseAnalytics.logEvent("abaSelecionadaFavoritos", null);
            }
        }else{//Se não está visivel para o usuário
            stopMusicPlayers();
        }
    }

    /**
     * Leaving the screen always silences both players and resets the highlighted row, just as
     * hiding the tab does.
     */
    public void onPause() {//if user leaves current view
        super.onPause();
        stopMusicPlayers();
    }

    /**
     * A playing player is stopped; idle and finished ones are released too. The last highlighted
     * button always gets its play icon back and is forgotten.
     */
    private void stopMusicPlayers(){
        if(mPlayer != null){
            if(mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer=null;
        }

        // The MediaPlayer is checked separately because both fields can be live at once: play
        // keeps the SoundPoolPlayer it created even when a long audio plays through the
        // MediaPlayer.
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }

        if(viewPosicaoAnterior != null){
            viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
        }

        // Clearing the remembered row sends the next play tap into onItemClick's first branch,
        // where no previous row exists.
        viewPosicaoAnterior = null;
    }

    /**
     * Android rebuilds fragments through this public no-argument constructor, so no state may
     * depend on arguments passed here. newInstance only calls it.
     */
    public FavoritosFragment() {
        //Construtor vázio
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragment();
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_one_fragment, container, false);
        // The layout is shared with other tabs. The random-play button it contains is hidden
        // because this tab does not use it.
        recyclerview = rootView.findViewById(R.id.recyclerview);
        btnPlayRandom = rootView.findViewById(R.id.btn_random);
        btnPlayRandom.setVisibility(View.GONE);
        // A default loading dialog. play and both share paths build their own ProgressDialog and
        // assign it to this same field before showing it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.carregando_audios));
        // Utils receives the resources before calculateNumberOfColumns(2) supplies the grid's span
        // count.
        Utils.setResources(getResources());
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), Utils.calculateNumberOfColumns(2));
        recyclerview.setLayoutManager(mLayoutManager);
        // The first ad starts loading here, so one can be ready by the 11th counted tap.
        loadInterstitialAd();
        // This idle player gives stopMusicPlayers something to release on the first pause or tab
        // switch.
        mediaPlayer = new MediaPlayer();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and no search item appears.
        setHasOptionsMenu(true);

        //Init audio list
        audioList = new ArrayList<>();
        sharedPreference = new SharedPreference();

        //Carrega os favoritos salvos
        try {
            // If loading throws, audioList stays the empty list created above, so the grid shows
            // no rows instead of failing later on a null list.
            audioList = sharedPreference.loadFavorites(getActivity());
        }catch (Exception e){
            e.printStackTrace();
        }

        // filteredModelList is the same list object as audioList. Until the first search
        // replaces it, adding or removing favorites here also changes audioList.
        filteredModelList = audioList;

        //Init adapter
        adapter = new RVAdapter(filteredModelList);
        //Set on click listener
        adapter.setListener(this);
        // The adapter calls onItemClick through this listener, which is how every row button
        // reaches the fragment.
        recyclerview.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_layout, menu);//Menu Resource, Menu
        final MenuItem item = menu.findItem(R.id.action_search);
        // The search item's action view is cast to the androidx SearchView imported here, so the
        // menu resource must declare that class.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);//Item, Search
        searchView.setQueryHint(getResources().getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);
        // Both callbacks return true so the item really expands and collapses. On collapse the
        // adapter is handed the full audioList again.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //Volta ao estado original (mostra todos od elementos novamente)
                adapter.setFilter(audioList);
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling. Filtering has
        // already happened on each keystroke in onQueryTextChange.
        return false;
    }//() triggered when user taps the search enter key/comando que é acionado quando o usuário pressiona a tecla de entrada de pesquisa

    @Override
    public boolean onQueryTextChange(String newText) {//called every time user enters text/ chamado a cada vez que o usuário entra no texto
        // Each keystroke replaces filteredModelList with a fresh list, so adapter positions keep
        // matching it. From then on it is a separate object from audioList, which the unfavorite
        // branch relies on.
        filteredModelList = filter(audioList, newText);
        adapter.setFilter(filteredModelList);
        return true;
    }

    /**
     * Keeps the items whose getPersonagem() contains the query, comparing lowercased copies of
     * both. For example, "AB" becomes "ab" and matches "Cab". An empty query matches every item
     * and returns a new list with all of them. Every item needs a non-null personagem, or
     * toLowerCase throws.
     */
    private List<Audio> filter(List<Audio> models, String query) {
        query = query.toLowerCase();
        final List<Audio> filteredModelList = new ArrayList<>();
        for (Audio model : models) {
            final String text = model.getPersonagem().toLowerCase();
            if (text.contains(query)) {//if user search text is found. returns that character.
                filteredModelList.add(model);//just puts it into array.
            }
        }
        return filteredModelList;
    }

    /**
     * Dispatches on the id of the tapped button. pos is the adapter position, used as an index
     * into filteredModelList. Only play and share taps raise the counters, but the survey check at
     * the end runs after every case.
     */
    @Override
    public void onItemClick(View v, int pos) {
        int id = v.getId();
        switch(id){
            case R.id.btn_play:{
                cliques++;//conta quantos cliques até chamar o anúncio
                cliquesPesqSatisf++;
                // No earlier row, or the same row tapped again, toggles playback. If either player
                // is playing, it is stopped, released and nulled, and the icon goes back to play.
                // Otherwise play starts this row. For example, a second tap on a playing row stops
                // it, and a third tap plays it again.
                if (viewPosicaoAnterior == null || viewPosicaoAnterior == v) {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        v.setBackgroundResource(R.drawable.play);
                    }else if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        v.setBackgroundResource(R.drawable.play);
                    }else{
                        play(v, pos);
                    }
                    // The row stays remembered even after a stop, so the next tap on it takes this
                    // toggle branch again.
                    viewPosicaoAnterior = v;
                } else if (viewPosicaoAnterior != v) {
                    if(mPlayer != null && mPlayer.isPlaying()) {//verifica se mPlayer está tocando
                        mPlayer.stop();//se estiver tocando, para o áudio
                        mPlayer.release();//libera o player de áudio
                        mPlayer = null;//Atribui null para o mPlayer
                        viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                        play(v, pos);
                    }else if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
                        play(v, pos);
                    }else{
                        play(v, pos);
                    }
                    viewPosicaoAnterior = v;
                }

                // Shows the ad if one is ready, then begins loading the next one, so a new ad is
                // prepared for the next run of 11 taps.
                if (cliques > 10) {
                    showInterstitialAd();
                    loadInterstitialAd();
                    cliques = 0;
                }
            }break;
            case R.id.btn_favorite:{
                // The button's tag holds its state as the text "active" or "deactive", compared
                // ignoring case. A button without a tag would throw here.
                if (v.getTag().toString().equalsIgnoreCase("deactive")) {
                    // The item is saved to storage before the list changes, so a failure later in
                    // this branch still leaves the favorite stored.
                    sharedPreference.addFavorite(v.getContext(), filteredModelList.get(pos));//userList or current list
                    v.setTag("active");
                    v.setBackgroundResource(R.drawable.favorite);
                    filteredModelList.add(filteredModelList.get(pos));//adds the item to the end of the list
                    recyclerview.getAdapter().notifyItemInserted(pos);//recycler view gets updated without restarting the app
                    recyclerview.getAdapter().notifyItemRangeChanged(pos, filteredModelList.size());
                } else {//If favorite button is clicked to remove favorite
                    sharedPreference.removeFavorite(v.getContext(), filteredModelList.get(pos));//verifica o objeto que foi clicado na lista
                    v.setTag("deactive");
                    v.setBackgroundResource(R.drawable.unfavorite);
                    // During a search the shown list is a copy: the whole list loses the item too.
                    if (filteredModelList != audioList) {
                        audioList.remove(filteredModelList.get(pos));
                    }
                    // remove(Object) drops the first element equal to the item, so two equal
                    // entries in the list would lose only one.
                    filteredModelList.remove(filteredModelList.get(pos));
                    recyclerview.getAdapter().notifyItemRemoved(pos);//recycler view gets updated without restarting the app
                    recyclerview.getAdapter().notifyItemRangeChanged(pos, filteredModelList.size());
                }
            }break;
            case R.id.btn_share:{
                // Without permission 1 the request is made and nothing is shared. The user has to
                // tap share again once it is granted.
                if (!Permissao.validaPermissoes(1, getActivity())) {
                    Permissao.requestPermissions(1, getActivity());
                } else {
                    cliques++;
                    cliquesPesqSatisf++;
                    try {
                        // A non-zero image number marks a bundled audio. Its raw resource is
                        // copied into files/external_files as <pathAudio>.mp3, because other apps
                        // can only receive it through a FileProvider URI.
                        if (filteredModelList.get(pos).getNumeroImagem() != 0) {
                            File path = new File(v.getContext().getFilesDir(), "external_files");
                            if (!path.isDirectory()) {
                                // mkdir creates just this one level. Its parent, the app's files
                                // directory, already exists.
                                path.mkdir(); //Create if necessary
                            }
                            //Get symbolic ID for the input file
                            int resourceId = getResources().getIdentifier(filteredModelList.get(pos).getPathAudio(),
                                    "raw", v.getContext().getPackageName());
                            InputStream in = v.getResources().openRawResource(resourceId);
                            File file = new File(path.getPath(), filteredModelList.get(pos).getPathAudio() + ".mp3");
                            OutputStream out = new FileOutputStream(file);
                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            // Copies the resource in chunks of up to 1024 bytes until read returns
                            // -1. For example, 2500 bytes are written as 1024, 1024 and 452.
                            while ((len = in.read(buf, 0, buf.length)) != -1) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.close();

                            // The authority string has to match the provider declared in the
                            // manifest, or getUriForFile throws and the catch below shows the
                            // toast.
                            Uri uri = FileProvider.getUriForFile(v.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);
                            // create and fire an ACTION_SEND intent
                            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                    .setStream(uri)
                                    .getIntent()
                                    .setAction(Intent.ACTION_SEND)
                                    .setDataAndType(uri, "audio/mp3")
                                    .setPackage("com.whatsapp")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(shareIntent);
                            //Firebase Analytics Event
                            MainActivity.mFirebaseAnalytics.logEvent("Compartilhado_" + filteredModelList.get(pos).getPathAudio(), null);
                        }else{
                            // A remote audio is not copied. The share waits for Firebase Storage
                            // to resolve the item's download URL and then sends that URL. The
                            // loading dialog covers the wait and is dismissed on both success and
                            // failure.
                            progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage(getString(R.string.carregando));
                            progressDialog.show();
                            StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(filteredModelList.get(pos).getPathAudioBD());
                            storageReference.getDownloadUrl().addOnSuccessListener(uri -> {
                                progressDialog.dismiss();
                                try {
                                    // create and fire an ACTION_SEND intent
                                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                            .setStream(uri)
                                            .getIntent()
                                            .setAction(Intent.ACTION_SEND)
                                            .setDataAndType(uri, "audio/mp3")
                                            .setPackage("com.whatsapp")
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(shareIntent);
                                    //Firebase Analytics Event
                                    MainActivity.mFirebaseAnalytics.logEvent("Compartilhado_" + filteredModelList.get(pos).getPathAudio(), null);
                                } catch (Exception e) {
                                    if (e.getMessage() != null && !e.getMessage().isEmpty())
                                        FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                                }
                            }).addOnFailureListener(exception -> {
                                // Handle any errors
                                if (exception.getMessage() != null && !exception.getMessage().isEmpty())
                                    FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method play()");
                                progressDialog.dismiss();
                            });
                        }


                    } catch (Exception e) {
                        // Any failure in the bundled path, including a missing resource, a failed
                        // copy or no activity for the target package, is logged to Crashlytics and
                        // shown as a toast.
                        if (e.getMessage() != null && !e.getMessage().isEmpty())
                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on click btn_share");
                        Toast.makeText(v.getContext(), R.string.whats_nao_instalado, Toast.LENGTH_LONG).show();
                    }

                    // The ad check sits inside the granted branch, so a permission request alone
                    // never shows an ad.
                    if (cliques > 10) {
                        showInterstitialAd();
                        loadInterstitialAd();
                        cliques = 0;
                    }
                }
            }break;
            case R.id.btn_add:{
                // The item's pathAudio is passed on as the name: salvarToque uses it both as the
                // raw resource name and as the saved file's name.
                dialogAdd(filteredModelList.get(pos).getPathAudio(), pos, v);
            }break;
            case R.id.imageView:{
                Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.image_view_dialog);
                TextView textView = dialog.findViewById(R.id.tv);
                textView.setText(filteredModelList.get(pos).getPersonagem());
                ImageView img = dialog.findViewById(R.id.imgv);
                // getNumeroImagem() does double duty. 0 means the image is loaded from the remote
                // getImagemBD() address with a cross-fade, and any other value is used directly as
                // a drawable resource id.
                if(filteredModelList.get(pos).getNumeroImagem() == 0) {
                    Glide.with(getContext())
                            .load(filteredModelList.get(pos).getImagemBD())
                            .transition(DrawableTransitionOptions.withCrossFade())//efeito de sumir a imagem antiga e mostrar a nova imagem
                            .into(img);
                }
                else
                    img.setImageResource(filteredModelList.get(pos).getNumeroImagem());
                dialog.show();
            }break;
        }
        // This check runs after every tap, but only play and share taps raise the counter. After
        // the survey the count restarts at 0.
        if (cliquesPesqSatisf > 190) {
            dialogPesquisaSatisfacao();
            cliquesPesqSatisf = 0;
        }
    }

    /**
     * Starts the audio at pos and switches v's icon to stop. A remote item is streamed through a
     * new MediaPlayer once its download URL resolves. A bundled item plays through
     * SoundPoolPlayer, or through MediaPlayer when getSoundDuration reports more than 10000.
     */
    private void play(View v, int pos){
        // The players of an earlier audio, idle or finished, are released before new ones replace
        // them.
        stopMusicPlayers();
        try {
            // Audios without a local image are streamed from Firebase Storage
            if(filteredModelList.get(pos).getNumeroImagem() == 0){
                // The loading dialog stays up while the download URL is resolved and is dismissed
                // in the prepared callback or the failure listener.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.carregando));
                progressDialog.show();
                StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(filteredModelList.get(pos).getPathAudioBD());
                storageReference.getDownloadUrl().addOnSuccessListener(uri -> {
                    try {
                        String urlString = uri.toString();
                        // Assigning the new player to the field lets onItemClick and
                        // stopMusicPlayers find and stop it.
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(urlString);
                        mediaPlayer.prepare();
                        mediaPlayer.setOnPreparedListener(mp -> {
                            mp.start();
                            v.setBackgroundResource(R.drawable.stop);
                            progressDialog.dismiss();
                        });
                        // On completion only the icon changes. The player stays in the field until
                        // the next stopMusicPlayers releases it.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            v.setBackgroundResource(R.drawable.play);
                        });
                    }catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty())
                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                    }
                }).addOnFailureListener(exception -> {
                    // Handle any errors
                    if (exception.getMessage() != null && !exception.getMessage().isEmpty())
                        FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method play()");
                    progressDialog.dismiss();
                    v.setBackgroundResource(R.drawable.play);
                });
            }else{
                // The raw resource is looked up by the item's pathAudio name. An unknown name
                // gives id 0, and any exception from that point is handled by the catch at the
                // end.
                int resourceId = getResources().getIdentifier(filteredModelList.get(pos).getPathAudio(), "raw", getActivity().getPackageName());
                // A SoundPoolPlayer is created for every bundled audio so its duration can be
                // read. For a long sound this object stays in mPlayer next to the MediaPlayer, and
                // stopMusicPlayers releases both.
                mPlayer = SoundPoolPlayer.create(getContext(), resourceId);

                // Example: a reported duration of 15000 goes to MediaPlayer, and 8000 stays on
                // SoundPoolPlayer.
                if (mPlayer.getSoundDuration(resourceId) > 10000) {
                    mediaPlayer = MediaPlayer.create(getContext(), resourceId);
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mp.start();
                        v.setBackgroundResource(R.drawable.stop);
                    });
                    mediaPlayer.setOnCompletionListener(mp -> {
                        v.setBackgroundResource(R.drawable.play);
                    });
                } else {
                    // When a short sound finishes, the listener resets the icon and releases and
                    // nulls mPlayer itself, so onItemClick later finds nothing playing.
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

            // The stop icon is set at once on every path, including a remote one still loading.
            // The completion and failure listeners switch it back.
            v.setBackgroundResource(R.drawable.stop);
            // One analytics event per audio, named with the "Clicado_" prefix and the item's
            // pathAudio.
            MainActivity.mFirebaseAnalytics.logEvent("Clicado_" + filteredModelList.get(pos).getPathAudio(), null);
        }
        catch (Exception e){
            if (e.getMessage() != null && !e.getMessage().isEmpty())
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
            mPlayer = null;
            mediaPlayer = null;
            if(viewPosicaoAnterior != null){
                viewPosicaoAnterior.setBackgroundResource(R.drawable.play);
            }
            viewPosicaoAnterior = null;
        }
    }

    /**
     * Same copy-and-share flow as btn_share, but with no target package, so any
     * app that accepts audio can receive it. Failures show share_audio_error. cliques is checked
     * here but not raised.
     */
    private void shareOutrosApps(Integer position, View view) {
        try {
            // Same rule as in onItemClick: a non-zero image number means a bundled raw resource
            // that must first be copied to a file.
            if(filteredModelList.get(position).getNumeroImagem() != 0){
                File path = new File(view.getContext().getFilesDir(), "external_files");
                if (!path.isDirectory()) {
                    path.mkdir(); //Create if necessary
                }
                //Get symbolic ID for the input file
                int resourceId = getResources().getIdentifier(filteredModelList.get(position).getPathAudio(), "raw", view.getContext().getPackageName());
                InputStream in = view.getResources().openRawResource(resourceId);
                File file = new File(path.getPath(), filteredModelList.get(position).getPathAudio() + ".mp3");
                OutputStream out = new FileOutputStream(file);
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // Uses the same provider authority as the btn_share path, so both write into and
                // share from the same external_files directory.
                Uri uri = FileProvider.getUriForFile(view.getContext(), "dalmetix.maskow.org.dalmetix.provider", file);
                // create and fire an ACTION_SEND intent
                Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                        .setStream(uri)
                        .getIntent()
                        .setAction(Intent.ACTION_SEND)
                        .setDataAndType(uri, "audio/mp3")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
                //Firebase Analytics Event
                MainActivity.mFirebaseAnalytics.logEvent("SharedOutrosApps_" + filteredModelList.get(position).getPathAudio(), null);
            }else{
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.carregando));
                progressDialog.show();
                StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(filteredModelList.get(position).getPathAudioBD());
                storageReference.getDownloadUrl().addOnSuccessListener(uri -> {
                    progressDialog.dismiss();
                    try {
                        // create and fire an ACTION_SEND intent
                        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                                .setStream(uri)
                                .getIntent()
                                .setAction(Intent.ACTION_SEND)
                                .setDataAndType(uri, "audio/mp3")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                        //Firebase Analytics Event
                        MainActivity.mFirebaseAnalytics.logEvent("Compartilhado_" + filteredModelList.get(position).getPathAudio(), null);
                    } catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty())
                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method play()");
                    }
                }).addOnFailureListener(exception -> {
                    // Handle any errors
                    if (exception.getMessage() != null && !exception.getMessage().isEmpty())
                        FirebaseCrashlytics.getInstance().log("Exception: " + exception.getMessage() + ", occurred on method play()");
                    progressDialog.dismiss();
                });
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty())
                FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method shareOutrosApps()");
            // Failures here show the general share error toast rather than the one btn_share uses.
            Toast.makeText(view.getContext(), R.string.share_audio_error, Toast.LENGTH_LONG).show();
        }

        if (cliques > 10) {
            showInterstitialAd();
            loadInterstitialAd();
            cliques = 0;
        }
    }

    /**
     * Offers the four save and share actions for one row. name is the item's pathAudio, and
     * position and view are passed unchanged to the chosen handler.
     */
    private void dialogAdd(String name, Integer position, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.action_save_as);
        String[] items = {getResources().getString(R.string.action_save_as_alarme),
                getResources().getString(R.string.action_save_as_notificacao),
                getResources().getString(R.string.action_save_as_toque),
                getResources().getString(R.string.action_share_toque)};
        // The indices follow the items array: 0 alarm, 1 notification, 2 ringtone, 3 share to
        // other apps. Reordering items means reordering these cases.
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    salvarToque(RingtoneManager.TYPE_ALARM, name, position);
                    break;
                case 1:
                    salvarToque(RingtoneManager.TYPE_NOTIFICATION, name, position);
                    break;
                case 2:
                    salvarToque(RingtoneManager.TYPE_RINGTONE, name, position);
                    break;
                case 3:
                    shareOutrosApps(position, view);
                    break;
            }
        });

        // The dialog closes as soon as an item is chosen. The chosen action runs inside the items
        // callback.
        builder.create().show();
    }

    /**
     * Makes the chosen audio the default alarm, notification or ringtone, depending on type. From
     * Android M on, writing system settings needs the separate WRITE_SETTINGS grant checked by
     * Settings.System.canWrite. Without it the user is sent to that settings screen and nothing is
     * saved, so the action must be chosen again afterwards. The runtime permission 1 is checked
     * next in the same way.
     */
    public void salvarToque(int type, String nome, Integer position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.action_permission_settings);
                // The intent opens this app's own entry in the write-settings screen, identified
                // by the "package:" URI.
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                });
                builder.show();
            } else{
                if (!Permissao.validaPermissoes(1, getActivity())) {
                    Permissao.requestPermissions(1, getActivity());
                }
                else {
                    // file stays null if the copy fails before it is assigned. arquivoPronto then
                    // remains the already-completed task created below.
                    File file = null;
                    // The MediaStore steps below wait until file is complete: at once for a bundled
                    // audio, after getFile's download for a remote one.
                    Task<?> arquivoPronto = Tasks.forResult(null);
                    try {
                        File path = new File(getContext().getFilesDir(), "external_files");
                        if (!path.isDirectory()) {
                            path.mkdir(); //Create if necessary
                        }
                        // A remote audio has no raw resource: getFile downloads it into file.
                        if (filteredModelList.get(position).getNumeroImagem() == 0) {
                            file = new File(path.getPath(), nome + ".mp3");
                            arquivoPronto = FirebaseStorage.getInstance().getReferenceFromUrl(filteredModelList.get(position).getPathAudioBD()).getFile(file);
                        } else {
                            //Get symbolic ID for the input file
                            int resourceId = getResources().getIdentifier(nome, "raw", getContext().getPackageName());
                            InputStream in = getResources().openRawResource(resourceId);
                            file = new File(path.getPath(), nome + ".mp3");
                            OutputStream out = new FileOutputStream(file);
                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf, 0, buf.length)) != -1) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.close();
                        }
                    } catch (Exception e) {
                        if (e.getMessage() != null && !e.getMessage().isEmpty())
                            FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method salvarToque()");
                    }

                    // file is reassigned above, so the lambda needs this effectively final copy.
                    File arquivo = file;
                    // The listener runs on the main thread after the task completes. For a bundled
                    // audio the task is already complete, and for a remote one it completes when
                    // getFile finishes writing file.
                    arquivoPronto.addOnSuccessListener(resultado -> {
                        ContentResolver mCr = this.getContext().getContentResolver();
                        ContentValues values = new ContentValues();
                        // DATA records the file's absolute path, and SIZE is read from the file
                        // only now, after the download or copy has finished.
                        values.put(MediaStore.MediaColumns.DATA, arquivo.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, nome);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.MediaColumns.SIZE, arquivo.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                        //Set correct boolean according to option selected by user
                        if (RingtoneManager.TYPE_RINGTONE == type) {//toque normal
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        } else if (RingtoneManager.TYPE_NOTIFICATION == type) {//notificação
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        } else {//alarme
                            values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        }
                        // getContentUriForPath picks the audio table from the file's path, and the
                        // delete and insert below both use it.
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(arquivo.getAbsolutePath());
                        //Delete old file entry from MediaStore database
                        mCr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{arquivo.getAbsolutePath()});
                        //Insert file in MediaStore database
                        Uri newUri = mCr.insert(uri, values);
                        try {
                            //Define the chosen type for file from MediaStore
                            RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), type, newUri);
                            if (RingtoneManager.TYPE_RINGTONE == type) {
                                Settings.System.putString(mCr, Settings.System.RINGTONE, newUri.toString());
                                Toast.makeText(this.getContext(), R.string.action_save_as_toque_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new ringtone
                            } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
                                Settings.System.putString(mCr, Settings.System.NOTIFICATION_SOUND, newUri.toString());
                                Toast.makeText(this.getContext(), R.string.action_save_as_notificacao_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new notification sound
                            } else {
                                Settings.System.putString(mCr, Settings.System.ALARM_ALERT, newUri.toString());
                                Toast.makeText(this.getContext(), R.string.action_save_as_alarme_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new alarm sound
                            }
                        } catch (Throwable t) {
                            Log.e("error", "catch exception: " + t.getMessage());
                        }
                    });
                }
            }
        } else {
            // Before Android M there is no Settings.System.canWrite, so only permission 1 is
            // checked. Everything after that repeats the M-and-later flow above.
            if (!Permissao.validaPermissoes(1, getActivity())) {
                Permissao.requestPermissions(1, getActivity());
            }
            else {
                File file = null;
                Task<?> arquivoPronto = Tasks.forResult(null);
                try {
                    File path = new File(getContext().getFilesDir(), "external_files");
                    if (!path.isDirectory()) {
                        path.mkdir(); //Create if necessary
                    }
                    // A remote audio has no raw resource: getFile downloads it into file.
                    if (filteredModelList.get(position).getNumeroImagem() == 0) {
                        file = new File(path.getPath(), nome + ".mp3");
                        // getFile downloads the remote audio straight into file. The MediaStore
                        // listener below only runs once that download succeeds.
                        arquivoPronto = FirebaseStorage.getInstance().getReferenceFromUrl(filteredModelList.get(position).getPathAudioBD()).getFile(file);
                    } else {
                        //Get symbolic ID for the input file
                        int resourceId = getResources().getIdentifier(nome, "raw", getContext().getPackageName());
                        InputStream in = getResources().openRawResource(resourceId);
                        file = new File(path.getPath(), nome + ".mp3");
                        OutputStream out = new FileOutputStream(file);
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null && !e.getMessage().isEmpty())
                        FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method salvarToque()");
                }

                File arquivo = file;
                arquivoPronto.addOnSuccessListener(resultado -> {
                    ContentResolver mCr = this.getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, arquivo.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, nome);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.MediaColumns.SIZE, arquivo.length());
                    values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                    //Set correct boolean according to option selected by user
                    if (RingtoneManager.TYPE_RINGTONE == type) {//toque normal
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    } else if (RingtoneManager.TYPE_NOTIFICATION == type) {//notificação
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    } else {//alarme
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    }
                    // Same table choice, delete-then-insert and default-setting sequence as in the
                    // Android M branch.
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(arquivo.getAbsolutePath());
                    //Delete old file entry from MediaStore database
                    mCr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{arquivo.getAbsolutePath()});
                    //Insert file in MediaStore database
                    Uri newUri = mCr.insert(uri, values);
                    try {
                        //Define the chosen type for file from MediaStore
                        RingtoneManager.setActualDefaultRingtoneUri(this.getContext(), type, newUri);
                        if (RingtoneManager.TYPE_RINGTONE == type) {
                            Settings.System.putString(mCr, Settings.System.RINGTONE, newUri.toString());
                            Toast.makeText(this.getContext(), R.string.action_save_as_toque_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new ringtone
                        } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
                            Settings.System.putString(mCr, Settings.System.NOTIFICATION_SOUND, newUri.toString());
                            Toast.makeText(this.getContext(), R.string.action_save_as_notificacao_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new notification sound
                        } else {
                            Settings.System.putString(mCr, Settings.System.ALARM_ALERT, newUri.toString());
                            Toast.makeText(this.getContext(), R.string.action_save_as_alarme_sucess, Toast.LENGTH_SHORT).show();//Tell user the selected file is now the new alarm sound
                        }
                    } catch (Throwable t) {
                        Log.e("error", "catch exception: " + t.getMessage());
                    }
                });
            }
        }
    }

    /**
     * The survey appears only while AVALIOU is false in the "DALMETIX_APP" preferences. Only the
     * rate button sets it. "Not now" leaves it false, so the dialog returns after the next 191
     * counts.
     */
    private void dialogPesquisaSatisfacao() {
        final SharedPreferences prefs = getContext().getSharedPreferences("DALMETIX_APP", Context.MODE_PRIVATE);
        // A one-element array lets the button lambda change the value, which a plain local boolean
        // could not.
        final boolean[] avaliou = {prefs.getBoolean("AVALIOU", false)};

        if (!avaliou[0]) {
            final SharedPreferences.Editor editor = prefs.edit();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.action_avaliar);
			// The dialog cannot be dismissed by back or outside touch, so one of its three buttons
			// must be pressed.
			builder.setCancelable(false);
            builder.setMessage(R.string.pesq_texto);
            builder.setIcon(R.mipmap.ic_som);
            // Opens the store page first and then stores AVALIOU true with apply, so this dialog
            // never opens again on this install.
            builder.setPositiveButton(R.string.pesq_avaliar, (dialog, which) -> {
                rateApp();//Click botão Avaliar
                avaliou[0] = true;
                editor.putBoolean("AVALIOU", avaliou[0]);
                editor.apply();
            });
            builder.setNegativeButton(R.string.pesq_agora_nao, (dialog, which) -> {
                //Click botão Agora Não
                dialog.cancel();
            });
            // Opening the developer's store page leaves AVALIOU unchanged, so the survey comes
            // back after the next 191 counted taps.
            builder.setNeutralButton(R.string.action_outros_apps, (dialogInterface, i) -> {//Click botão Apps do Desenvolvedor
                outrosApps();
            });
            builder.show();
        }
    }

    /**
     * Opens the developer's store page as a separate document without keeping it in history. If no
     * activity accepts the flagged intent, it retries once with a plain VIEW intent. A second
     * failure is not caught.
     */
    private void outrosApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("error", "catch exception: " + e.getMessage());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        }
    }

    private void dialogChateado(){
        final SharedPreferences prefs = getContext().getSharedPreferences("DALMETIX_APP", Context.MODE_PRIVATE);
        final boolean[] avaliou = {prefs.getBoolean("AVALIOU", false)};

        final SharedPreferences.Editor editor = prefs.edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.action_avaliar);
        builder.setMessage(R.string.pesq_texto2);
        builder.setIcon(R.mipmap.ic_som);
        builder.setPositiveButton(R.string.pesq_ah_ta_bom,  (dialog, which) -> {
            rateApp();//Click botão Avaliar
            avaliou[0] = true;
            editor.putBoolean("AVALIOU", avaliou[0]);
            editor.apply();

            Toast toast = Toast.makeText(getContext(), R.string.pesq_mt_obrigado, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        });
        builder.setNegativeButton(R.string.pesq_nao_to_afim, (dialog, which) -> {
            //Click botão Agora Não
            Toast toast = Toast.makeText(getContext(), R.string.pesq_chateado, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Opens this app's store page using the same flags and the same single plain-intent retry as
     * outrosApps.
     */
    private void rateApp(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e("error", "catch exception: " + e.getMessage());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix")));
        }
    }

    /**
     * Each call replaces startAppAd with a new instance. The listener ignores the result, and
     * showInterstitialAd checks isReady() instead.
     */
    private void loadInterstitialAd() {
        // The new instance is bound to the current context and begins loading at once, so a later
        // isReady() check sees the result.
        startAppAd = new StartAppAd(getContext());
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
            }
        });
    }

    /**
     * With no ready ad, nothing is shown and a new load starts instead. Callers then call
     * loadInterstitialAd as well, which replaces that instance again.
     */
    private void showInterstitialAd() {
        if (startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd();
        } else {
            startAppAd = new StartAppAd(getContext());
            startAppAd.loadAd();
        }
    }
}
