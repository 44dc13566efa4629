/*
 * Main screen of a sound-board app. On creation it builds a static map from category keys to Audio
 * lists, fills it from a JSON asset, then sets up a swipeable pager with nine pages and custom tab
 * headers. GenericFragment pages receive the same keys used in the map, so the map keys, the page
 * order in setupViewPager and the tab indices in createTabIcons must stay aligned. The toolbar
 * menu routes to the rating, sharing, about, email, other-apps, privacy and exit actions, logging
 * an analytics event for each. The back key and denied permissions both lead to dialogs.
 */
package dalmetix.maskow.org.dalmetix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.startapp.sdk.adsbase.StartAppAd;

import de.cketti.mailto.EmailIntentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Public and static so other classes can read the lists. Each onCreate replaces it with a
     * fresh map, so a reference taken from an earlier instance no longer sees updates.
     */
    public static Map<String, ArrayList<Audio>> mapAudios;
    /**
     * Static so other screens can log events; it stays null until the first onCreate assigns it.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mapAudios = new HashMap<>();

        // Every key must exist before gerarListaAudios runs, because that method only appends to
        // lists it fetches by key and never creates one. A category missing here gets no entries.
        mapAudios.put("todos", new ArrayList<>());
        mapAudios.put("novosAudios", new ArrayList<>());
        mapAudios.put("apresentadores", new ArrayList<>());
        mapAudios.put("desenhos", new ArrayList<>());
        mapAudios.put("efeitos", new ArrayList<>());
        mapAudios.put("filmesSeries", new ArrayList<>());
        mapAudios.put("musicas", new ArrayList<>());
        mapAudios.put("outros", new ArrayList<>());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // In the shown Permissao code this call only checks which permissions are missing and
        // records them. It starts no permission request.
        Permissao.validaPermissoes(1, this);

        StartAppAd.disableSplash();

        Utils.setResources(getResources());

        // Fills the lists before the pager and its pages are built.
        gerarListaAudios();

        // Find the view pager that will allow the user to swipe between fragments
        ViewPager viewPager = findViewById(R.id.viewpager);

        // Create an adapter that knows which fragment should be shown on each page
        setupViewPager(viewPager);

        // Give the TabLayout the ViewPager
        tabLayout = findViewById(R.id.tabs);
        // Scrollable mode lets each of the nine tabs keep its natural width instead of being
        // squeezed to fit the screen.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);
        // Must come after setupWithViewPager, which creates one tab per adapter page. Before that,
        // getTabAt would return null.
        createTabIcons();

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        getSharedPreferences("DALMETIX_APP", Context.MODE_PRIVATE);

        // Substitui a política de VM por uma sem restrições
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Bundle bundle = getIntent().getExtras();
        // Only the presence of a non-null "link" extra matters, not its value. A launch without
        // extras shows no dialog.
        if( ( bundle != null) && (bundle.getString("link") != null) ){
            showDialogLinkAppImagens();
        }
    }

    /**
     * Parses the JSON array of sound entries and adds each Audio to every category list it names.
     * Each entry needs frase, pathAudio, imagem, personagem, isNovo and isAdultOnly. A missing one
     * throws JSONException to the outer catch, which ends the loop: entries parsed before it stay
     * loaded and later ones are skipped. Failures are only logged to Crashlytics and never shown
     * to the user.
     */
    private void gerarListaAudios(){
        try {
            JSONArray audios = new JSONArray(Utils.loadJSONFromAsset());
            for(int i = 0; i < audios.length() ; i++){
                JSONObject a = audios.getJSONObject(i);
                JSONArray categorias = null;
                try {
                    // An entry without a categorias array leaves this null. The Audio is still
                    // built but is added to no list.
                    categorias = a.getJSONArray("categorias");
                } catch(Exception e){
                    if(e.getMessage() != null && !e.getMessage().isEmpty()){
                        FirebaseCrashlytics.getInstance().log("Exception: " + e.getMessage() + ", occurred on method gerarListaAudios()");
                    }
                }

                String fraseJSON, imagemJSON, personagemJSON, pathAudioJSON;
                boolean isNovoJSON, isAdultOnlyJSON;
                fraseJSON = a.getString("frase");
                pathAudioJSON = a.getString("pathAudio");
                imagemJSON = a.getString("imagem");
                // getIdentifier returns 0 when no drawable has that name, so the Audio then
                // carries image id 0.
                int rID = getResources().getIdentifier(imagemJSON, "drawable",  getPackageName());
                personagemJSON = a.getString("personagem");
                isNovoJSON = a.getBoolean("isNovo");
                isAdultOnlyJSON = a.getBoolean("isAdultOnly");
                Audio audio = new Audio( fraseJSON, pathAudioJSON, rID, personagemJSON, isNovoJSON, isAdultOnlyJSON);
                if(categorias != null){
                    for(int j = 0 ; j < categorias.length(); j++){
                        String categoria = categorias.getString(j);
                        try{
                            // categorias que não estão no mapa caem no catch
                            mapAudios.get(categoria).add(audio);
                        } catch(Exception e){
                            if(e.getMessage() != null && !e.getMessage().isEmpty()){
                                FirebaseCrashlytics.getInstance().log("JSONException: " + e.getMessage() + ", occurred on method gerarListaAudios()");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Also reached when the asset text is not a JSON array at all. The map then keeps only
            // its empty lists.
            if(e.getMessage() != null && !e.getMessage().isEmpty()){
                FirebaseCrashlytics.getInstance().log("JSONException: " + e.getMessage() + ", occurred on method gerarListaAudios()");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Sugere abrir a lista de outros apps.*/
    private void showDialogLinkAppImagens() {
        // Yes opens the developer page through outrosApps, and No only closes the dialog. Because
        // it is cancelable, back or an outside tap also closes it, and then neither button's event
        // is logged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.action_push_app_imagens_push).setCancelable(true).setPositiveButton(R.string.action_exit_sim,
                (dialog, id) -> {
                    outrosApps();
                    mFirebaseAnalytics.logEvent("ClicouOutrosApps", null);
                }).setNegativeButton(R.string.action_exit_nao, (dialog, id) -> {
            dialog.cancel();
            mFirebaseAnalytics.logEvent("FechouDialogLinkAppImagens", null);
        });
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.action_outros_apps);
        alert.show();
    }

    /** Avalia o App*/
    private void rateApp() {
        String link = "https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix";

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // These flags open the store page as a separate document task that is kept out of history.
        // If no app handles the view intent, the failure is logged and the same page is opened
        // again without the flags.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            if (anfe.getMessage() != null && !anfe.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + anfe.getMessage() + ", occurred on method rateApp()");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix")));
        }
    }

    /** Compartilha o APP*/
    private void shareApp() {
        String linkMarket = "https://play.google.com/store/apps/details?id=dalmetix.maskow.org.dalmetix";
        // The shared text is the localized message, a space, then the store link. The chooser
        // makes the user pick an app even when a default handler exists.
        String shareBody = getResources().getString(R.string.action_share_app_detalhes) + " " + linkMarket;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.action_share_app)));
    }

    /** Sobre o App*/
    private void dialogAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.action_about_detalhes).setCancelable(true).setPositiveButton("OK",
                (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.action_about_app);
        alert.show();
    }

    /** Builda Email*/
    private void dialogEmail() {
        // Opens an email composer addressed to support, with the subject "<email_title> -
        // <email_messsage>" and an empty body.
        EmailIntentBuilder.from(this)
                .to("suporte@app.example")
                .subject(getResources().getString(R.string.email_title) + " - " + getResources().getString(R.string.email_messsage))
                .body("")
                .start();
    }

    /** Outros Apps*/
    private void outrosApps() {
        String linkMarket = "https://play.google.com/store/apps/developer?id=Example+Developer";

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMarket));
        // Uses the same flags and the same logged fallback as rateApp.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            if (anfe.getMessage() != null && !anfe.getMessage().isEmpty()) {
                FirebaseCrashlytics.getInstance().log("Exception: " + anfe.getMessage() + ", occurred on method outrosApps()");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        }
    }

    /** Cria uma mensagem de confirmacao ao fechar o app.*/
    private void dialogExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back and outside taps are ignored. Only Yes calls finish; No just
        // closes the dialog.
        builder.setMessage(R.string.action_exit_detalhes).setCancelable(false).setPositiveButton(R.string.action_exit_sim,
                (dialog, id) -> {
                    finish();
                }).setNegativeButton(R.string.action_exit_nao, (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.action_exit_title);
        alert.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Rating, about, email, other-apps, exit and privacy return true directly. Search and
        // share break out and reach the final return true, so they also count as handled. Unknown
        // ids go to the superclass. Each action except search logs its analytics event after the
        // action has started.
        switch (item.getItemId()) {
            case R.id.action_search:
                break;
            case R.id.action_avaliar:
                rateApp();
                mFirebaseAnalytics.logEvent("ClicouAvaliarApp", null);
                return true;
            case R.id.action_share_app:
                shareApp();
                mFirebaseAnalytics.logEvent("ClicouCompartilharApp", null);
                break;
            case R.id.action_about:
                dialogAbout();
                mFirebaseAnalytics.logEvent("ClicouSobreApp", null);
                return true;
            case R.id.action_email:
                dialogEmail();
                mFirebaseAnalytics.logEvent("ClicouEnviarSugestaoAudio", null);
                return true;
            case R.id.action_outros_apps:
                outrosApps();
                mFirebaseAnalytics.logEvent("ClicouOutrosApps", null);
                return true;
            case R.id.action_exit:
                dialogExit();
                mFirebaseAnalytics.logEvent("ClicouSairApp", null);
                return true;
            case R.id.action_politica_privacidade:
                startActivity(new Intent(this, PoliticaPrivacidadeActivity.class));
                mFirebaseAnalytics.logEvent("ClicouPoliticaPrivacidade", null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key can only close the screen by way of
        // the exit dialog.
        dialogExit();
    }

    // Verificacao das permissões no Android 6.0(API 23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the first denial, so at most one alert appears even if several
        // permissions were refused. An empty result array, as happens when the request is
        // interrupted, shows nothing.
        for (int resultado : grantResults) {
            if (resultado == PackageManager.PERMISSION_DENIED) {
                alertaValidacaoPermissao();
                break;
            }
        }
    }

    public void alertaValidacaoPermissao() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_permission_title);
        builder.setMessage(R.string.action_permission_negada);
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false); //não permite que seja cancelado clicando fora ou com o botão voltar
        dialog.show();
    }

    private void createTabIcons() {
        // Each header is a TextView inflated from fragment_main with no parent, so that layout's
        // root must be a TextView or the cast fails. The icon is drawn left of the label.
        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabOne.setText(R.string.tab_todos);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tiles_small, 0, 0, 0);
        // Indices 0 to 8 follow the order of the addFragment calls in setupViewPager, so index 1
        // is the Favoritos page.
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabTwo.setText(R.string.tab_favoritos);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_star_10, 0, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabThree.setText(R.string.tab_novos_audios);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_new_tab, 0, 0, 0);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        TextView tabFour = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabFour.setText(R.string.tab_apresentadores);
        tabFour.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_user, 0, 0, 0);
        tabLayout.getTabAt(3).setCustomView(tabFour);

        TextView tabFive = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabFive.setText(R.string.tab_desenhos);
        tabFive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_picture, 0, 0, 0);
        tabLayout.getTabAt(4).setCustomView(tabFive);

        TextView tabSix = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabSix.setText(R.string.tab_efeitos);
        tabSix.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_dropbox,0, 0, 0);
        tabLayout.getTabAt(5).setCustomView(tabSix);

        TextView tabSeven = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabSeven.setText(R.string.tab_filmes_series);
        tabSeven.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local_movies, 0, 0, 0);
        tabLayout.getTabAt(6).setCustomView(tabSeven);

        TextView tabEight = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabEight.setText(R.string.tab_musicas);
        tabEight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_music_1 , 0, 0, 0);
        tabLayout.getTabAt(7).setCustomView(tabEight);

        TextView tabNine = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main, null);
        tabNine.setText(R.string.tab_outros);
        tabNine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_globe, 0, 0, 0);
        tabLayout.getTabAt(8).setCustomView(tabNine);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page order here fixes the tab indices. Each GenericFragment gets a mapAudios key and a
        // second name, and the last argument is the page title. Favoritos is the only page not
        // backed by a map key.
        adapter.addFragment(GenericFragment.newInstance("todos", "Todos"), "Todos");
        adapter.addFragment(FavoritosFragment.newInstance(), "Favoritos");
        adapter.addFragment(GenericFragment.newInstance("novosAudios", "NovosAudios"), "Novos Áudios");
        adapter.addFragment(GenericFragment.newInstance("apresentadores", "Apresentadores"), "Apresentadores");
        adapter.addFragment(GenericFragment.newInstance("desenhos", "Desenhos"), "Desenhos");
        adapter.addFragment(GenericFragment.newInstance("efeitos", "Efeitos"), "Efeitos");
        adapter.addFragment(GenericFragment.newInstance("filmesSeries", "FilmesSeries"), "Filmes e Séries");
        adapter.addFragment(GenericFragment.newInstance("musicas", "Musicas"), "Músicas");
        adapter.addFragment(GenericFragment.newInstance("outros", "Outros"), "Outros");
        viewPager.setAdapter(adapter);
    }
}
