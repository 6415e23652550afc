/*
 * Shows the whitelist numbers one per row, using the platform's single-text-line layout and
 * ArrayAdapter's default string rendering.
 */
package es.dravaza.conanmobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Filas de la lista blanca: un número por fila.
 */
class WhitelistAdapter extends ArrayAdapter<String> {

    WhitelistAdapter(Context context, WhitelistActivity activity, List<String> numbers) {
        super(context, android.R.layout.simple_list_item_1, numbers);
    }
}
