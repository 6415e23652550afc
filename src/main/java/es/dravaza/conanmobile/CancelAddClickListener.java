/*
 * Answers the add dialog's cancel button by cancelling the dialog, so nothing is written to the
 * whitelist store.
 */
package es.dravaza.conanmobile;

import android.content.DialogInterface;

/**
 * Cierra el diálogo de alta sin añadir nada.
 */
class CancelAddClickListener implements DialogInterface.OnClickListener {

    CancelAddClickListener(WhitelistActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
