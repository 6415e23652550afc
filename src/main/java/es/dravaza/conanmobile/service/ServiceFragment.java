/*
 * Shows the events and connections logged for a chosen day in one expandable list, with two tabs
 * that swap the list between an events adapter and a connections adapter. A single Filter,
 * restored from and saved to the instance-state bundle, drives two loaders whose results fill
 * those adapters. The date picker and the today button build a new date range and restart both
 * loaders with it, and each finished load refreshes the tabs, the subtitle date and the empty-list
 * header. The connections tab label also warns when the stored blacklist update time is older than
 * a configured number of hours.
 */
package es.dravaza.conanmobile.service;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import es.dravaza.conanmobile.ConanMobileApplication;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.common.utils.PropertiesUtils;
import es.dravaza.conanmobile.common.views.InternalExpandableListView;
import es.dravaza.conanmobile.controllers.ServiceController;
import es.dravaza.conanmobile.service.adapters.ServiceConnectionsAdapter;
import es.dravaza.conanmobile.service.adapters.ServiceEventsAdapter;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.service.loaders.LogActionAsyncLoader;
import es.dravaza.conanmobile.utils.Environment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment para mostrar los eventos producidos entre las fechas seleccionadas.
 */
public class ServiceFragment extends Fragment implements HelpableContent, LoaderManager.LoaderCallbacks<List<LogAction>> {

    private static final String LOGTAG = "Service; ServiceFragment";
    /**
     * Bundle key for the visible tab, stored next to the Filter keys in onSaveInstanceState.
     */
    private static final String CURRENTLY_VIEWING_KEY = "currentlyviewing";
    private static final String VIEW_EVENTS = "events";
    private static final String VIEW_CONNECTIONS = "connections";

    /**
     * Loader ids, also used in onLoadFinished to tell which adapter receives the data.
     */
    public static final int EVENT_LOADER = 1;
    public static final int CONNECTION_LOADER = 2;

    private transient TextView subtitle, eventSwitch, connectionSwitch, noMessagesHeader, todayButton,
                serviceStoppedHeader;
    private transient InternalExpandableListView list;
    private transient ServiceEventsAdapter eventsAdapter;
    private transient ServiceConnectionsAdapter connectionsAdapter;
    /**
     * Starts as a filter from today with all uids and all event types; onActivityCreated replaces
     * it with one rebuilt from the saved state.
     */
    private transient Filter currentFilter = new Filter(Calendar.getInstance(), Filter.ALL_UIDS, Filter.ALL_EVENTS);
    private transient View selectorBackground, eventsProgress, connectionsProgress;
    /**
     * Holds either VIEW_EVENTS or VIEW_CONNECTIONS and decides which adapter the list shows and
     * which tab is disabled.
     */
    private transient String currentlyViewing = VIEW_EVENTS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initScreen runs before currentFilter is restored, so its subtitle shows the initial
        // filter's date until the first load finishes and onLoadFinished rewrites it.
        initScreen(getView());
        // A null bundle or one missing any filter key yields a filter from today with all uids and
        // events.
        currentFilter = Filter.fromBundle(savedInstanceState);
        if (savedInstanceState == null) {
            currentlyViewing = VIEW_EVENTS;
        } else {
            currentlyViewing = VIEW_CONNECTIONS.equals(savedInstanceState.getString(CURRENTLY_VIEWING_KEY)) ? VIEW_CONNECTIONS
                        : VIEW_EVENTS;
        }

        // If a loader with this id already exists, initLoader reuses it and ignores the new
        // arguments; forceLoad then starts a fresh load either way.
        getLoaderManager().initLoader(EVENT_LOADER, Filter.toBundle(currentFilter), this).forceLoad();
        getLoaderManager().initLoader(CONNECTION_LOADER, Filter.toBundle(currentFilter), this).forceLoad();

        // Only the connections view shows group expand indicators.
        list.setGroupIndicator(VIEW_CONNECTIONS.equals(currentlyViewing) ? getActivity().getResources().getDrawable(R.drawable.group_indicator)
                    : null);
        list.setAdapter(VIEW_CONNECTIONS.equals(currentlyViewing) ? connectionsAdapter : eventsAdapter);
        formatTabs();
    }

    /**
     * Comprueba si la base de datos es obsoleta
     *
     * @return true si lo es
     */
    public static boolean isBlacklistOutOfDate() {
        SharedPreferences deploy = Environment.getBlacklistPreferences(ConanMobileApplication.getContext());
        // With no stored update time, last is -1, so the difference is about the whole epoch and
        // the blacklist counts as out of date.
        long last = deploy.getLong("updated_on", -1l);
        int outOfDateHours = PropertiesUtils.safeInt(Environment.getProperties(ConanMobileApplication.getContext()), "blacklist.out_of_date",
                    ServiceController.DEFAULT_OUT_OF_DATE);
        // The 1000L factor makes the product a long before it can overflow an int; for example 24
        // hours gives 24 * 3,600,000 = 86,400,000 ms.
        return (System.currentTimeMillis() - last > (outOfDateHours * 1000L * 60 * 60));
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Writes the same keys Filter.fromBundle reads, so the filter and the tab survive
        // recreation.
        b.putAll(Filter.toBundle(currentFilter));
        b.putString(CURRENTLY_VIEWING_KEY, currentlyViewing);
        super.onSaveInstanceState(b);
    }

    @Override
    public View createHelpDialogContent(Context context) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_service, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stopped-service header is shown only when the service is not running.
        serviceStoppedHeader.setVisibility(ServiceController.isMyServiceRunning(getActivity()) ? View.GONE : View.VISIBLE);
        todayButton.setVisibility(currentFilter.isToday() ? View.INVISIBLE : View.VISIBLE);
        // The loaders may not exist yet, so each is only reloaded when present, picking up events
        // logged while the fragment was paused.
        if (getLoaderManager().getLoader(EVENT_LOADER) != null) {
            getLoaderManager().getLoader(EVENT_LOADER).forceLoad();
        }
        if (getLoaderManager().getLoader(CONNECTION_LOADER) != null) {
            getLoaderManager().getLoader(CONNECTION_LOADER).forceLoad();
        }
        formatConnectionsTab();
    }

    @Override
    public Loader<List<LogAction>> onCreateLoader(int id, Bundle args) {
        ComLog.d(LOGTAG, "Creando loader " + id);
        switch (id) {
        case EVENT_LOADER:
            // Each loader gets its own progress view and a Filter rebuilt from the arguments given
            // to initLoader or restartLoader.
            return new LogActionAsyncLoader(getActivity(), EVENT_LOADER, eventsProgress, Filter.fromBundle(args));
        case CONNECTION_LOADER:
            return new LogActionAsyncLoader(getActivity(), CONNECTION_LOADER, connectionsProgress, Filter.fromBundle(args));
        default:
            // Any other id gets no loader.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<LogAction>> loader, List<LogAction> data) {
        ComLog.d("Prueba", "Visor de eventos. Finalizar loader " + loader.getId());
        switch (loader.getId()) {
        // A finished event load switches the view to the events tab, unless the connections tab
        // is shown.
        case EVENT_LOADER:
            eventsAdapter.update(data);
            // A reload while the connections tab is shown keeps that tab.
            if (!VIEW_CONNECTIONS.equals(currentlyViewing)) {
                switchToEvents();
            }
            break;
        case CONNECTION_LOADER:
            connectionsAdapter.update(data);
            break;
        }

        // Runs after either loader finishes, so the today button, subtitle and empty header
        // reflect the latest filter.
        todayButton.setVisibility(currentFilter.isToday() ? View.INVISIBLE : View.VISIBLE);
        subtitle.setText(printDate(currentFilter.getStartDate()));

        // The empty header follows only the adapter of the visible tab, whichever loader just
        // finished.
        if (VIEW_CONNECTIONS.equals(currentlyViewing)) {
            noMessagesHeader.setVisibility(connectionsAdapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE);
        } else {
            noMessagesHeader.setVisibility(eventsAdapter.getGroupCount() > 0 ? View.GONE : View.VISIBLE);
        }

        formatTabs();
    }

    @Override
    public void onLoaderReset(Loader<List<LogAction>> loader) {
        ComLog.d(LOGTAG, "Reseteando loader");
    }

    public void dateSelector() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentFilter.getStartDate());
        // The picker opens on the day of the current filter's start date.
        DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar setTime = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it can be passed straight to
                // Calendar.set.
                setTime.set(year, monthOfYear, dayOfMonth);
                // The same calendar is passed as both start and end, so the Filter constructor
                // derives both day bounds from one picked day while keeping the current uid and
                // event types.
                currentFilter = new Filter(setTime, setTime, currentFilter.getUidApp(), currentFilter.getEventTypes());
                // restartLoader discards the previous loader so the new filter arguments are used,
                // unlike initLoader.
                getLoaderManager().restartLoader(EVENT_LOADER, Filter.toBundle(currentFilter), ServiceFragment.this).forceLoad();
                getLoaderManager().restartLoader(CONNECTION_LOADER, Filter.toBundle(currentFilter), ServiceFragment.this).forceLoad();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setCanceledOnTouchOutside(true);
        picker.show();
        // Ocultar el CalendarView.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            picker.getDatePicker().setCalendarViewShown(false);
        }
    }

    /**
     * Despite its name, the parameter is the fragment's root view, from which every widget is
     * looked up.
     */
    private void initScreen(View inflater) {
        subtitle = (TextView) inflater.findViewById(R.id.debriefing_subtitle);
        eventSwitch = (TextView) inflater.findViewById(R.id.show_events_button);
        connectionSwitch = (TextView) inflater.findViewById(R.id.show_connections_button);

        // The out-of-date note is appended only when the label does not already contain it, so
        // repeated calls do not stack it; an up-to-date blacklist resets the label, dropping any
        // note.
        if (isBlacklistOutOfDate()) {
            if (!connectionSwitch.getText().toString().contains(ConanMobileApplication.getContext().getString(R.string.blacklist_out_of_date_tab))) {
                connectionSwitch.append("\n" + ConanMobileApplication.getContext().getString(R.string.blacklist_out_of_date_tab));
            }
        } else {
            connectionSwitch.setText(ConanMobileApplication.getContext().getString(R.string.service_connections));
        }

        serviceStoppedHeader = (TextView) inflater.findViewById(R.id.service_stopped_header);
        serviceStoppedHeader.setText(Html.fromHtml(getString(R.string.service_stopped_desc)));
        list = (InternalExpandableListView) inflater.findViewById(android.R.id.list);
        eventsAdapter = new ServiceEventsAdapter(getActivity(), this);
        connectionsAdapter = new ServiceConnectionsAdapter(getActivity(), this);
        // Child clicks always go to the connections adapter, whichever adapter the list currently
        // shows.
        list.setOnChildClickListener(connectionsAdapter);
        noMessagesHeader = (TextView) inflater.findViewById(R.id.no_events_header);
        todayButton = (TextView) inflater.findViewById(R.id.serviceTodaysEvents);
        TextView calendarButton = (TextView) inflater.findViewById(R.id.serviceDates);
        connectionsProgress = inflater.findViewById(R.id.connections_progress);
        eventsProgress = inflater.findViewById(R.id.events_progress);

        calendarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dateSelector();
            }
        });

        todayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button hides itself at once; onLoadFinished later keeps it hidden because
                // the new filter matches today.
                v.setVisibility(View.INVISIBLE);
                // Mutates the current filter in place so it spans from the start to the end of
                // today.
                currentFilter.setDates(Calendar.getInstance());
                getLoaderManager().restartLoader(EVENT_LOADER, Filter.toBundle(currentFilter), ServiceFragment.this).forceLoad();
                getLoaderManager().restartLoader(CONNECTION_LOADER, Filter.toBundle(currentFilter), ServiceFragment.this).forceLoad();
            }
        });

        // One Switcher class serves both tabs and tells them apart by view id.
        eventSwitch.setOnClickListener(new Switcher());
        connectionSwitch.setOnClickListener(new Switcher());

        selectorBackground = inflater.findViewById(R.id.fondo_selector);
        subtitle.setText(Html.fromHtml(printDate(currentFilter.getStartDate())));
        noMessagesHeader.setText(Html.fromHtml(getString(R.string.no_events)));
    }

    private String printDate(long time) {
        // Formats with the pattern from R.string.date_format using a Spanish locale for month and
        // day names.
        return new SimpleDateFormat(getResources().getString(R.string.date_format), new Locale("ES", "es")).format(new Date(time));
    }

    /**
     * Same label logic as in initScreen, rerun on resume and whenever the connections tab is
     * formatted, so the warning tracks the current blacklist age.
     */
    private void formatConnectionsTab() {
        if (isBlacklistOutOfDate()) {
            if (!connectionSwitch.getText().toString().contains(ConanMobileApplication.getContext().getString(R.string.blacklist_out_of_date_tab))) {
                connectionSwitch.append("\n" + ConanMobileApplication.getContext().getString(R.string.blacklist_out_of_date_tab));
            }
        } else {
            connectionSwitch.setText(ConanMobileApplication.getContext().getString(R.string.service_connections));
        }
    }

    private void formatTabs() {
        // The selected tab's switch is disabled so it cannot be clicked again, and the background
        // drawable marks which side is selected.
        if (VIEW_CONNECTIONS.equals(currentlyViewing)) {
            eventSwitch.setEnabled(true);
            connectionSwitch.setEnabled(false);
            selectorBackground.setBackgroundResource(R.drawable.tab_selected_backwards);
            formatConnectionsTab();
        } else {
            eventSwitch.setEnabled(false);
            connectionSwitch.setEnabled(true);
            selectorBackground.setBackgroundResource(R.drawable.tab_selected);
        }
    }

    private void switchToEvents() {
        list.setGroupIndicator(null);
        currentlyViewing = VIEW_EVENTS;
        // Resets the uid and event-type filters to all; this only reaches the loaders the next
        // time the filter is put in a bundle for a restart.
        currentFilter.setFilterTypes(Filter.ALL_UIDS, Filter.ALL_EVENTS);
        formatTabs();
        list.setAdapter(eventsAdapter);
        // Uses the newly set adapter's group count so the empty header matches the tab just shown.
        noMessagesHeader.setVisibility(list.getExpandableListAdapter().getGroupCount() < 1 ? View.VISIBLE : View.GONE);
    }

    private void switchToConnections() {
        // Unlike the events view, connections show the group expand indicator.
        list.setGroupIndicator(getActivity().getResources().getDrawable(R.drawable.group_indicator));
        currentlyViewing = VIEW_CONNECTIONS;
        currentFilter.setFilterTypes(Filter.ALL_UIDS, Filter.ALL_EVENTS);
        formatTabs();
        list.setAdapter(connectionsAdapter);
        noMessagesHeader.setVisibility(list.getExpandableListAdapter().getGroupCount() < 1 ? View.VISIBLE : View.GONE);
    }

    private class Switcher implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks from any other view are ignored.
            if (v.getId() == R.id.show_connections_button) {
                switchToConnections();
            } else if (v.getId() == R.id.show_events_button) {
                switchToEvents();
            }
        }
    }
}
