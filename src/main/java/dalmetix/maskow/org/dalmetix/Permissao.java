package dalmetix.maskow.org.dalmetix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissao {
    private static String[] novasPermissoes;
    /**
     * INTERNET and ACCESS_NETWORK_STATE are both normal permissions, granted at install time.
     */
    private static String[] permissoesNecessarias = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /*Caso a versao do Android for superior a 6.0 executa a validacao de permissoes.*/
    public static boolean validaPermissoes(int requestCode, Activity activity) {
        // Below API 23 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listaPermissoes = new ArrayList<>();

            /* Percorre todas as permissões necessárias verificando se já foi concedida */
            for (String permissao : permissoesNecessarias) {
                boolean temPermissao = ContextCompat.checkSelfPermission(activity, permissao) == PackageManager.PERMISSION_GRANTED;
                if (!temPermissao) listaPermissoes.add(permissao);
            }

            // Caso a lista esteja vazia não é necessário solicitar uma permissão
            if (listaPermissoes.isEmpty()) return true;

            // Holds only the permissions not yet granted, as computed by the last call.
            // requestPermissions reads this, so validaPermissoes must run first or the array is
            // null.
            novasPermissoes = new String[listaPermissoes.size()];
            listaPermissoes.toArray(novasPermissoes);
        } else {
            return true;
        }
        // False means at least one permission is missing and novasPermissoes has been filled.
        return false;
    }

    public static void requestPermissions(int requestCode, Activity activity) {
        ActivityCompat.requestPermissions(activity, novasPermissoes, requestCode);
    }
}
