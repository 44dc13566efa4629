package dalmetix.maskow.org.dalmetix;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Static and shared by every caller. The constructor or setResources must run before any other
     * method, because they all read this field.
     */
    private static Resources resources;


    public Utils(Resources resources){
        Utils.resources = resources;
    }

    public static void setResources(Resources resources) {
        Utils.resources = resources;
    }

    // Calcula o número de colunas de acordo com o tamanho da tela
    protected static int calculateNumberOfColumns(int columns) {

        // Obtendo o tamanho da tela
        String screenSizeCategory= getScreenSizeCategory();

        // Example: with 2 columns, a small screen gives 1, large gives 4 and xlarge gives 5. A
        // small screen never goes below 1, and an undefined size keeps the count.
        if (screenSizeCategory.equals("small")) {
            // Dispositivo com tela pequena
            // colunas >=1
            if (columns!=1)
                columns= columns-1;
        } else if (screenSizeCategory.equals("normal")) {
            // Dispositivo com tela normal
            // o número de colunas permanece o mesmo
        } else if (screenSizeCategory.equals("large")) {
            // Dispositivo com tela grande
            // o número de colunas aumenta em 2
            columns=columns+2;
        } else if (screenSizeCategory.equals("xlarge")) {
            // Dispositivo com tela extra grande
            // o número de colunas aumenta em 3
            columns=columns+3;
        }

        // Com base na orientação
        int layout= resources.getConfiguration().orientation;
        if (layout==Configuration.ORIENTATION_LANDSCAPE) {
            // The cast truncates, so 3 columns become 4 in landscape and 1 stays 1.
            columns= (int)(columns*1.5);
        }

        return columns;
    }

    protected static String getScreenSizeCategory() {
        String value;
        int screenLayout= resources.getConfiguration().screenLayout;
        // screenLayout also holds other flags, so only the size bits are compared.
        screenLayout=  screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout==Configuration.SCREENLAYOUT_SIZE_SMALL)
            value="small";
        else if (screenLayout==Configuration.SCREENLAYOUT_SIZE_NORMAL)
            value="normal";
        else if (screenLayout==Configuration.SCREENLAYOUT_SIZE_LARGE)
            value= "large";
        else if (screenLayout==Configuration.SCREENLAYOUT_SIZE_XLARGE)
            value="xlarge";
        else
            value="undefined";
        return value;
    }

    //Método que obtém um arquivo JSON(audios.json) que está localizado na pasta assets
    //e carrega na memória como uma String para poder manipular o mesmo
    public static String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = resources.getAssets().open("audios.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any read failure returns null, so callers must check for null before parsing.
            return null;
        }
        return json;
    }
}
