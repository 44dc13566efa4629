package dalmetix.maskow.org.dalmetix;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

/**
 * Holds one row of the list. Every button and the image send clicks to the same listener with the
 * adapter position, and the listener tells them apart by the clicked view.
 */
public class ViewHolder extends RecyclerView.ViewHolder implements ItemClickListener {
    public ImageView imageView;
    private TextView textView;
    private ImageButton btnPlayStop, btnFavorite, btnShare, btnAdd;
    private ImageView imgAdultsOnly, imgNewAudio;
    private CardView cardView;
    private Context context;
    /**
     * setListener only changes this field. The click handlers use the listener passed to the
     * constructor, so calling setListener does not change which listener the buttons call.
     */
    private ItemClickListener listener;
    SharedPreference sharedPreference;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public ViewHolder(final View itemView, final ItemClickListener listener) {
        super(itemView);
        context = itemView.getContext();

        sharedPreference = new SharedPreference();

        // Obtendo referências dos elementos da view de acordo com os IDs informados
        textView = itemView.findViewById(R.id.textView);
        imageView = itemView.findViewById(R.id.imageView);
        btnFavorite = itemView.findViewById(R.id.btn_favorite);
        btnPlayStop = itemView.findViewById(R.id.btn_play);
        btnShare = itemView.findViewById(R.id.btn_share);
        btnAdd = itemView.findViewById(R.id.btn_add);
        imgAdultsOnly = itemView.findViewById(R.id.imgAdultsOnly);
        imgNewAudio = itemView.findViewById(R.id.imgNewAudio);
        cardView = itemView.findViewById(R.id.card_view);

        //Botão que execura o quando o audio é tocado/parado
        btnPlayStop.setOnClickListener(view -> {
            if (listener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the item is
                // being removed or a layout is pending, so the listener has to handle -1.
                listener.onItemClick(view, getAdapterPosition());
            }
        });

        //Botão que adiciona o áudio na lista de favoritos ou remove o áudio
        btnFavorite.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        });

        //Botão que compartilha no whatsapp.
        btnShare.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        });

        //Botão adicionar (+) que adiciona as areas de transferência ou no contato
        btnAdd.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        });

        //Clique na imagem repassado ao listener
        imageView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        });
        // The tag lets code that holds only the item view get back to this holder.
        itemView.setTag(this);
    }

    public void bind(final Audio audio) {

        // Condição para verificar se é uma imagem que está no banco de dados ou imagem local.
        if (audio.getNumeroImagem() == 0) {

            // Carrega a imagem a partir da url e Guarda na variável imageView.
            Glide.with(context).load(audio.getImagemBD())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

        } else {

            // Carrega a imagem a partir do recurso e guarda na variável imageView.
            Glide.with(context).load(audio.getNumeroImagem())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

        }

        // Setando o título
        textView.setText(audio.getTexto());

        // Definindo os icones inicias
        btnFavorite.setBackgroundResource(R.drawable.unfavorite);
        // Every icon is reset on each bind because recycled holders may still show another row's
        // state.
        btnPlayStop.setBackgroundResource(R.drawable.play);
        btnShare.setBackgroundResource(R.drawable.whats);
        btnAdd.setBackgroundResource(R.drawable.add);

        if (checkFavoriteItem(audio)) {
            //Mostra como favorito
            btnFavorite.setBackgroundResource(R.drawable.favorite);
            // The tag stores the favorite state that is shown, so code holding the button can read
            // it without loading the list again.
            btnFavorite.setTag("active");
        } else {
            //Mostra como não favorito
            btnFavorite.setBackgroundResource(R.drawable.unfavorite);
            btnFavorite.setTag("deactive");
        }
        // Define se a view deverá aparecer ou não de acordo com as informações contidas na classe Audio
        if (audio.isNovo()) {
            // Aparece
            imgNewAudio.setVisibility(View.VISIBLE);
        } else {
            // Fica invisível
            imgNewAudio.setVisibility(View.GONE);
        }
        // Define se a view deverá aparecer ou não de acordo com as informações contidas na classe Audio
        if (audio.isAdultOnly()) {
            // Aparece
            imgAdultsOnly.setVisibility(View.VISIBLE);
        } else {
            // Fica invisível
            imgAdultsOnly.setVisibility(View.GONE);
        }
    }

    /**
     * Compares by getPathAudio, not equals, so two Audio objects with the same path count as one
     * favorite. The stored JSON is read and parsed again on every bind.
     */
    private boolean checkFavoriteItem(Audio checkAudio) {
        boolean check = false;
        List<Audio> favorites = sharedPreference.loadFavorites(context);
        // Definindo se esse audio está nos favoritos(para mostrar o icon correto a ser exibido
        if (favorites != null) {
            for (Audio audio : favorites) {
                // Verifica se o audio já esta na lista de favoritos do sharedPreferences.
                if (audio.getPathAudio().equals(checkAudio.getPathAudio())) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Left empty. Clicks go to the listener given to the constructor, not to this method.
     */
    @Override
    public void onItemClick(View view, int position) {

    }
}
