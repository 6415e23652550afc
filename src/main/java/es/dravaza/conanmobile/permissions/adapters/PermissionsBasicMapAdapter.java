/*
 * Feeds an ExpandableListView with one group per permission category and one child per package
 * name in that category, built from a map of category key to package names. Group positions come
 * from the fixed INDEXES order, so group N always shows category INDEXES.get(N) with its title,
 * icon and app count. Children resolve each package name to a label and a 48-pixel icon through
 * StaticResolver. A category with no packages shows a single "no apps" row. The adapter is also
 * the child click listener and opens the system details screen of the clicked package.
 */
package es.dravaza.conanmobile.permissions.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link android.widget.ExpandableListAdapter} that receives, per permission group, the packages
 * using it and creates the rendering definition for each list element.
 */
public class PermissionsBasicMapAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnChildClickListener {

    /**
     * Permission group keys.
     */
    private static final String GPS = "gps";
    /**
     * Keys must match those of the map given to addAll; getChildrenCount treats a missing key as a
     * group with zero rows, while getGroup and getChild read the key's list directly.
     */
    private static final String ACCOUNTS = "accounts";
    private static final String CONTACTS = "contacts";
    private static final String INTERNET = "internet";
    private static final String SMS = "sms";
    private static final String RECORDING = "multimedia_capture";
    private static final String NAVIGATION_HISTORY = "nav_history";
    private static final String TELEPHONE = "call";
    private static final String MAIL = "mail";
    /**
     * Indexes which are correctly ordered in order to be released to screen.
     */
    private static final List<String> INDEXES = Arrays
            .asList(GPS, ACCOUNTS, CONTACTS,
                    INTERNET, SMS, RECORDING,
                    NAVIGATION_HISTORY, TELEPHONE, MAIL);


    /**
     * Target size, in pixels, of each child icon after scaleBitmap.
     */
    private static final int HEIGHT = 48;
    private static final int WIDTH = 48;
    /**
     * Data structure to be displayed.
     */
    private transient Map<String, List<String>> data = new TreeMap<String, List<String>>();
    /**
     * The context of the activity that initiated the adapter.
     */
    private final transient Context context;

    /**
     * Constructor.
     *
     * @param context The context that managed this control.
     */
    public PermissionsBasicMapAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Replaces the inner structure with the given map and releases it to
     * {@link ExpandableListView}.
     *
     * @param stats The structure to be included.
     */
    public void addAll(final Map<String, List<String>> stats) {
        // Keeps the given map itself rather than a copy, then tells the list to redraw; a null map
        // gives zero groups.
        this.data = stats;
        this.notifyDataSetChanged();
    }

    /**
     * Drops the inner structure.
     */
    public void clear() {
        // With data null, getGroupCount and getChildrenCount both report zero, so the list shows
        // nothing.
        this.data = null;
        this.notifyDataSetChanged();
    }

    /*
     * Utilidad para escalar los iconos.
     */
    private Drawable scaleBitmap(final Drawable drawable) {
        // Only bitmap drawables are resized, to 48 by 48 without filtering, and rewrapped with the
        // application's resources; any other drawable type is returned as given.
        if ((drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, HEIGHT, WIDTH, false);
            return new BitmapDrawable(context.getApplicationContext().getResources(), bitmapScaled);
        } else {
            return drawable;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // An empty category yields null, which getChildView renders as the "no apps" row.
        if (data.get(INDEXES.get(groupPosition)).isEmpty()) {
            return null;
        }
        String appInfo = data.get(INDEXES.get(groupPosition)).get(childPosition);

        String appName = StaticResolver.packageLabel(context, appInfo, false);

        Drawable icon = scaleBitmap(StaticResolver.packageIcon(context, appInfo));

        // When the resolved label equals the package name, the package becomes the title and the
        // subtitle is empty; otherwise the label is the title and the package is the subtitle. For
        // example, label "Notes" for package org.sample.notes gives title "Notes" and subtitle
        // "org.sample.notes".
        return new Group(appName.equals(appInfo) ? appInfo : appName,
                appInfo.equals(appName) ? "" : appInfo, icon);
    }

    @Override
    public View getChildView(
            final int groupPosition,
            final int childPosition,
            final boolean isLastChild,
            final View convertView,
            final ViewGroup parent) {
        //If destruction of view; recreation.
        View view = convertView;
        // Inflates only when the list offers no recycled row; setTagToConvertView stores the
        // holder, so recycled rows skip the view lookups.
        if (view == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.element_moreinfo_twolines, null);
            setTagToConvertView(view);
        }

        //Reuse of view and object fill.
        Group item = (Group) getChild(groupPosition, childPosition);
        ViewHolder holder = (ViewHolder) view.getTag();
        //If no item created; show message.
        if (item == null) {
            // Title and icon are cleared so a recycled row does not keep the previous app's
            // values.
            holder.getTitle().setText("");
            holder.getIcon().setImageDrawable(null);
            holder.getSubtitle().setText(R.string.permission_no_apps);
        } else {
            holder.getTitle().setText(item.getGroupName());
            holder.getSubtitle().setText(item.getGroupDesc());
            holder.getIcon().setImageDrawable(item.getGroupIcon());
        }
        return view;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are plain positions; with hasStableIds false, the list does not rely on them across
        // data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // A null map or a missing key gives no rows, and an empty list still gives one row for the
        // "no apps" message; list sizes 0, 1 and 4 give 1, 1 and 4 rows.
        if (data == null || !data.containsKey(INDEXES.get(groupPosition))) {
            return 0;
        }
        return data.get(INDEXES.get(groupPosition)).size() == 0 ? 1
                : data.get(INDEXES.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        String title = INDEXES.get(groupPosition);
        // The subtitle is the plural app-count string; a list of 3 packages selects the quantity
        // form for 3 and formats the number 3 into it.
        String desc = context.getResources()
                .getQuantityString(R.plurals.apps_contained, data.get(title).size(),
                        data.get(title).size());
        // The nine keys are matched in turn, each giving its own title string and drawable.
        if (GPS.equalsIgnoreCase(INDEXES.get(groupPosition))) {
            return new Group(context.getString(R.string.perms_gps_usage), desc,
                    context.getResources().getDrawable(R.drawable.permisos_location));
        } else {
            if (ACCOUNTS.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                return new Group(context.getString(R.string.perms_accounts_access), desc,
                        context.getResources().getDrawable(R.drawable.permisos_account));
            } else {
                if (CONTACTS.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                    return new Group(context.getString(R.string.perms_contacts_access), desc,
                            context.getResources().getDrawable(R.drawable.permisos_contacts));
                } else {
                    if (INTERNET.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                        return new Group(context.getString(R.string.perms_internet_access), desc,
                                context.getResources().getDrawable(R.drawable.permisos_connection));
                    } else {
                        if (SMS.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                            return new Group(context.getString(R.string.perms_read_write_sms), desc,
                                    context.getResources().getDrawable(R.drawable.permisos_sms));
                        } else {
                            if (RECORDING.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                                return new Group(context
                                        .getString(R.string.perms_audio_video_recording), desc,
                                        context.getResources().getDrawable(R.drawable.permisos_camera));
                            } else {
                                if (NAVIGATION_HISTORY.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                                    return new Group(context.getString(R.string
                                            .perms_read_write_navigation_history), desc, context
                                            .getResources().getDrawable(R.drawable.permisos_history));
                                } else {
                                    if (TELEPHONE.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                                        return new Group(context
                                                .getString(R.string.perms_telephone_access), desc,
                                                context.getResources().getDrawable(R.drawable.permisos_phone));
                                    } else {
                                        if (MAIL.equalsIgnoreCase(INDEXES.get(groupPosition))) {
                                            return new Group(context
                                                    .getString(R.string.perms_read_mail), desc,
                                                    context.getResources().getDrawable(R.drawable.permisos_email));
                                        } else {
                                            return null;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        // The group count comes from the map size while group contents come from INDEXES
        // positions, so a map with 2 keys shows the first two categories of INDEXES, GPS and
        // accounts.
        return data == null ? 0 : data.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(
            final int groupPosition,
            final boolean isExpanded,
            final View convertView,
            final ViewGroup parent) {
        //If destruction of view; recreation.
        View view = convertView;
        if (view == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group rows use their own layout but the same title, subtitle and icon ids, so the
            // same holder works for both.
            view = inflater.inflate(R.layout.element_smallicon_title_subtitle, null);
            setTagToConvertView(view);
        }

        //Reuse of view and object fill.
        Group g = (Group) getGroup(groupPosition);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.getTitle().setText(g.getGroupName());
        holder.getSubtitle().setText(g.getGroupDesc());
        holder.getIcon().setImageDrawable(g.getGroupIcon());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Every child row, including the "no apps" row, can be clicked; onChildClick does nothing
        // for the latter.
        return true;
    }

    @Override
    public boolean onChildClick(
            final ExpandableListView parent, final View v, final int groupPosition,
            final int childPosition, final long id) {
        //The only child of an empty group is the "no apps" row; nothing to open.
        if (data.get(INDEXES.get(groupPosition)).isEmpty()) {
            return true;
        }
        //Click on an item opens the details screen of the installed app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // API 9 and later use the public details-settings action, with a package: URI built
            // from the clicked package name.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + data.get(INDEXES.get(groupPosition)).get(childPosition)));
            context.startActivity(i);
        } else {
            // Redireccion a la ficha de la aplicacion instalada
            Intent i = new Intent();
            // El nombre del extra con el paquete es distinto en FroYo
            final String appPackageName = (Build.VERSION.SDK_INT == Build
                    .VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
            i.setAction(Intent.ACTION_VIEW);
            // Older releases start the settings details activity by class name, with the package
            // carried in the extra whose key was chosen above.
            i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            i.putExtra(appPackageName, data.get(INDEXES.get(groupPosition)).get(childPosition));
            this.context.startActivity(i);
        }
        // Returns true in every branch, so the list treats each child click as consumed.
        return true;
    }

    /**
     * Utility class that keeps view references as a tag of the UI element.
     */
    private static class ViewHolder {
        /**
         * Description of the element.
         */
        private final transient TextView subtitle;
        /**
         * Title of the element.
         */
        private final transient TextView title;
        /**
         * Icon of the permission.
         */
        private final transient ImageView icon;

        /**
         * Constructor.
         *
         * @param title    Title of the permission.
         * @param subtitle Subtitle of the permission.
         * @param icon     Icon of the permission.
         */
        public ViewHolder(
                final TextView title, final TextView subtitle, final ImageView icon) {
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
        }

        /**
         * @return the subtitle
         */
        public TextView getSubtitle() {
            return subtitle;
        }

        /**
         * @return the title
         */
        public TextView getTitle() {
            return title;
        }

        /**
         * @return the icon
         */
        public ImageView getIcon() {
            return icon;
        }
    }

    /**
     * Each view is looked up by id and kept only if it has the expected type, otherwise null; both
     * row layouts need title, subtitle and icon views of those types for the holder getters to
     * return usable views.
     */
    private void setTagToConvertView(View view) {
        TextView tvTitle = view.findViewById(R.id.title) instanceof TextView ? (TextView) view.findViewById(R.id.title) : null;
        TextView tvSubTitle = view.findViewById(R.id.subtitle) instanceof TextView ? (TextView) view.findViewById(R.id.subtitle) : null;
        ImageView imgIcon = view.findViewById(R.id.icon) instanceof ImageView ? (ImageView) view.findViewById(R.id.icon) : null;
        view.setTag(new ViewHolder(tvTitle, tvSubTitle, imgIcon));
    }

}
