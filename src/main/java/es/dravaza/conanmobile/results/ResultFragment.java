/*
 * Shows the analysis results: a header with the overall verdict and the date, and a list of status
 * rows. The rows come from DeviceStatusProvider through a CursorLoader, plus one extra apps row
 * built from AppsLegitimityModelWarehouse. onCreateView must bind the header and list before
 * onActivityCreated attaches the adapter and starts the loader. Until the cursor arrives, the list
 * shows only the apps row. Tapping a row moves the hosting ViewResultsActivity to a page.
 */
package es.dravaza.conanmobile.results;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.ViewResultsActivity;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.common.provider.BriefStatusDescriptor;
import es.dravaza.conanmobile.common.provider.DeviceStatusProvider;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;
import es.dravaza.conanmobile.results.adapter.ResultsAdapter;
import es.dravaza.conanmobile.securityprofile.SettingsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Results screen at CONAN
 */
public class ResultFragment extends Fragment implements HelpableContent, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Id given to the apps row, which is built in memory rather than loaded from the provider.
     */
    public static final int APPS_TRANSITIONAL_ID = 2;

    private transient View header;
    private transient ListView list;
    private transient ResultsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_results, null);
        header = v.findViewById(R.id.full_header);
        list = (ListView) v.findViewById(android.R.id.list);
        // With an empty list the settings level stays "clean", so the first header depends only on
        // the apps status.
        formatHeader(new ArrayList<BriefStatusDescriptor>());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0. forceLoad starts the query right away instead of waiting for content
        // changes.
        loaderManager.initLoader(0, null, this).forceLoad();
        adapter = new ResultsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One forward since list's position start at 0
                ViewResultsActivity activity = (ViewResultsActivity) getActivity();
                // The hosting activity must be a ViewResultsActivity, or this cast throws.
                activity.setPage(position + 1);

            }
        });
        // Shows the apps row alone until onLoadFinished replaces the list.
        adapter.update(Arrays.asList(createCompatAppsDescriptor()));
    }

    @Override
    public View createHelpDialogContent(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding values are raw pixels.
        content.setPadding(15, 15, 15, 15);
        TextView body = new TextView(context);
        body.setTextAppearance(context, R.style.DialogTextBody);
        CharSequence text = Html.fromHtml(context.getString(R.string.dialog_results));
        body.setText(text);
        content.addView(body);
        return content;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries all rows and columns of the provider, with no selection and no sort order.
        return new CursorLoader(getActivity(), DeviceStatusProvider.CONTENT_URI, null, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<BriefStatusDescriptor> descriptors = new ArrayList<BriefStatusDescriptor>();
        // On an empty cursor, isAfterLast is true at once, so the loop is skipped and the header
        // is formatted from an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BriefStatusDescriptor descriptor = new BriefStatusDescriptor(cursor);
            descriptors.add(descriptor);
            cursor.moveToNext();
        }
        // The header is formatted before the apps row is appended; the apps status reaches the
        // header through the warehouse instead.
        formatHeader(descriptors);
        // The apps row always comes last in the list.
        descriptors.add(createCompatAppsDescriptor());
        adapter.update(descriptors);
    }

    private BriefStatusDescriptor createCompatAppsDescriptor() {
        // A wrong result outranks a connection error, as in formatHeader.
        if (AppsLegitimityModelWarehouse.getInstance().isSomethingWrong())
            return new BriefStatusDescriptor(APPS_TRANSITIONAL_ID, "danger", 0);
        else if (AppsLegitimityModelWarehouse.getInstance().isConnectionError())
            return new BriefStatusDescriptor(APPS_TRANSITIONAL_ID, "pending", 0);
        else
            return new BriefStatusDescriptor(APPS_TRANSITIONAL_ID, "clean", 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // empty, always empty
    }

    /**
     * Formats the current time with the pattern from resources and a Spanish locale.
     */
    private String getCurrentDate() {
        SimpleDateFormat sdf = null;
        sdf = new SimpleDateFormat(getResources().getString(R.string.date_format), new Locale("ES", "es"));
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Precedence runs as follows: apps wrong or level "danger" comes first, then "attention", then
     * an apps connection error, then good. Example: level "attention" with an apps connection
     * error shows the attention header. Level "clean" with apps wrong shows the bad header.
     */
    private void formatHeader(List<BriefStatusDescriptor> descriptors) {
        TextView tvResultHeader = (TextView) header.findViewById(R.id.resultHeader);
        View informative = header.findViewById(R.id.informative_header);
        ImageView status = (ImageView) header.findViewById(R.id.resultStatusIcon);
        /* The status of the descriptor with id 1 decides the header, together with the apps check */
        String level =  "clean";
        for (BriefStatusDescriptor desc : descriptors) {
            // If several rows carry this id, the last one read decides the level.
            if (desc.getId() == SettingsFragment.RESULT_SQLITE_ID)
                level = desc.getStatus();
        }
        // A wrong result (2) takes precedence over a connection error (1), as in the apps entry.
        int appsStatus = AppsLegitimityModelWarehouse.getInstance().isSomethingWrong() ? 2 : AppsLegitimityModelWarehouse.getInstance().isConnectionError() ? 1 : 0;
        if(appsStatus == 2 || level.equals("danger") ) {
            tvResultHeader.setText(Html.fromHtml(getString(R.string.analysis_bad)));
            informative.setBackgroundResource(R.drawable.frame_bad);
            status.setImageResource(R.drawable.informe_rojo);
        } else if (level.equals("attention")) {
            tvResultHeader.setText(Html.fromHtml(getString(R.string.analysis_attention)));
            informative.setBackgroundResource(R.drawable.frame_attention);
            status.setImageResource(R.drawable.informe_atencion);
        } else {
            if(appsStatus == 1) {
                tvResultHeader.setText(Html.fromHtml(getString(R.string.analysis_pending)));
                informative.setBackgroundResource(R.drawable.frame_pending);
                status.setImageResource(R.drawable.informe_pendiente);
            } else {
                tvResultHeader.setText(Html.fromHtml(getString(R.string.analysis_good)));
                informative.setBackgroundResource(R.drawable.frame_neutral);
                status.setImageResource(R.drawable.informe_verde);
            }
        }
        ((TextView) header.findViewById(R.id.resultDate)).setText(getCurrentDate());
        // The listener is set again on every call, so each reformat replaces the previous one.
        header.findViewById(R.id.relaunchAnalysis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewResultsActivity) getActivity()).relaunchAnalysis(view);
            }
        });
    }

}
