/*
 * Shows the service's event log as a flat expandable list in which each action is one group with
 * no children. update replaces the shared event list and refreshes the view. getGroupView then
 * picks a left icon from the action's category and writes the action's message. Wi-Fi rows also
 * get a more-info icon and a click that opens an explanatory dialog, and every other row has that
 * click removed.
 */
package es.dravaza.conanmobile.service.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.service.events.calls.CallEvent;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.service.ServiceFragment;
import es.dravaza.conanmobile.service.bean.actions.LogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * In the first tab comes the events adapter, which easily manages the events over the system.
 * 
 */
public final class ServiceEventsAdapter extends AbstractServiceBaseAdapter {

    /**
     * Holds the actions in the order given to update; group positions index straight into it.
     */
    private final transient List<LogAction> events = new ArrayList<LogAction>();

    private ServiceFragment servFragment = null;


    public ServiceEventsAdapter(Context ctx, ServiceFragment servFrag) {
        super( ctx );

        // Setting the main servFragment reference
        this.servFragment = servFrag;
    }


    @Override
    public void update( List<LogAction> newActions ) {
        // Unlike the connections adapter, every action is kept whatever its type, and the old
        // contents are dropped first.
        this.events.clear();
        this.events.addAll( newActions );

        this.notifyDataSetChanged();
    }


    /**
     * Datasets reference
     */
    @Override
    public long getGroupId( int groupPosition ) {
        // Group ids are list positions.
        return groupPosition;
    }


    @Override
    public Object getGroup( int groupPosition ) {
        return this.events.get( groupPosition );
    }


    @Override
    public int getGroupCount() {
        return this.events.size();
    }


    /**
     * View creation
     */
    @Override
    public View getGroupView( int groupPosition, boolean bexpanded, View convertView, ViewGroup parent ) {
        if ( convertView == null ) {
            convertView = this.getLayoutInflater().inflate( R.layout.element_simple_textview, null );
        }

        // Instance properties
        final LogAction event = (LogAction) this.getGroup( groupPosition );
        final TextView textView = (TextView) convertView;
        /*
         * A category drawable is attached; wifi logs also get a popup trigger
         */
        this.setUpTriggers( textView, this.getContext(), this.chooseDrawable( event ) );
        // The icon and click are reset on every bind, so a recycled row never keeps another
        // category's icon or popup.
        textView.setText( event.getLogMessage( this.getContext() ) );

        return convertView;
    }


    /**
     * Used for attaching log triggers, popups, and other components to an event.
     * 
     * @param textView Textview holding the event#toString value
     * @param ctx Reference to the apps' context
     * @param category Drawable category
     */
    private void setUpTriggers( View textView, final Context ctx, int category ) {
        /*
         * Detecting category and assigning buttons - popups
         */
        if ( category == R.drawable.logs_wifi ) {
            ((TextView) textView).setCompoundDrawablesWithIntrinsicBounds( category, 0, R.drawable.ic_action_moreinfo,
                    0 );
            // Popup
            textView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Preparing the dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
                    // The popup closes by back, by the neutral button or by a touch outside.
                    builder.setCancelable( true ).setNeutralButton( R.string.dialogs_close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int id ) {
                                    dialog.dismiss();
                                }
                            } );
                    // Title and text are string resources parsed as HTML, so their markup is
                    // rendered.
                    builder.setTitle( Html.fromHtml( ctx.getString( R.string.wifi_dang_full_info_title ) ) );
                    builder.setMessage( Html.fromHtml( ctx.getString( R.string.wifi_dang_full_info_text ) ) );

                    // Showing dialog
                    final Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside( true );
                    dialog.show();
                }
            } );
        } else {
            ((TextView) textView).setCompoundDrawablesWithIntrinsicBounds( category, 0, 0, 0 );
            // A recycled row must not keep the Wi-Fi popup.
            textView.setOnClickListener( null );
            // setOnClickListener marks the view clickable even for a null listener, so
            // clickability is switched off explicitly.
            textView.setClickable( false );
        }
    }


    private int chooseDrawable( LogAction event ) {

        // Maps the category string to a drawable resource; for example, "WIFICONNECTION" gives
        // logs_wifi, which setUpTriggers checks for. An unknown category is logged and gets 0,
        // which setCompoundDrawablesWithIntrinsicBounds takes as no icon.
        if ( "FILES".equals( event.getCategory() ) ) {
            return R.drawable.logs_files;
        } else if ( "PKGINSTALL".equals( event.getCategory() ) ) {
            return R.drawable.logs_installation;
        } else if ( "WIFICONNECTION".equals( event.getCategory() ) ) {
            return R.drawable.logs_wifi;
        } else if ( "DANG_IP".equals( event.getCategory() ) ) {
            return R.drawable.logs_dangerous_connection;
        } else if ( "CAB".equals( event.getCategory() ) ) {
            return R.drawable.logs_cab_alert;
        } else if ( CallEvent.CALL.equals( event.getCategory() ) ) {
            return R.drawable.logs_calls;
        } else {
            ComLog.e( "Service; Events; Adapter", "No se reconoce el tipo de acción: " + event.getCategory() );
            return 0;
        }
    }


    /**
     * Methods for browsing ones
     */
    @Override
    public Object getChild( int groupPosition, int childPosition ) {
        // Every group reports zero children, so the child methods only return placeholder values.
        return null;
    }


    @Override
    public long getChildId( int groupPosition, int childPosition ) {
        return 0;
    }


    @Override
    public int getChildrenCount( int groupPosition ) {
        return 0;
    }


    @Override
    public View getChildView( int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent ) {
        return null;
    }


    @Override
    public boolean isChildSelectable( int groupPosition, int childPosition ) {
        // With no children, none are selectable.
        return false;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }
}
