/*
 * Answers a tap on a whitelist row with a long toast, built from the whitelist_item string and the
 * tapped row's item; nothing is changed.
 */
package es.dravaza.conanmobile;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Al pulsar un número de la lista blanca, recuerda que sus llamadas no se avisan.
 */
class WhitelistItemClickListener implements AdapterView.OnItemClickListener {

    private final WhitelistActivity activity;

    WhitelistItemClickListener(WhitelistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's item for that row, here the number string, which
        // fills the format argument.
        Toast.makeText(activity, activity.getString(R.string.whitelist_item, parent.getItemAtPosition(position)),
                Toast.LENGTH_LONG).show();
    }
}
