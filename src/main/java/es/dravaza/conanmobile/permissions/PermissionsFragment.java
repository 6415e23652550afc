/*
 * Shows which installed apps use each permission group, in an expandable list with a basic tab and
 * an advanced tab, each backed by its own loader and adapter. Below Android 11 (API R),
 * onActivityCreated binds the views, restores the selected tab, starts both loaders and attaches
 * the adapter for that tab. onLoadFinished then fills the matching adapter and reveals the list,
 * and the Switcher listener swaps adapter and tab styling. From Android 11 on, only a descriptive
 * subtitle is shown, and the list, tabs and spinner stay hidden. The selected tab survives
 * recreation through the saved instance state.
 */
package es.dravaza.conanmobile.permissions;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.permissions.adapters.PermissionsBasicMapAdapter;
import es.dravaza.conanmobile.permissions.adapters.PermissionsMapAdapter;
import es.dravaza.conanmobile.permissions.loaders.PermissionsBasicLoader;
import es.dravaza.conanmobile.permissions.loaders.PermissionsLoader;

import java.util.Map;

/**
 * A Fragment that uses 2 loaders which later form the content of an expandable list.
 */
public class PermissionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object>, HelpableContent {


    /**
     * Constants.
     */
    private static final String LOGTAG = "Permissions; PermissionFragment";
    /**
     * Loader ids; onCreateLoader uses them to pick the loader to build, and onLoadFinished uses
     * them to pick the adapter to fill.
     */
    public static final int BASIC_LOADER = 1;
    public static final int ADVANCED_LOADER = 2;
    private static final String BASIC_VIEW = "basic";
    private static final String ADVANCED_VIEW = "advanced";
    private static final String CURRENTLY_VIEWING_KEY = "currentlyviewing";
    /**
     * Padding of the help dialog layout, passed to setPadding and therefore in pixels.
     */
    private static final int LINEAR_LAYOUT_PADDING = 15;

    /** Adapters for managing permissions data. */
    private transient PermissionsMapAdapter mPermissionsAdapter;
    private transient PermissionsBasicMapAdapter mPermissionsBasicAdapter;
    /** Tab currently shown (basic or advanced). */
    private transient String currentlyViewing = BASIC_VIEW;
    /** The list itself and the selector panels. */
    private transient ExpandableListView list;
    private transient TextView basicSwitch;
    private transient TextView advancedSwitch;
    private transient View selectorBackground;

    /**
     * Shows the more help dialog of the clicked advanced permission entry.
     */
    private final transient ExpandableListView.OnChildClickListener moreInfoListener =
            new ExpandableListView.OnChildClickListener() {
                // Returns true so the list treats the click as handled once the dialog from the
                // advanced adapter is shown.
                @Override
                public boolean onChildClick(
                        final ExpandableListView parent,
                        final View v,
                        final int groupPosition,
                        final int childPosition,
                        final long id) {
                    //Launch dialog.
                    mPermissionsAdapter.launchMoreHelpDialog(groupPosition, childPosition).show();
                    return true;
                }
            };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_permissions, container, false);
        // On Android 11 and later the permissions list is not used, so the explanatory text goes
        // into the subtitle view; earlier versions fill the debriefing subtitle above the tabs
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ((TextView) v.findViewById(R.id.subtitle)).setText(Html.fromHtml(
                    inflater.getContext().
                            getString(R.string.perms_desc_android_11_12)));
        } else {
            ((TextView) v.findViewById(R.id.debriefing_subtitle)).setText(Html.fromHtml(
                    inflater.getContext().
                            getString(R.string.permissions_category_subtitle)));
        }

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only below Android 11 is the tabbed list set up; the else branch hides every
        // list-related view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            //Screen views initialization.
            initScreen(getView());

            //First check selected tab.
            if (savedInstanceState == null) {
                //First initialization.
                currentlyViewing = BASIC_VIEW;
            } else {
                // Any saved value other than the advanced key, including a missing one, falls back
                // to the basic tab.
                currentlyViewing =
                        ADVANCED_VIEW.equals(savedInstanceState.getString(CURRENTLY_VIEWING_KEY))
                                ? ADVANCED_VIEW : BASIC_VIEW;
            }

            //Init related loaders.
            getLoaderManager().initLoader(BASIC_LOADER, null, this).forceLoad();
            // forceLoad starts a fresh load even when initLoader hands back a loader that already
            // exists for the id.
            getLoaderManager().initLoader(ADVANCED_LOADER, null, this).forceLoad();

            //Adapters creation.
            mPermissionsAdapter = new PermissionsMapAdapter(getActivity());
            mPermissionsBasicAdapter = new PermissionsBasicMapAdapter(getActivity());

            //Activate the current adapter.
            list.setAdapter(ADVANCED_VIEW.equals(currentlyViewing)
                    ? mPermissionsAdapter : mPermissionsBasicAdapter);

            //Hide the list prior to loader finishing.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // The spinner stays up until onLoadFinished swaps it for the list.
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);

            // Applies the enabled states and background for the tab restored above.
            formatTabs();
        }else{
            // The list is still bound here so onCreateLoader and onLoadFinished can hide it; the
            // tab views are not looked up on this path.
            initScreen(getView());


            // Hides the tabs, selector background, spinner and list, leaving only the subtitle
            // filled in onCreateView.
            getView().findViewById(R.id.debriefing_subtitle).setVisibility(View.GONE);
            getView().findViewById(R.id.basic_permissions_button).setVisibility(View.GONE);
            getView().findViewById(R.id.advanced_permissions_button).setVisibility(View.GONE);
            getView().findViewById(R.id.fondo_selector_permisos).setVisibility(View.GONE);
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both loaders on each resume so the data is read again; getLoader returns null
        // for an id that initLoader has not yet registered, hence the checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (getLoaderManager().getLoader(BASIC_LOADER) != null) {
                getLoaderManager().getLoader(BASIC_LOADER).forceLoad();
            }
            if (getLoaderManager().getLoader(ADVANCED_LOADER) != null) {
                getLoaderManager().getLoader(ADVANCED_LOADER).forceLoad();
            }
        }
    }

    /**
     * Hides the list behind the spinner while loading, then builds the loader that matches the id;
     * an unknown id gets null.
     */
    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        //Make list not visible and show Spin.
        getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        //Loader creation.
        ComLog.d(LOGTAG, "Creando loader " + id);
        switch (id) {
            case BASIC_LOADER:
                return new PermissionsBasicLoader(getActivity());
            case ADVANCED_LOADER:
                return new PermissionsLoader(getActivity());
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Object> loader, final Object data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            //Fill related adapter.
            switch (loader.getId()) {
                case BASIC_LOADER:
                    // The loader result is cast to a raw Map and replaces the adapter's data; the
                    // child click listener is switched only when this tab is the one on screen, so
                    // the visible tab keeps its own click handling.
                    mPermissionsBasicAdapter.addAll((Map) data);
                    if (BASIC_VIEW.equalsIgnoreCase(currentlyViewing)) {
                        list.setOnChildClickListener(mPermissionsBasicAdapter);
                    }
                    break;
                case ADVANCED_LOADER:
                    mPermissionsAdapter.addAll((Map) data);
                    if (ADVANCED_VIEW.equalsIgnoreCase(currentlyViewing)) {
                        list.setOnChildClickListener(mPermissionsAdapter);
                    }
                    break;
                default:
                    break;
            }

            //Loader data has been posted, show it.
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            // Runs once per finished loader, so twice with both loaders; the result depends only
            // on currentlyViewing.
            formatTabs();
        }else{
            //The list is not used on this version; keep everything hidden.
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object> loader) {
        // No action.
    }

    /**
     * Builds the help dialog body: a padded vertical layout holding one TextView with the
     * permissions help string rendered from HTML.
     */
    @Override
    public View createHelpDialogContent(final Context context) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(LINEAR_LAYOUT_PADDING, LINEAR_LAYOUT_PADDING,
                LINEAR_LAYOUT_PADDING, LINEAR_LAYOUT_PADDING);
        //Element building.
        TextView tv = new TextView(context);
        tv.setTextAppearance(context, R.style.DialogTextBody);
        tv.setText(Html.fromHtml(context.getString(R.string.dialog_permissions)));
        ll.addView(tv);

        return ll;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        //To keep the track of what adapter is being utilized.
        outState.putString(CURRENTLY_VIEWING_KEY, currentlyViewing);
        // Stores the tab key that onActivityCreated reads back when the fragment is recreated.
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the list on all versions and, below Android 11, the two tab views, each with its own
     * Switcher; formatTabs and the switch methods use these fields, so this must run first.
     */
    private void initScreen(View rootView) {
        // General overview of the UX initialization.
        list = (ExpandableListView) rootView.findViewById(android.R.id.list);
        list.setOnChildClickListener(mPermissionsBasicAdapter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            basicSwitch = (TextView) rootView.findViewById(R.id.basic_permissions_button);
            advancedSwitch = (TextView) rootView.findViewById(R.id.advanced_permissions_button);
            selectorBackground = rootView.findViewById(R.id.fondo_selector_permisos);
            basicSwitch.setOnClickListener(new Switcher());
            advancedSwitch.setOnClickListener(new Switcher());
        }
    }

    /**
     * Updates the tab state and styling first, then shows the basic adapter and routes child
     * clicks to it, which open the details screen of the clicked app.
     */
    private void switchToBasic() {
        currentlyViewing = BASIC_VIEW;
        formatTabs();
        list.setAdapter(mPermissionsBasicAdapter);
        list.setOnChildClickListener(mPermissionsBasicAdapter);
    }

    /**
     * Same sequence as switchToBasic, but with the advanced adapter, which also handles its own
     * child clicks.
     */
    private void switchToAdvanced() {
        currentlyViewing = ADVANCED_VIEW;
        formatTabs();
        list.setAdapter(mPermissionsAdapter);
        list.setOnChildClickListener(mPermissionsAdapter);
    }

    /**
     * Disables the tab already on screen so it cannot be clicked again, and picks the selector
     * background that matches that side.
     */
    private void formatTabs() {
        //Select proper tab.
        if (BASIC_VIEW.equals(currentlyViewing)) {
            basicSwitch.setEnabled(false);
            advancedSwitch.setEnabled(true);
            selectorBackground.setBackgroundResource(R.drawable.tab_selected);
        } else {
            basicSwitch.setEnabled(true);
            advancedSwitch.setEnabled(false);
            selectorBackground.setBackgroundResource(R.drawable.tab_selected_backwards);
        }
    }

    /**
     * Listener for switching between basic and advanced views.
     */
    private class Switcher implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Both tabs share this class; the clicked view id picks the target tab, and any other
            // id is ignored.
            if (v.getId() == R.id.basic_permissions_button) {
                switchToBasic();
            } else if (v.getId() == R.id.advanced_permissions_button) {
                switchToAdvanced();
            }
        }
    }



}
