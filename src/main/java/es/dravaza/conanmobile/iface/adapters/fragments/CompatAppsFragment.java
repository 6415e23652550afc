/*
 * Shows the result of the applications check held by the shared AppsLegitimityModelWarehouse: a
 * header, a status line with counts and, when problems exist, an expandable list of applications.
 * onCreateView builds the view and wires list clicks to help dialogs. onActivityCreated and
 * onResume then run the same steps: they read the warehouse's current error code to choose between
 * the list and the empty view and to fill both texts, so the page refreshes each time it comes
 * back to the foreground. On Android 11 (API R) and later the list, empty view and status line are
 * hidden and only a fixed header is shown.
 */
package es.dravaza.conanmobile.iface.adapters.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.common.views.InternalExpandableListView;
import es.dravaza.conanmobile.iface.adapters.ApplicationsListAdapter;
import es.dravaza.conanmobile.iface.models.AbstractWarehouse;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;

public class CompatAppsFragment extends Fragment implements HelpableContent {
    public static final int ID0 = 1;
    /**
     * The singleton warehouse shared with the code that fills it; this page reads its error code
     * and counts.
     */
    private final transient AppsLegitimityModelWarehouse warehouse = AppsLegitimityModelWarehouse.getInstance();
    private transient ApplicationsListAdapter mAdapter;
    private transient TextView subtitle;
    private transient TextView debriefingSubtitle;
    private transient Dialog helpDialog;

    public CompatAppsFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applications, container, false);
        InternalExpandableListView list = (InternalExpandableListView) v.findViewById(android.R.id.list);
        // Tapping an application row opens its help dialog; rows exist only once mAdapter has been
        // attached, which happens only on the problem branch.
        list.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v,
                                                int groupPosition,
                                                int childPosition,
                                                long id) {
                        Dialog d = mAdapter.launchMoreHelpDialog(groupPosition, childPosition);
                        d.show();
                        // Kept so onDestroyView can dismiss it; only the latest dialog is tracked.
                        helpDialog = d;
                        return true;
                    }
                });
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        setDebriefingSubtitle((TextView) v.findViewById(R.id.debriefing_subtitle));
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The help dialog goes with the page's view, so its window does not leak.
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);
        View vistaVacia = getView().findViewById(R.id.vista_vacia);
        int errorCode = warehouse.getErrorCode();
        // A GOOD or ALMOST_GOOD result shows the empty view instead of the list; every other code,
        // NOT_SET and CONNERROR included, builds a fresh adapter and shows the list.
        if (errorCode == AbstractWarehouse.GOOD || errorCode == AbstractWarehouse.ALMOST_GOOD) {
            list.setVisibility(View.GONE);
            vistaVacia.setVisibility(View.VISIBLE);
        } else {
            mAdapter = new ApplicationsListAdapter(getActivity());
            list.setAdapter(mAdapter);
            list.setVisibility(View.VISIBLE);
            vistaVacia.setVisibility(View.GONE);
        }
        // This version check runs after the branch above and overrides its visibility choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            list.setVisibility(View.GONE);
            vistaVacia.setVisibility(View.GONE);
            getDebriefingSubtitle().setVisibility(View.GONE);
        }
        formatHeader(subtitle, warehouse.getErrorCode());
        formatSubtitle(getDebriefingSubtitle(), warehouse.getErrorCode());
    }

    @Override
    public void onResume() {
        // Repeats the onActivityCreated steps so the page reflects any change the warehouse got
        // while off screen; a new adapter is built on each resume when the list is shown.
        ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);
        View vistaVacia = getView().findViewById(R.id.vista_vacia);
        int errorCode = warehouse.getErrorCode();
        if (errorCode == AbstractWarehouse.GOOD || errorCode == AbstractWarehouse.ALMOST_GOOD) {
            list.setVisibility(View.GONE);
            vistaVacia.setVisibility(View.VISIBLE);
        } else {
            mAdapter = new ApplicationsListAdapter(getActivity());
            list.setAdapter(mAdapter);
            list.setVisibility(View.VISIBLE);
            vistaVacia.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            list.setVisibility(View.GONE);
            vistaVacia.setVisibility(View.GONE);
            getDebriefingSubtitle().setVisibility(View.GONE);
        }
        formatHeader(subtitle, warehouse.getErrorCode());
        formatSubtitle(getDebriefingSubtitle(), warehouse.getErrorCode());
        super.onResume();
    }

    /**
     * Picks the header by error code: on API R and later one fixed text whatever the code;
     * otherwise connection error, no problems (GOOD and ALMOST_GOOD share it) or danger
     * (MINOR_ERROR and BAD share it). NOT_SET falls to default and leaves the current text
     * unchanged.
     */
    private void formatHeader(TextView target, int errorCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            target.setText(Html.fromHtml(this.getString(R.string.apps_header_connerror_android_11_12_full)));
            return;
        }
        switch (errorCode) {
            case AbstractWarehouse.CONNERROR:
                target.setText(Html.fromHtml(getString(R.string.apps_header_connerror_full)));
                break;
            case AbstractWarehouse.GOOD:
            case AbstractWarehouse.ALMOST_GOOD:
                target.setText(Html.fromHtml(getString(R.string.apps_header_noproblems_full)));
                break;
            case AbstractWarehouse.MINOR_ERROR:
            case AbstractWarehouse.BAD:
                target.setText(Html.fromHtml(getString(R.string.apps_header_danger_full)));
                break;

            default:
                break;
        }
    }

    /**
     * Sets the status line's icon and text; on API R and later it does nothing, since the line is
     * hidden there.
     */
    private void formatSubtitle(TextView target, int errorCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        boolean showAppsStatus = true;
        switch (errorCode) {
            // A connection error shows a message and a pending icon instead of counts.
            case AbstractWarehouse.CONNERROR:
                target.setText(Html.fromHtml(getResources().getString(R.string.results_apps_message_connerror)));
                target.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_pending, 0, 0, 0);
                showAppsStatus = false;
                break;
            case AbstractWarehouse.GOOD:
                target.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_ok, 0, 0, 0);
                break;
            case AbstractWarehouse.MINOR_ERROR:
                target.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_wrong_amarillo, 0, 0, 0);
                break;
            case AbstractWarehouse.BAD:
                target.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_wrong, 0, 0, 0);
                break;
            case AbstractWarehouse.ALMOST_GOOD:
                target.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_ok_gris, 0, 0, 0);
                break;
            // NOT_SET or any unknown code changes neither icon nor text.
            default:
                showAppsStatus = false;
                break;
        }

        // Counts fill the apps_status string: for example 40 apps to send with 1 dangerous and 2
        // risky applications gives 40 and 3, since the violation total adds those two lists.
        if (showAppsStatus) {
            target.setText(Html.fromHtml(getResources().getString(R.string.apps_status, warehouse.getTotalAppsToSend(), warehouse.getTotalViolations())));
        }
    }


    /**
     * Builds the help page for this screen from the given context, inflated without a parent so
     * the caller decides where it goes.
     */
    @Override
    public View createHelpDialogContent(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.help_applications, null);
    }

    public TextView getDebriefingSubtitle() {
        return debriefingSubtitle;
    }

    public void setDebriefingSubtitle(TextView debriefingSubtitle) {
        this.debriefingSubtitle = debriefingSubtitle;
    }
}
