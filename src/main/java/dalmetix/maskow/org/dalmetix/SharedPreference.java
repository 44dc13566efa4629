package dalmetix.maskow.org.dalmetix;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {
    public static final boolean REMOVE_ADS = false;
    public static final boolean AVALIOU = false;
    public static final boolean EXPLICOU = true;
    private static final String PREFS_NAME="DALMETIX_APP";
    private static final String FAVORITES="Favorite";

    public SharedPreference() {
        super();
    }

    /**
     * Replaces the whole stored list with one JSON array under FAVORITES. apply() writes to disk
     * in the background, but later reads of these preferences see the new value at once.
     */
    private void storeFavorites(Context context, List<Audio> favorites) {
        // used for storing lists in shared preferences.
        SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson=new Gson();

        // Convertendo a lista de favoritos para JSON
        String jsonFavorites=gson.toJson(favorites);
        // Armazenando no sharesPreferences
        editor.putString(FAVORITES,jsonFavorites);
        editor.apply();
    }

    /**
     * Returns a new mutable ArrayList on every call, or an empty one when nothing is stored.
     * Callers edit this copy and must pass it to storeFavorites to keep the change.
     */
    public ArrayList<Audio> loadFavorites(Context context) {
        // Esse método retorna a lista de favoritos do sharedPreferences.
        // Caso essa lista não exista, então será criada uma nova.
        SharedPreferences settings= context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        List<Audio> favorites;
        if (settings.contains(FAVORITES)) {
            String jsonFavorites= settings.getString(FAVORITES,null);
            Gson gson= new Gson();
            Audio[] favoriteItems= gson.fromJson(jsonFavorites, Audio[].class);
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList below so
            // that add and remove work.
            favorites= Arrays.asList(favoriteItems);
            // cópia modificável da lista
            favorites= new ArrayList<>(favorites);

        } else {
            return new ArrayList<>();
        }
        return (ArrayList<Audio>) favorites;
    }

    public void addFavorite(Context context, Audio audio) {
        List<Audio> favorites= loadFavorites(context);
        if (favorites==null)
            // Caso não tenha lista então cria uma nova
            favorites= new ArrayList<>();
        // There is no duplicate check, so adding the same audio twice stores it twice.
        favorites.add(audio);
        // Salvando novamente no sharedPreferences
        storeFavorites(context,favorites);
    }

    public void removeFavorite(Context context, Audio audio) {
        // Obtendo lista do sharedPreferences
        ArrayList<Audio> favorites= loadFavorites(context);
        if (favorites!=null) {
            // Removes only the first element equal to audio by Audio's equals.
            favorites.remove(audio);
            // Atualizando sharedPreferences
            storeFavorites(context,favorites);
        }
    }

}
