/*
 * Shows the privacy policy text in a scrolling view built in code, with no layout resource.
 */
package dalmetix.maskow.org.dalmetix;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tela da política de privacidade, aberta pelo menu. Voltar retorna à tela principal.
 */
public class PoliticaPrivacidadeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView texto = new TextView(this);
        // setPadding takes raw pixels, so this 32 margin is not scaled with screen density.
        texto.setPadding(32, 32, 32, 32);
        texto.setText(R.string.politica_privacidade_texto);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(texto);
        setContentView(scrollView);
    }
}
