/*
 * Callback for a tap on a list row; it passes the tapped view and the row's adapter position.
 */
package dalmetix.maskow.org.dalmetix;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, int position);
}
