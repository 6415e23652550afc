/*
 * Abstract base fragment that inflates layoutId and places the subclass's createContentView result
 * inside R.id.content. It keeps an open dialog across recreation: onSaveInstanceState records
 * whether the dialog is showing, along with dialogParams. onCreateView reads both back and calls
 * restoreDialog. Subclasses must assign dialog and dialogParams when they show a dialog.
 */
package es.dravaza.conanmobile.iface.adapters.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.dravaza.conanmobile.R;

public abstract class DravazaFragment extends Fragment {

    protected transient Dialog dialog;

    /**
     * Holds two ints. They are saved as they are, and onCreateView copies back only indices 0 and
     * 1.
     */
    protected int[] dialogParams;

    /**
     * Default layout; it must contain a LinearLayout with id content, which onCreateView casts and
     * fills.
     */
    transient int layoutId = R.layout.centered_pager_layout;

    public static AbstractDravazaFragment createFragment(final String key) {
        return AbstractDravazaFragment.newInstance(key);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(this.layoutId, null);
        final LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.content);
        linearLayout.addView(this.createContentView());

        // The default of false skips restoring on a first creation and when the saved state had no
        // dialog showing.
        if (savedInstanceState != null && savedInstanceState.getBoolean("content_dialog_show", false)) {
            // The first two saved values are copied into a new array, so saved {3, 7} becomes
            // dialogParams {3, 7} before restoreDialog runs.
            this.dialogParams = new int[2];
            final int[] aux = savedInstanceState.getIntArray("content_dialog_params");
            this.dialogParams[0] = aux[0];
            this.dialogParams[1] = aux[1];
            this.restoreDialog();
        }

        return rootView;
    }

    protected abstract void restoreDialog();

    protected abstract View createContentView();

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The saved flag depends on isShowing, so for a showing dialog to be restored,
        // onSaveInstanceState must run before this dismissal.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        if (this.dialog != null && this.dialog.isShowing()) {
            outState.putBoolean("content_dialog_show", true);
            outState.putIntArray("content_dialog_params", this.dialogParams);
        } else {
            outState.putBoolean("content_dialog_show", false);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

}
