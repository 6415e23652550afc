/*
 * Shows the whitelisted numbers in a list, with an empty-state view when there are none, and lets
 * the user add numbers through a dialog. onCreate sets up the title area according to the API
 * level, sets the layout and then calls refreshList, which builds a fresh WhitelistStore and
 * adapter on every call. On devices older than Honeycomb, a custom title bar supplies the add
 * button. On newer devices, the options menu's whitelist_add item opens showAddDialog. The
 * dialog's confirm and cancel listeners receive this activity.
 */
package es.dravaza.conanmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import es.dravaza.conanmobile.monitoring.io.WhitelistStore;

import java.util.List;

/**
 * Screen that lists the whitelisted numbers and lets the user add new ones.
 */
public class WhitelistActivity extends Activity {

    private transient ListView listView;
    transient WhitelistStore whitelistStore;

    /**
     * Needs the content view set and listView assigned first, because it uses findViewById and
     * setAdapter. Each call reads the numbers from storage again and swaps in a new adapter, so
     * calling it after a change rebuilds the whole list. The empty view is shown exactly when the
     * stored list has no entries.
     */
    final void refreshList() {
        //A new manager is launched to refresh lists
        whitelistStore = new WhitelistStore();
        List whitelistList = whitelistStore.getNumbers(this);
        if (whitelistList.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
        WhitelistAdapter localWhitelistAdapter = new WhitelistAdapter(this, this, whitelistList);
        listView.setAdapter(localWhitelistAdapter);
    }

    /* Dialog that opens when the key is pressed */
    final void showAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same inflated view is given to both setView and ConfirmAddClickListener, so the
        // listener works on the view the user typed into.
        View view = inflater.inflate(R.layout.whitelist_add, null);
        builder.setTitle(R.string.whitelist_add_dialog_title)
               .setView(view)
               .setCancelable(true)
               .setPositiveButton(android.R.string.yes, new ConfirmAddClickListener(this, view))
               .setNegativeButton(android.R.string.no, new CancelAddClickListener(this)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the custom title is requested
        // here and its layout is set after the content view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            // On Honeycomb and later, the action bar's title and subtitle are blanked and hidden,
            // and the add action comes from the options menu instead.
            getActionBar().setSubtitle("");
            getActionBar().setTitle("");
            getActionBar().setDisplayShowTitleEnabled(false);
        }
        setContentView(R.layout.whitelist_configuration_menu);

        // Must be assigned before refreshList, which calls setAdapter on it.
        listView = (ListView) findViewById(R.id.listview);
        refreshList();
        listView.setOnItemClickListener(new WhitelistItemClickListener(this));
        
        //  Without an action bar, a custom title bar with its own add button is used
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The title layout is only attached after setContentView, so the whitelist_add button
            // can be found only after this call.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_whitelist);
            findViewById(R.id.whitelist_add).setOnClickListener(new AddButtonClickListener(this));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.whitelist_action_bar, menu);
        // Returning true lets the inflated whitelist_add item be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Returns true when the add item was handled; any other item is left to the superclass,
        // whose result is returned.
        boolean success = true;

        if (menuItem.getItemId() == R.id.whitelist_add) {
            showAddDialog();
        } else {
            success = super.onOptionsItemSelected(menuItem);
        }

        return success;
    }


}
