/*
 * Groups connection log entries by their comparing uid and shows them in an expandable list. Each
 * group is one uid, headed by the package names of its first entry, and each child is one
 * connection line. update rebuilds the shared connections map from a full list of actions, and
 * every getter then maps a group position back to a uid key by walking that map in insertion
 * order. Group headers are styled as root, single package or shared uid, and take the danger color
 * when any child is dangerous. Tapping a child opens an IP info dialog for its host through the
 * fragment.
 */
package es.dravaza.conanmobile.service.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.adapters.AppsAdapterSimple;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;
import es.dravaza.conanmobile.service.ServiceFragment;
import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;
import es.dravaza.conanmobile.service.bean.actions.LogAction;
import es.dravaza.conanmobile.utils.IpInfoDialogBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This adapter is the one holding the socket/connections data. This one differs - only slightly - from the
 * remaining one that is used in this screen.
 * 
 */
public final class ServiceConnectionsAdapter extends AbstractServiceBaseAdapter implements
        ExpandableListView.OnChildClickListener {

    /**
     * Here it only sets the initial capacity of the map; it does not limit how many groups or
     * entries update stores.
     */
    public static final int MAX_CONN = 300 * 10;


    /**
     * Maps each uid to that uid's connections. LinkedHashMap keeps keys in first-insertion order,
     * which keeps group positions stable between calls to getGroupId. Each list holds at least one
     * entry, because a list is only created together with its first entry.
     */
    private final transient Map<Long, List<ConnectionLogAction>> connections = new LinkedHashMap<Long, List<ConnectionLogAction>>(
            MAX_CONN );

    /**
     * Fragment handed to IpInfoDialogBuilder when a child is tapped.
     */
    private ServiceFragment servFragment = null;


    public ServiceConnectionsAdapter(Context ctx, ServiceFragment servFrag) {
        super( ctx );

        // Reference to the original fragment
        this.servFragment = servFrag;
    }


    /**
     * Rebuilds rather than merges: the map is cleared first, so newActions must be the whole log
     * each time. For example, actions for uids 1000, 10050 and 1000 yield two groups: 1000 with
     * two children, then 10050 with one.
     */
    @Override
    public void update( List<LogAction> newActions ) {
        this.connections.clear();
        // keySet is a live view of the map, so the contains check below sees keys put earlier in
        // the same loop.
        final Set<Long> keys = this.connections.keySet();

        // Proceses all logs
        for ( LogAction ct : newActions ) {
            // Discarding non-connection LogAction
            if ( !(ct instanceof ConnectionLogAction) ) {
                // Actions that are not connection logs are left out of this adapter entirely.
                continue;
            }

            final ConnectionLogAction connLog = (ConnectionLogAction) ct;

            // New or updating old one
            if ( keys.contains( (long) connLog.getComparingUid() ) ) {
                // Appending keeps each group's children in the order they appear in newActions.
                this.connections.get( (long) connLog.getComparingUid() ).add( connLog );
            } else {
                final List<ConnectionLogAction> newList = new ArrayList<ConnectionLogAction>();
                newList.add( connLog );
                this.connections.put( (long) connLog.getComparingUid(), newList );
            }
        }

        // Tells the list to query counts and views again after the map was rebuilt.
        this.notifyDataSetChanged();
    }


    /**
     * Datasets reference
     */
    @Override
    public long getGroupId( int groupPosition ) {
        // Turns a group position into a uid by walking the keys in insertion order and returning
        // the key at that position, so each call takes time linear in the group count. With keys
        // [1000, 10050], position 1 returns 10050. A position past the end, or any position when
        // the map is empty, returns -1, which matches no key.
        int counter = 0;
        for ( Long key : this.connections.keySet() ) {
            if ( groupPosition == counter ) {
                return key;
            }
            counter++;
        }
        return -1;
    }


    @Override
    public Object getGroup( int groupPosition ) {
        // Returns that uid's list. For an out-of-range position the -1 key is absent, and the map
        // yields null.
        return this.connections.get( getGroupId( groupPosition ) );
    }


    @Override
    public int getGroupCount() {
        return this.connections.size();
    }


    /**
     * View creation
     */
    @Override
    public View getGroupView( int groupPosition, boolean bexpanded, View convertView, ViewGroup parent ) {
        // Inflates only when the list offers no recycled row; a recycled row is restyled below.
        if ( convertView == null ) {
            convertView = this.getLayoutInflater().inflate( R.layout.element_smallicon_title_subtitle_moreinfo, null );
        }
        // The header is built from the first entry's package names, which is valid because every
        // list has at least one entry. The uid itself is passed for shared-uid titles.
        this.formatGroup( convertView, this.connections.get( this.getGroupId( groupPosition ) ).get( 0 )
                .getHumanPackage(),
                this.getGroupId( groupPosition ), this.getContext() );
        // Color
        this.formatDangerousGroup( convertView, this.isGroupDangerous( this.getGroupId( groupPosition ) ) );
        return convertView;
    }


    /**
     * Style for children
     */
    @Override
    public Object getChild( int groupPosition, int childPosition ) {
        // Children are indexed directly within the uid's list, in the order update appended them.
        return this.connections.get( this.getGroupId( groupPosition ) ).get( childPosition );
    }


    @Override
    public long getChildId( int groupPosition, int childPosition ) {
        return childPosition;
    }


    @Override
    public int getChildrenCount( int groupPosition ) {
        return this.connections.get( this.getGroupId( groupPosition ) ).size();
    }


    @Override
    public View getChildView( int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent ) {
        // Child view
        if ( convertView == null ) {
            convertView = this.getLayoutInflater().inflate( R.layout.element_simple_textview, null );
        }

        // Instance properties
        final ConnectionLogAction conn = (ConnectionLogAction) this.getChild( groupPosition, childPosition );
        final TextView textView = (TextView) convertView;

        textView.setText( conn.getLogMessage( this.getContext() ) );

        // Detecting dangerous connection
        if ( conn.isDangerous() ) {
            // Both branches set a color because a recycled row may still carry the danger color of
            // an earlier child.
            textView.setTextColor( this.getContext().getResources().getColor( R.color.IpDangerousColor ) );
        } else {
            textView.setTextColor( this.getContext().getResources().getColor( R.color.NormalTextColor ) );
        }

        // Delivering view
        return convertView;
    }


    /**
     * Methods for browsing ones
     */
    private void formatRootPackage( View convert, Context context, String packageName ) {
        // Icon
        convert.findViewById( R.id.show_group_members ).setVisibility( View.INVISIBLE );
        ((ImageView) convert.findViewById( R.id.icon )).setImageDrawable( StaticResolver.packageIcon( context, "" ) );
        // Text
        ((TextView) convert.findViewById( R.id.title )).setText( packageName );
        ((TextView) convert.findViewById( R.id.subtitle )).setText( context.getString( R.string.service_system_user ) );
        ((TextView) convert.findViewById( R.id.subtitle )).setTextAppearance( this.getContext(), R.style.ourText );
    }


    /**
     * Sets the icon first, then the installed check decides what follows. An installed package
     * keeps that icon and shows its label and package name. Otherwise the icon is swapped for the
     * uninstalled one and the raw package name is shown, for logs whose package is no longer
     * present.
     */
    private void formatSimplePackage( View convert, Context context, String packageName ) {
        // Icon
        convert.findViewById( R.id.show_group_members ).setVisibility( View.INVISIBLE );
        ((ImageView) convert.findViewById( R.id.icon )).setImageDrawable( StaticResolver.packageIcon( context,
                packageName ) );

        if ( StaticResolver.appIsInstalled( context, packageName ) ) { // Checking if its installed
            // Icon
            ((ImageView) convert.findViewById( R.id.icon )).setImageDrawable( StaticResolver.packageIcon( context,
                    packageName ) );
            // Text
            ((TextView) convert.findViewById( R.id.title )).setText( StaticResolver.packageLabel( context, packageName,
                    false ) );
            ((TextView) convert.findViewById( R.id.subtitle )).setText( packageName );
            ((TextView) convert.findViewById( R.id.subtitle )).setTextAppearance(
                    this.getContext(), R.style.ourText );
        } else { // Application is legacy - uninstalled - but its connection log still exists
            // Icon
            ((ImageView) convert.findViewById( R.id.icon )).setImageResource( R.drawable.ic_uninstalled_app );
            // Text
            ((TextView) convert.findViewById( R.id.title )).setText( packageName );
            ((TextView) convert.findViewById( R.id.subtitle )).setText( R.string.service_app_uninstalled );
            ((TextView) convert.findViewById( R.id.subtitle )).setTextAppearance(
                    this.getContext(), R.style.ourText );
        }
    }


    /**
     * Only the title is colored; the color resource id is picked first and then resolved once
     * through the resources.
     */
    private void formatDangerousGroup( View convert, boolean dangerous ) {
        // Title color
        int color = R.color.NormalTextColor;
        if ( dangerous ) {
            color = R.color.IpDangerousColor;
        }

        // Text coloring
        ((TextView) convert.findViewById( R.id.title )).setTextColor( this.getContext().getResources()
                .getColor( color ) );
    }


    /**
     * Styles a header for a uid with several packages. With more than one member the group icon
     * and the members button are shown; otherwise the button is hidden. The title is the uid's
     * resolved name when uidToString gives one, else the formatted user id string. The subtitle
     * follows the same choice: system user for a resolved name, app group otherwise.
     */
    private void formatSharedUser( View convert, final Context context, final String[] groupMembers,
            long groupDataUid ) {
        // Icon and subtitle - group
        if ( groupMembers.length > 1 ) {
            convert.findViewById( R.id.show_group_members ).setVisibility( View.VISIBLE );
            ((ImageView) convert.findViewById( R.id.icon )).setImageResource( R.drawable.ic_app_group );
        } else {
            convert.findViewById( R.id.show_group_members ).setVisibility( View.INVISIBLE );
            ((ImageView) convert.findViewById( R.id.icon )).setImageDrawable( StaticResolver.packageIcon( context, "" ) );
        }

        // Text
        // --- Title
        String uidAsStr = StaticResolver.uidToString( groupDataUid, context );
        ((TextView) convert.findViewById( R.id.title )).setText( uidAsStr != null ? uidAsStr
                : context.getResources().getString(
                        R.string.service_user_id, groupDataUid ) );

        // --- Subtitle
        ((TextView) convert.findViewById( R.id.subtitle )).setText( uidAsStr != null ? context.getResources()
                .getString( R.string.service_system_user ) : context
                .getString( R.string.service_app_group ) );
        ((TextView) convert.findViewById( R.id.subtitle )).setTextAppearance( this.getContext(), R.style.ourText );

        // Onclick
        convert.findViewById( R.id.show_group_members ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The listener captures this header's own members, so a recycled row gets a fresh
                // listener each time it is bound.
                showGroupMembersDialog( context, groupMembers );
            }
        } );
    }


    /**
     * Chooses the header style from the member array. A null array leaves the row untouched. A
     * single member named "*root*" gets the root style, any other single member gets the package
     * style, and every other length, zero included, gets the shared-uid style.
     */
    private void formatGroup( View convert, String[] groupMembers, long groupDataUid, Context context ) {
        if ( groupMembers != null ) {
            if ( groupMembers.length == 1 ) {
                // Checking root user
                if ( "*root*".equals( groupMembers[0] ) ) {
                    // Root format
                    this.formatRootPackage( convert, context, groupMembers[0] );
                } else {
                    // Installed package - installed or uninstalled
                    this.formatSimplePackage( convert, context, groupMembers[0] );
                }
            } else {
                // Icon for shared user id
                this.formatSharedUser( convert, context, groupMembers, groupDataUid );
            }
        }
    }


    /**
     * This method pops up a dialog showing all the packages names
     * 
     * @param context
     * @param packagesString
     */
    private void showGroupMembersDialog( final Context context, final String[] packagesString ) {
        // Preparing
        final AlertDialog.Builder builder = new AlertDialog.Builder( context );
        // The dialog can be closed by back, by the neutral button or by touching outside.
        builder.setCancelable( true ).setNeutralButton( R.string.dialogs_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int id ) {
                dialog.dismiss();
            }
        } );
        // With no names only the title is shown. With one name it is appended to the title. With
        // two or more, the names are listed in a ListView backed by AppsAdapterSimple.
        if ( packagesString == null ) {
            builder.setTitle( context.getString( R.string.service_group_members ) );
        } else if ( packagesString.length == 1 ) {
            builder.setTitle( context.getString( R.string.service_group_members ) + " " + packagesString[0] );
        } else {
            final ListView packagesView = new ListView( context );
            packagesView.setCacheColorHint( 0 );
            final AppsAdapterSimple pkgAdapter = new AppsAdapterSimple( context, packagesString, false );
            packagesView.setAdapter( pkgAdapter );

            // Setting title and view
            builder.setTitle( context.getString( R.string.service_group_members ) );
            builder.setView( packagesView );
        }
        // Showing
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside( true );
        dialog.show();
    }


    /**
     * Used for determining if an application group has a dangerous IP connection or not
     * 
     * @return true if there is any dangerous conns. false otherwise
     */
    private boolean isGroupDangerous( long groupIndex ) {
        // Scanning packages in group
        for ( final ConnectionLogAction groupMember : this.connections.get( groupIndex ) ) {
            // Stops at the first dangerous connection. groupIndex here is the uid key from
            // getGroupId, not a list position.
            if ( groupMember.isDangerous() ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Method that contains the listener for the IP element of a child
     */
    @Override
    public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id ) {
        // Retrieving the IP info from the connection log
        final ConnectionLogAction conn = (ConnectionLogAction) this.getChild( groupPosition, childPosition );

        // Launching an ipinfo dialog
        new IpInfoDialogBuilder( this.servFragment ).buildIpInfoDialog( conn.getHumanHost() );

        // The tapped child's host goes to IpInfoDialogBuilder along with the fragment; returning
        // true marks the click as handled.
        return true;
    }


    @Override
    public boolean isChildSelectable( int groupPosition, int childPosition ) {
        // Children must stay selectable for taps on them to reach onChildClick.
        return true;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }
}
