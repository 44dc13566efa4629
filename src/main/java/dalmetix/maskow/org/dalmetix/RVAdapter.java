/*
 * Binds a list of Audio entries to list_row2 rows in a RecyclerView and hands each row's
 * ViewHolder the current click listener. setFilter swaps in a copy of a new list and redraws every
 * row.
 */
package dalmetix.maskow.org.dalmetix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The constructor replaces this empty list with its argument, stored by reference, so later
     * changes to that list appear after the next notify.
     */
    private List<Audio> mAudioModel = new ArrayList<>();
    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public RVAdapter(List<Audio> audioModel){
        this.mAudioModel = audioModel;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        viewHolder.bind(mAudioModel.get(i));
        // The listener is applied again on every bind, so a listener set after a holder was
        // created still reaches recycled rows.
        viewHolder.setListener(listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row2, viewGroup, false);

        return new ViewHolder(v, listener);
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor gives zero rows instead of failing.
        return mAudioModel != null ? mAudioModel.size() : 0;
    }

    public void setFilter(List<Audio> novaLista) {
        // Copies into a new list, so later changes to novaLista do not alter what is shown.
        // notifyDataSetChanged then rebinds all rows.
        mAudioModel = new ArrayList<>();
        mAudioModel.addAll(novaLista);
        notifyDataSetChanged();
    }
}
