/*
 * Adapter for an expandable list that shows security profile entries in two fixed groups,
 * dangerous and needs attention. It sorts each entry by its danger level into one of two lists,
 * kept in a map keyed by group index, and builds group and child rows from those lists. An empty
 * group shows a single placeholder row. Tapping a child that has detailed info opens a dialog:
 * Wifi entries get a view listing networks by fault flags, and Bluetooth entries get an HTML list
 * of devices by major class. The add and clear methods wrap each change in an invalidated
 * notification followed by a changed notification.
 */
package es.dravaza.conanmobile.securityprofile.adapters;

import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.utils.HtmlUtils;
import es.dravaza.conanmobile.securityprofile.bean.CollapsibleSecurityProfileBluetooth;
import es.dravaza.conanmobile.securityprofile.bean.CollapsibleSecurityProfileWifi;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityProfileAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnChildClickListener {

    private static final String COMMA = ",";
    private static final String HTML_LINE_BREAK = "<br>";
    /**
     * The group constants are both map keys and list positions. getChild, getChildrenCount and
     * getChildView pass groupPosition straight to the map, so danger must stay at position 0 and
     * attention at 1.
     */
    private static final int GROUP_DANGER = 0;
    private static final int GROUP_ATTENTION = 1;
    private final transient Context context;
    /**
     * Both keys are filled in the constructor and never removed, so get for either group never
     * returns null, and getGroupCount stays at 2.
     */
    private final transient Map<Integer, List<SecurityProfileEntry>> allDataEntries;

    public SecurityProfileAdapter(Context context) {
        super();
        this.context = context;
        allDataEntries = new HashMap<Integer, List<SecurityProfileEntry>>();
        allDataEntries
                .put(GROUP_DANGER, new ArrayList<SecurityProfileEntry>());
        allDataEntries.put(GROUP_ATTENTION,
                new ArrayList<SecurityProfileEntry>());
    }

    /**
     * Entries whose danger level is neither DANGEROUS nor NEEDS_ATTENTION are dropped. Nothing
     * checks for duplicates, so adding the same entry twice lists it twice. A null danger level
     * makes the enum switch throw NullPointerException.
     */
    public void add(List<SecurityProfileEntry> dataEntries) {
        this.notifyDataSetInvalidated();
        for (SecurityProfileEntry de : dataEntries) {
            switch (de.getDangerLevel()) {
                case DANGEROUS:
                    allDataEntries.get(GROUP_DANGER).add(de);
                    break;
                case NEEDS_ATTENTION:
                    allDataEntries.get(GROUP_ATTENTION).add(de);
                    break;
                default:
                    break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Each entry is looked up only in the list for its current danger level, and
     * List.remove(Object) removes the first element that is equal to it. If an entry's level
     * changed after it was added, it stays in the old list.
     */
    public void clear(List<SecurityProfileEntry> dataEntries) {
        this.notifyDataSetInvalidated();
        for (SecurityProfileEntry de : dataEntries) {
            switch (de.getDangerLevel()) {
                case DANGEROUS:
                    allDataEntries.get(GROUP_DANGER).remove(de);
                    break;
                case NEEDS_ATTENTION:
                    allDataEntries.get(GROUP_ATTENTION).remove(de);
                    break;
                default:
                    break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Empties both groups but keeps both keys, so the group count and the placeholder rows stay in
     * place.
     */
    public void clear() {
        this.notifyDataSetInvalidated();
        allDataEntries.get(GROUP_ATTENTION).clear();
        allDataEntries.get(GROUP_DANGER).clear();
        this.notifyDataSetChanged();
    }

    /**
     * These checks and counts read the same lists that drive the rows; the counts also set the
     * plural subtitles built in getGroup.
     */
    public boolean hasDangerousEntries() {
        return !allDataEntries.get(GROUP_DANGER).isEmpty();
    }

    public boolean hasAttentionEntries() {
        return !allDataEntries.get(GROUP_ATTENTION).isEmpty();
    }

    public int getDangerEntriesCount() {
        return allDataEntries.get(GROUP_DANGER).size();
    }

    public int getAttentionEntriesCount() {
        return allDataEntries.get(GROUP_ATTENTION).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // An empty group returns null here. getChildrenCount reports one row for that group, so
        // the placeholder row at position 0 gets null, and getChildView and onChildClick treat
        // null as "no results".
        if (allDataEntries.get(groupPosition).isEmpty()) {
            return null;
        }
        return allDataEntries.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the position within the group, so the same id repeats across groups and
        // moves when entries are added or removed.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final View v;
        // A recycled convertView already carries its ItemHolder as its tag, so the lookups and the
        // instanceof checks run only when a new row is inflated.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.element_moreinfo_singleline, null);
            final View icon = v.findViewById(R.id.icon);
            final View content = v.findViewById(R.id.text);
            // If the layout's view is not of the expected type, the holder gets null, and the
            // setText or setVisibility calls below would then throw.
            final ImageView imageIcon = icon instanceof ImageView ? (ImageView) icon : null;
            final TextView textContent = content instanceof TextView ? (TextView) content : null;
            final ItemHolder holder = new ItemHolder(imageIcon, textContent);
            v.setTag(holder);
        } else {
            v = convertView;
        }

        final SecurityProfileEntry dataEntry = (SecurityProfileEntry) this
                .getChild(groupPosition, childPosition);
        final ItemHolder holder = (ItemHolder) v.getTag();
        // A null entry means the placeholder row of an empty group. It shows the no-results text
        // and hides the icon.
        if (dataEntry == null) {
            holder.text.setText(R.string.profile_cat_no_results);
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.text.setText(dataEntry.getMsg());
            // The icon is shown only when there is detailed info, the same test onChildClick uses
            // before opening a dialog. INVISIBLE keeps the icon's space, so text stays aligned
            // across rows.
            holder.icon.setVisibility(dataEntry.getDetailedInfo() != null
                    ? View.VISIBLE
                    : View.INVISIBLE);
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty group reports one child so that the placeholder row appears. For example, 0
        // entries gives 1 and 3 entries give 3.
        return allDataEntries.get(groupPosition).size() == 0 ? 1 : allDataEntries
                .get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Each call builds a new Group from the current counts, so the subtitles follow add and
        // clear without any cached state.
        switch (groupPosition) {
            case GROUP_ATTENTION:
                return new Group(this.context.getString(R.string.profile_cat_attention),
                        loadPlural(R.plurals.profile_cat_totals, getAttentionEntriesCount()),
                        this.context.getResources().getDrawable(R.drawable.security_profile_01));
            case GROUP_DANGER:
                return new Group(this.context.getString(R.string.profile_cat_danger),
                        loadPlural(R.plurals.profile_cat_totals, getDangerEntriesCount()),
                        this.context.getResources().getDrawable(R.drawable.security_profile_00));
            default:
                return null;
        }
    }

    /**
     * A count of zero uses a separate plain string instead of the plural resource. Otherwise the
     * count is passed twice: once to pick the plural form and once as the format argument. For
     * example, cuenta 3 calls getQuantityString(id, 3, 3).
     */
    private String loadPlural(int id, int cuenta) {
        String ret;
        if (cuenta == 0) {
            ret = this.context.getString(R.string.profile_cat_totals);
        } else {
            ret = this.context.getResources().getQuantityString(id, cuenta, cuenta);
        }

        return ret;
    }

    @Override
    public int getGroupCount() {
        // This is always 2, because the constructor adds both keys and no method removes them.
        return allDataEntries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final View v;
        // Group rows use the same holder pattern as child rows: the lookups are done once per
        // inflated view and kept in the tag.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.element_icon_title_subtitle, null);
            final View title = v.findViewById(R.id.title);
            final View subtitle = v.findViewById(R.id.subtitle);
            final View icon = v.findViewById(R.id.icon);
            final TextView textTitle = title instanceof TextView ? (TextView) title : null;
            final TextView textSubtitle = subtitle instanceof TextView ? (TextView) subtitle : null;
            final ImageView imageIcon = icon instanceof ImageView ? (ImageView) icon : null;
            final GroupHolder holder = new GroupHolder(imageIcon, textTitle, textSubtitle);
            v.setTag(holder);
        } else {
            v = convertView;
        }

        // getGroup returns null for any position other than 0 or 1, so this only works for the two
        // positions the group count allows.
        final Group g = (Group) this.getGroup(groupPosition);
        final GroupHolder holder = (GroupHolder) v.getTag();
        holder.icon.setImageDrawable(g.getGroupIcon());
        holder.title.setText(g.getGroupName());
        holder.subtitle.setText(g.getGroupDesc());

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // The ids here are plain positions, so they only stay stable while the entry lists do not
        // change.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        final SecurityProfileEntry dataEntry = (SecurityProfileEntry) this
                .getChild(groupPosition, childPosition);
        // Returns true only when a dialog is shown. Returning false for placeholder rows and for
        // entries without detailed info leaves the click to the list's default handling.
        if (dataEntry != null && dataEntry.getDetailedInfo() != null) {
            createDialog(groupPosition, childPosition);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the default dialog from the entry's detailed-info HTML and then adjusts it for Wifi
     * or Bluetooth entries. These later builder calls take effect because the dialog is created
     * only at the end, and later setTitle and setView calls replace earlier ones.
     */
    private void createDialog(int groupPosition, int childPosition) {

        final SecurityProfileEntry dataEntry = (SecurityProfileEntry) this
                .getChild(groupPosition, childPosition);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUPLayout = inflater.inflate(R.layout.lo_setting_popup, null);
        final TextView message = (TextView) popUPLayout.findViewById(R.id.settingPopupDesc);
        message.setText(Html.fromHtml(dataEntry.getDetailedInfo()));
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.extended_info_setting_title)
                .setCancelable(true)
                .setView(popUPLayout)
                .setNeutralButton(R.string.dialogs_close, null);

        if (dataEntry instanceof CollapsibleSecurityProfileWifi) {
            // Wifi entries replace the popup layout with their own view
            builder.setTitle(R.string.extended_info_wifi_title);
            builder.setView(generateWifiDialogView((CollapsibleSecurityProfileWifi) dataEntry));
        }
        // The Bluetooth message reuses the TextView inside the popup layout that is already set on
        // the builder, so replacing its text before create changes what the dialog shows.
        if (dataEntry instanceof CollapsibleSecurityProfileBluetooth) {
            builder.setTitle(R.string.extended_info_bluetooth_title);
            message.setText(Html.fromHtml(generateBluetoothMessage((CollapsibleSecurityProfileBluetooth) dataEntry)));
        }

        final AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Each entry in getWifis maps a configured network to a bitmask of fault flags. Each flag is
     * tested on its own, so one network can appear in several lists. SSIDs are HTML-escaped
     * because they are placed inside HTML that Html.fromHtml renders.
     */
    private View generateWifiDialogView(CollapsibleSecurityProfileWifi dataEntry) {
        final LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUPLayout = inflater.inflate(R.layout.dialog_settings_wifi, null);
        final ViewGroup faultsContainer = (ViewGroup) popUPLayout.findViewById(R.id.wifi_faults_detected);
        final ViewGroup networksContainer = (ViewGroup) popUPLayout.findViewById(R.id.wifi_faulty_networks);
        TextView item;

        final List<String> wepList = new ArrayList<String>();
        final List<String> openList = new ArrayList<String>();
        final List<String> repeatedList = new ArrayList<String>();
        boolean wep = false;
        boolean open = false;
        boolean repeated = false;

        for (Map.Entry<WifiConfiguration, Integer> set : ((CollapsibleSecurityProfileWifi) dataEntry)
                .getWifis().entrySet()) {
            // The mask test is true only when every bit of the flag is set. For example, a value
            // with both the FLAG_NO_SEC and FLAG_REPEATED bits adds the SSID to openList and to
            // repeatedList.
            if ((set.getValue() & CollapsibleSecurityProfileWifi.FLAG_NO_SEC) == CollapsibleSecurityProfileWifi.FLAG_NO_SEC) {
                open = true;
                openList.add(HtmlUtils.escape(set.getKey().SSID));
            }
            if ((set.getValue() & CollapsibleSecurityProfileWifi.FLAG_WEP) == CollapsibleSecurityProfileWifi.FLAG_WEP) {
                wep = true;
                wepList.add(HtmlUtils.escape(set.getKey().SSID));
            }
            if ((set.getValue() & CollapsibleSecurityProfileWifi.FLAG_REPEATED) == CollapsibleSecurityProfileWifi.FLAG_REPEATED) {
                repeated = true;
                repeatedList.add(HtmlUtils.escape(set.getKey().SSID));
            }
        }

        TextView link = (TextView) popUPLayout.findViewById(R.id.wifi_dialog_link);
        // The link text comes from an HTML resource. LinkMovementMethod is what makes its links
        // respond to taps.
        link.setText(Html.fromHtml(context.getString(R.string.wifi_dialog_moreinfo_link)));
        link.setMovementMethod(LinkMovementMethod.getInstance());

        // Sections appear in a fixed order: WEP, then open, then repeated. Each fault found adds
        // one row to the networks container and one explanation row to the faults container.
        if (wep) {
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);

            // The row format takes a reason label and the SSIDs joined by a bare comma with no
            // space. For example, networks A and B give "A,B".
            item.setText(Html.fromHtml(context.getString(R.string.wifi_dialog_wifi_item,
                    context.getString(R.string.wifi_reason_wep),
                    TextUtils.join(COMMA, wepList))));

            networksContainer.addView(item);
            // A new TextView is inflated for the second container, because a view that already has
            // a parent cannot be added to another ViewGroup.
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);
            item.setText(Html.fromHtml(context
                    .getString(R.string.wifi_dialog_reason_wep)));
            faultsContainer.addView(item);
        }
        if (open) {
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);
            item.setText(Html.fromHtml(context
                    .getString(R.string.wifi_dialog_wifi_item,
                            context.getString(R.string.wifi_reason_open),
                            TextUtils.join(COMMA, openList))));
            networksContainer.addView(item);
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);
            item.setText(Html.fromHtml(context
                    .getString(R.string.wifi_dialog_reason_open)));
            faultsContainer.addView(item);
        }
        if (repeated) {
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);
            item.setText(Html.fromHtml(context
                    .getString(R.string.wifi_dialog_wifi_item,
                            context.getString(R.string.wifi_reason_repeated),
                            TextUtils.join(COMMA, repeatedList))));
            networksContainer.addView(item);
            item = (TextView) inflater.inflate(R.layout.element_simple_textview_dialog, null);
            item.setText(Html.fromHtml(context
                    .getString(R.string.wifi_dialog_reason_repeated)));
            faultsContainer.addView(item);
        }
        return popUPLayout;
    }

    private String generateBluetoothMessage(CollapsibleSecurityProfileBluetooth dataEntry) {
        // Builds one HTML string: the header, then a line break and one typed line per device,
        // then two breaks and the reminder. For example, two devices give
        // header<br>dev1<br>dev2<br><br>reminder.
        final StringWriter result = new StringWriter();
        result.append(this.context.getString(R.string.bt_devices_list_header));
        for (int i = 0; i < dataEntry.getCount(); i++) {
            result.append(HTML_LINE_BREAK);

            // The major device class picks the string resource, and each device's name is escaped
            // before it goes into the HTML.
            switch (dataEntry.getDevice(i).getBluetoothClass().getMajorDeviceClass()) {
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    result.append(context.getString(R.string.bt_type_av, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.COMPUTER:
                    result.append(context.getString(R.string.bt_type_computer, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.HEALTH:
                    result.append(context.getString(R.string.bt_type_health, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.IMAGING:
                    result.append(context.getString(R.string.bt_type_imaging, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                // MISC shares the unknown-device string with UNCATEGORIZED and every class not
                // listed.
                case BluetoothClass.Device.Major.MISC:
                    result.append(context.getString(R.string.bt_type_unknown, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.NETWORKING:
                    result.append(context.getString(R.string.bt_type_connectivity, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.PERIPHERAL:
                    result.append(context.getString(R.string.bt_type_peripheral, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.PHONE:
                    result.append(context.getString(R.string.bt_type_phone, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.TOY:
                    result.append(context.getString(R.string.bt_type_toy, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
                case BluetoothClass.Device.Major.UNCATEGORIZED:
                default:
                    result.append(context.getString(R.string.bt_type_unknown, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;

                // Putting this case after default does not change matching. Java picks a case
                // label by its value, and the break before this case keeps default from falling
                // into it.
                case BluetoothClass.Device.Major.WEARABLE:
                    result.append(context.getString(R.string.bt_type_wearable, HtmlUtils.escape(dataEntry
                            .getDevice(i).getName())));
                    break;
            }
        }
        result.append(HTML_LINE_BREAK);
        result.append(HTML_LINE_BREAK);
        result.append(context.getString(R.string.bt_reminder_turn_off));
        return result.toString();
    }

    /**
     * To avoid using findViewById as much as possible
     *
     */
    private static class GroupHolder {

        /**
         * Filled once when a group row is inflated. A field is null if the layout's view is not of
         * the expected type.
         */
        private final transient ImageView icon;
        private final transient TextView title;
        private final transient TextView subtitle;

        public GroupHolder(ImageView icon, TextView title, TextView subtitle) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Caches the icon and text views of a child row in the row's tag, so recycled rows skip
     * findViewById. Either field is null when the layout's view is not of the expected type.
     */
    private static class ItemHolder  {

        private final transient ImageView icon;
        private final transient TextView text;

        public ItemHolder(ImageView icon, TextView text) {
            this.icon = icon;
            this.text = text;
        }
    }

}
