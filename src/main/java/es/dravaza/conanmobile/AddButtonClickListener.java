/*
 * Forwards a click on the add button to the whitelist activity, which builds and shows the add
 * dialog; the listener keeps no other state.
 */
package es.dravaza.conanmobile;

import android.view.View;

/**
 * Botón de añadir de la barra de título: abre el diálogo de alta.
 */
class AddButtonClickListener implements View.OnClickListener {

    private final WhitelistActivity activity;

    AddButtonClickListener(WhitelistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showAddDialog();
    }
}
