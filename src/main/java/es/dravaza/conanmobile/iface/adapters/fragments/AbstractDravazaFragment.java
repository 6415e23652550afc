/*
 * Base page fragment that wraps subclass content in a shared frame layout and carries one dialog
 * across recreation. onCreateView inflates the frame chosen by parentId. It then lets the subclass
 * read saved parameters and build its content into the frame's content container. It also reopens
 * a dialog through lanzaDialogo when the saved state says one was showing. onSaveInstanceState
 * writes that flag and the dialog parameters, so subclasses must register their dialog with
 * setDialog and its parameters with setDialogParams for it to survive.
 */
package es.dravaza.conanmobile.iface.adapters.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.dravaza.conanmobile.R;

public abstract class AbstractDravazaFragment extends Fragment {

    private static final String DIALOG_KEY = "content_dialog_show";

    private static final String DIALOG_DETAIL = "content_dialog_params";

    private int[] dialogParams;

    private transient int parentId = R.layout.centered_pager_layout;

    private transient Dialog dialog;

    /**
     * Returns a MainFragment for the id "main" and null for every other id.
     */
    public static AbstractDravazaFragment newInstance(String typeId) {
        AbstractDravazaFragment frag = null;
        if ("main".equals(typeId)) {
            return MainFragment.newInstance(typeId);
        }
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(this.parentId, null);
        LinearLayout cont = (LinearLayout) v.findViewById(R.id.content);
        // retrieveParameters runs before createContent so the content can be built from restored
        // parameters.
        retrieveParameters(savedInstanceState);
        cont.addView(this.createContent(inflater));
        // The saved int array must hold at least two values; only the first two are kept and
        // passed on.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(DIALOG_KEY, false)) {

            dialogParams = new int[2];
            int[] savedParams = savedInstanceState.getIntArray(DIALOG_DETAIL);
            dialogParams[0] = savedParams[0];
            dialogParams[1] = savedParams[1];
            lanzaDialogo(savedParams);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A dialog that exists but is hidden is saved as not showing, so it is not reopened.
        if (dialog != null && dialog.isShowing()) {
            outState.putBoolean(DIALOG_KEY, true);
            outState.putIntArray(DIALOG_DETAIL, this.dialogParams);
        } else {
            outState.putBoolean(DIALOG_KEY, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.restoreStatus();
    }

    public void setParentResource(int parentId) {
        this.parentId = parentId;
    }

    protected abstract void retrieveParameters(Bundle savedInstanceState);

    protected abstract View createContent(LayoutInflater inflater);

    protected abstract void restoreStatus();

    protected abstract void lanzaDialogo(int[] dialogParams);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a still-open dialog when the view goes, so its window does not outlive the page.
        if (getDialog() != null) {
            if (getDialog().isShowing())
                getDialog().dismiss();
        }
    }

    public abstract View getHelpDialogContent(Context context);

    protected Dialog getDialog() {
        return dialog;
    }

    protected void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Returns a copy, so callers cannot change the stored array; the params must have been set
     * first.
     */
    protected int[] getDialogParams() {
        return this.dialogParams.clone();
    }

    protected void setDialogParams(int[] dialogParams) {
        if (dialogParams != null)
            this.dialogParams = dialogParams.clone();
        else this.dialogParams = null;
    }
}
