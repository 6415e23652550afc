/*
 * Handles the add dialog's confirm button: it reads the typed number from the dialog's view,
 * stores it through the activity's whitelist store and redraws the list.
 */
package es.dravaza.conanmobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import es.dravaza.conanmobile.monitoring.io.sqlite.Allowed;

/**
 * Añade a la lista blanca el número escrito en el diálogo y refresca la lista.
 */
class ConfirmAddClickListener implements DialogInterface.OnClickListener {

    private final WhitelistActivity activity;
    private final View view;

    ConfirmAddClickListener(WhitelistActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String number = ((EditText) view.findViewById(R.id.whitelist_number)).getText().toString().trim();
        // Empty or all-space input is skipped, because trim leaves it with length 0; the dialog
        // still closes below.
        if (number.length() > 0) {
            activity.whitelistStore.add(activity, new Allowed(number));
            // The list is refreshed after the insert so the new number shows at once.
            activity.refreshList();
        }
        dialog.dismiss();
    }
}
