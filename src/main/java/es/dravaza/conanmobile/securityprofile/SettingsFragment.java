/*
 * Runs three loaders, whose ids select a settings, a Wi-Fi and a Bluetooth loader, and shows their
 * combined entries in an expandable list under a header. Each result set replaces that loader's
 * previous entries in the adapter. A cache keyed by loader id keeps the last set, both so it can
 * be removed next time and so the header can tell whether Wi-Fi or Bluetooth is off. After every
 * load, the overall status is written to the device status database, where ResultsAdapter reads
 * it.
 */
package es.dravaza.conanmobile.securityprofile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.common.provider.BriefStatusDescriptor;
import es.dravaza.conanmobile.common.provider.DeviceStatusSQLite;
import es.dravaza.conanmobile.securityprofile.adapters.SecurityProfileAdapter;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.loaders.AbstractBaseBluetoothLoader;
import es.dravaza.conanmobile.securityprofile.loaders.BluetoothLoaderFactory;
import es.dravaza.conanmobile.securityprofile.loaders.CollapsibleWifiLoader;
import es.dravaza.conanmobile.securityprofile.loaders.SettingsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SecurityProfileEntry>>, HelpableContent {

    /**
     * Ids 0 to LOADERS-1 must each be handled in onCreateLoader and in formatHeader's cache reads.
     */
    private static final int LOADERS = 3;
    /**
     * Marker entries compared through contains against loader results to detect that Wi-Fi or
     * Bluetooth is off; created once in onActivityCreated.
     */
    private transient SecurityProfileEntry wifiOffEntry;
    private transient SecurityProfileEntry btOffEntry;
    /**
     * Last result list per loader id. It is primed with an empty list for every id so that reads
     * never return null.
     */
    private final Map<Integer, List<SecurityProfileEntry>> loaderCache = new HashMap<>();

    /**
     * Id of this screen's row in the device status database; ResultsAdapter looks up the same id.
     */
    public static final int RESULT_SQLITE_ID = 1;

    private transient SecurityProfileAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wifiOffEntry = CollapsibleWifiLoader.createWifiOff(getActivity());
        btOffEntry = AbstractBaseBluetoothLoader.generateOff(getActivity());
        mAdapter = new SecurityProfileAdapter(getActivity());
        ((ExpandableListView)getView().findViewById(android.R.id.list)).setAdapter(mAdapter);
        ((ExpandableListView)getView().findViewById(android.R.id.list)).setOnChildClickListener(mAdapter);

        for (int i = 0; i < LOADERS; i++) {
            // The cache entry is put before the loader starts, so the first onLoadFinished has a
            // list to remove.
            loaderCache.put(i, new ArrayList<>());
            getLoaderManager().initLoader(i, null, this).forceLoad();
        }
    }

    @Override
    public Loader<List<SecurityProfileEntry>> onCreateLoader(int i, Bundle bundle) {
        Loader<List<SecurityProfileEntry>> result;
        switch (i) {
            case 0:
                result = new SettingsLoader(getActivity());
                break;
            case 1:
                result = new CollapsibleWifiLoader(getActivity());
                break;
            case 2:
                result = BluetoothLoaderFactory.getDefaultLoader(getActivity());
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the whole list and forces every loader to run again; the cache keeps the old
        // lists until each load finishes.
        mAdapter.clear();
        for (int i = 0; i < LOADERS; i++) {

            getLoaderManager().getLoader(i).forceLoad();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<SecurityProfileEntry>> loader, List<SecurityProfileEntry> securityProfileEntries) {
        // Removes this loader's previous entries, which is why the cache is updated only after
        // this call.
        mAdapter.clear(loaderCache.get(loader.getId()));
        // If a result holds either off marker, none of its entries are listed; the list still
        // reaches the cache, so formatHeader can show the turn-on message.
        if (!securityProfileEntries.contains(wifiOffEntry) && !securityProfileEntries.contains(btOffEntry)) {
            mAdapter.add(securityProfileEntries);
        }
        loaderCache.put(loader.getId(), securityProfileEntries);
        // The spinner stays visible while any loader reports that it is still working.
        getView().findViewById(R.id.progress).setVisibility(areLoadersFinished()?View.GONE:View.VISIBLE);

        String status;
        // Status covers every entry now in the adapter, not just this loader's, and danger wins
        // over attention: 0 danger and 2 attention entries give "attention" with count 2.
        if (mAdapter.hasDangerousEntries()) {
            status = "danger";
        } else if (mAdapter.hasAttentionEntries()) {
            status = "attention";
        } else {
            status = "clean";
        }
        // Written after every single load, so the stored row may reflect only some loaders until
        // all have finished.
        new DeviceStatusSQLite(getActivity()).insertBriefResult(new BriefStatusDescriptor(RESULT_SQLITE_ID, status, mAdapter.getAttentionEntriesCount() + mAdapter.getDangerEntriesCount()));
        formatHeader(getView().findViewById(R.id.header));
    }

    private boolean areLoadersFinished() {
        for (int i = 0; i < LOADERS; i++) {
            final Loader loader = getLoaderManager().getLoader(i);
            // Loaders that are not yet created, or that do not implement IWorkReportingLoader,
            // count as finished.
            if (loader != null && loader instanceof IWorkReportingLoader && ((IWorkReportingLoader)loader).isWorking()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader<List<SecurityProfileEntry>> listLoader) {
        // Clears every loader's entries, not only those of the reset loader.
        mAdapter.clear();
    }

    @Override
    public View createHelpDialogContent(Context context) {
        final LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.help_settings, null);
    }

    /**
     * Para dinamizar línea subtitulo de cabecera.
     */
    private void formatHeader(final View header) {
        final TextView subtitle = header.findViewById(R.id.subtitle);
        final TextView subtitleDebrief = header.findViewById(R.id.debriefing_subtitle);
        // The both-off message is checked first. Ids 1 and 2 must stay mapped to Wi-Fi and
        // Bluetooth as in onCreateLoader.
        if (loaderCache.get(2).contains(btOffEntry) && loaderCache.get(1).contains(wifiOffEntry)) {
            subtitle.setText(Html.fromHtml(getActivity().getString(R.string.profile_header_turn_on_both)));
        } else if (loaderCache.get(2).contains(btOffEntry)) {
            subtitle.setText(Html.fromHtml(getActivity().getString(R.string.profile_header_turn_on_bt)));
        } else if (loaderCache.get(1).contains(wifiOffEntry)) {
            subtitle.setText(Html.fromHtml(getActivity().getString(R.string.profile_header_turn_on_wifi)));
        } else {
            subtitle.setText(Html.fromHtml(getActivity().getString(R.string.profile_header_all_analysis_made)));
        }

        if (mAdapter.hasDangerousEntries()) {
            // Counts danger and attention entries together: 1 danger and 2 attention entries pick
            // the plural form for 3 and show 3.
            subtitleDebrief.setText(Html.fromHtml(getActivity().getResources().getQuantityString(R.plurals.profile_status_danger, mAdapter.getDangerEntriesCount() + mAdapter.getAttentionEntriesCount(), mAdapter.getDangerEntriesCount() + mAdapter.getAttentionEntriesCount())));
            subtitleDebrief.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_wrong, 0, 0, 0);
        } else if (mAdapter.hasAttentionEntries()) {
            subtitleDebrief.setText(Html.fromHtml(getActivity().getResources().getQuantityString(R.plurals.profile_status_attention, mAdapter.getAttentionEntriesCount(), mAdapter.getAttentionEntriesCount())));
            subtitleDebrief.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_attention, 0, 0, 0);
        } else {
            subtitleDebrief.setText(Html.fromHtml(getActivity().getResources().getString(R.string.profile_status_normal)));
            subtitleDebrief.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_ok, 0, 0, 0);
        }
    }
}
