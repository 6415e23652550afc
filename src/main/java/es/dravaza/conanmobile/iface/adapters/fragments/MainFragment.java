/*
 * Welcome page built on AbstractDravazaFragment: it supplies a content view with a welcome title
 * and a start button, and leaves the other hooks empty since it has no parameters, state or dialog
 * to restore.
 */
package es.dravaza.conanmobile.iface.adapters.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.dravaza.conanmobile.ConanMobileActivity;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;

public class MainFragment extends AbstractDravazaFragment {

    private static final String LOGTAG = "MainFragment";
    private static final String FRAGMENT_WITHOUT_DIALOG = "Este fragmento no tiene asociado ningún diálogo";

    /**
     * The typeId is not used; every call yields a fragment on the centered pager frame.
     */
    public static MainFragment newInstance(String typeId) {
        MainFragment frag = new MainFragment();
        frag.setParentResource(R.layout.centered_pager_layout);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set again here so the frame holds even for an instance made without newInstance, as when
        // the system recreates the fragment.
        this.setParentResource(R.layout.centered_pager_layout);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void retrieveParameters(Bundle savedInstanceState) {
    }

    @Override
    protected View createContent(LayoutInflater inflater) {
        View list = inflater.inflate(R.layout.main, null);
        TextView subTitle = (TextView) list.findViewById(R.id.mainTituloTexto);
        subTitle.setText(Html.fromHtml(getString(R.string.initial_welcome_message)));
        TextView link = (TextView) list.findViewById(R.id.btBatchTestStart);
        link.setText(Html.fromHtml(getString(R.string.analyze_this)));
        // The click is handed to the host activity's runTasksCB, so the host must be a
        // ConanMobileActivity or the cast fails.
        list.findViewById(R.id.btBatchTestStart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ConanMobileActivity) getActivity()).runTasksCB(v);
            }
        });
        return list;
    }

    @Override
    protected void restoreStatus() {
    }


    /**
     * No dialog is registered by this page, so this only logs if it is reached.
     */
    @Override
    protected void lanzaDialogo(int[] dialogParams) {
        ComLog.wtf(LOGTAG, FRAGMENT_WITHOUT_DIALOG);
    }

    @Override
    public View getHelpDialogContent(Context context) {
        // Logs and returns null, so callers get no help view from this page.
        ComLog.wtf(LOGTAG, FRAGMENT_WITHOUT_DIALOG);
        return null;
    }

}
