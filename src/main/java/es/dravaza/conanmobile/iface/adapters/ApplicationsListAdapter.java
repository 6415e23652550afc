package es.dravaza.conanmobile.iface.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.BaseApplication;
import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;
import es.dravaza.conanmobile.common.utils.HtmlUtils;
import es.dravaza.conanmobile.iface.models.AppsLegitimityModelWarehouse;
import es.dravaza.conanmobile.common.bean.Group;

import java.util.List;

/**
 * Adaptador para la lista expandible que muestra las aplicaciones sospechosas en función de las peticiones al servidor.
 * <p/>
 * Usa Group (para mostrar la descripción de las aplicaciones) y ApplicationsGroupDescriptor
 * (para mostrar la descripción de las categorías de la lista), con los layouts
 * element_icon_title_subtitle_light.xml y element_smallicon_title_subtitle.xml
 */
@SuppressWarnings("unused")
public class ApplicationsListAdapter extends BaseExpandableListAdapter {
    private final transient Context context;

    /**
     * Padding in pixels for the permission rows: PERMISSION_PADDING on the sides and bottom,
     * PERMISSION_TITLE_TOP_PADDING above each permission title.
     */
    private static final int PERMISSION_PADDING = 5;
    private static final int PERMISSION_TITLE_TOP_PADDING = 15;

    /**
     * Markers for groups whose list is empty. They are negative, so they never equal a position
     * the list passes in (0 to totalGroups - 1).
     */
    private static final int EMPTY_ILLEGAL = -1;
    private static final int EMPTY_RISKY = -2;
    private static final int EMPTY_UPDATE = -3;
    private static final int EMPTY_UNKNOWNVERSION = -4;
    private static final int EMPTY_UNKNOWN = -5;

    /**
     * Size in pixels that bitmap icons are scaled to in child rows.
     */
    private static final int HEIGHT = 48;
    private static final int WIDTH = 48;

    // Tipos de aplicaciones en función de los resultados del escaneo en servidor
    private final transient int appIlegal;
    private final transient int appRisky;
    private final transient int appNoInformation;
    private final transient int appUnknownVersion;
    private final transient int appClientUpdate;
    private final transient int totalGroups;

    private final transient LayoutInflater layoutInflater;
    private final transient AppsLegitimityModelWarehouse warehouse;

    /**
     * Positions are computed once, here. If a list later becomes empty or non-empty, a new adapter
     * must be built to show it.
     */
    public ApplicationsListAdapter(Context context) {
        // Get the model warehouse and the layout inflater
        this.warehouse = AppsLegitimityModelWarehouse.getInstance();
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Assign consecutive group positions to the non-empty application lists
        int index = 0;
        if (!warehouse.get("dangerousApplications").isEmpty()) {
            appIlegal = index++;
        } else {
            appIlegal = EMPTY_ILLEGAL;
        }

        if (!warehouse.get("riskyApplications").isEmpty()) {
            appRisky = index++;
        } else {
            appRisky = EMPTY_RISKY;
        }

        if (!warehouse.get("clientUpdateApplications").isEmpty()) {
            appClientUpdate = index++;
        } else {
            appClientUpdate = EMPTY_UPDATE;
        }

        if (!warehouse.get("unknownVersionApplications").isEmpty()) {

            appUnknownVersion = index++;
        } else {
            appUnknownVersion = EMPTY_UNKNOWNVERSION;
        }

        if (!warehouse.get("noInfoApplications").isEmpty()) {
            appNoInformation = index++;
        } else {
            appNoInformation = EMPTY_UNKNOWN;
        }

        // After a connection error no group is shown, even though positions were still assigned.
        // getChildrenCount also reports 0 then.
        if (warehouse.isConnectionError()) {
            totalGroups = 0;
        } else {
            totalGroups = index;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Get the appDescriptor from data
        final IllegalApplication illegalApplication = getApplicationFromWarehouse(groupPosition, childPosition);

        String name;
        String desc;
        Drawable icon;

        // A position that matches no group gives an empty name, the placeholder description and no
        // icon.
        if (illegalApplication == null) {
            name = "";
            desc = "";
            icon = null;
        } else {
            // An app without a label shows its package name as the title.
            if (illegalApplication.getLabel() == null) {
                name = illegalApplication.getPkg();
            } else {
                name = illegalApplication.getLabel();
            }
            desc = illegalApplication.getPkg();
            icon = scaleBitmap(illegalApplication.getIcon());
        }
        Group appDescriptor;

        // This covers both an unmatched position and an app with an empty package name.
        if ("".equals(desc) || desc == null) {
            desc = context.getString(R.string.permission_no_desc);
        }
        appDescriptor = new Group(name, desc, icon);

        return appDescriptor;
    }


    /**
     * Only BitmapDrawable icons are scaled, to 48 x 48 pixels and without filtering. Any other
     * drawable, and null, is returned unchanged.
     */
    private Drawable scaleBitmap(Drawable apkicon) {

        if (apkicon instanceof BitmapDrawable) {
            Resources res = context.getApplicationContext().getResources();
            Bitmap originalBitmap = ((BitmapDrawable) apkicon).getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, WIDTH, HEIGHT, false);
            return new BitmapDrawable(res, scaledBitmap);
        }
        return apkicon;
    }

    /**
     * Every position is distinct, so the order of the checks does not matter. Returns null when
     * the position matches no non-empty group.
     */
    private IllegalApplication getApplicationFromWarehouse(int groupPosition,
                                                           int childPosition) {
        IllegalApplication illegalApplication = null;

        if (groupPosition == appIlegal) {
            illegalApplication = warehouse.get("dangerousApplications").get(
                    childPosition);
        } else if (groupPosition == appRisky) {
            illegalApplication = warehouse.get("riskyApplications").get(
                    childPosition);
        } else if (groupPosition == appNoInformation) {
            illegalApplication = warehouse.get("noInfoApplications").get(
                    childPosition);
        } else if (groupPosition == appUnknownVersion) {
            illegalApplication = warehouse.get(
                    "unknownVersionApplications").get(childPosition);
        } else if (groupPosition == appClientUpdate) {
            illegalApplication = warehouse.get(
                    "clientUpdateApplications").get(childPosition);
        }
        return illegalApplication;
    }

    /**
     * A reasonable default implementation of a child view.
     * <p/>
     * Returns a view with the icon, the name and the package of the application.
     */
    @Override
    public View getChildView(final int groupPosition,
                                     final int childPosition, final boolean isLastChild, View convertView,
                                     final ViewGroup parent) {

        // Inflate the child prototype only when there is no view to reuse
        if (convertView == null) {
            // Views the list hands back were built here, so they always carry the title, subtitle
            // and icon ids filled in below.
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = getProtoChild(inflater);
        }

        // Get the descriptor from data
        final Group descriptor = (Group) getChild(groupPosition, childPosition);

        // Fill out children's layout with proper data
        ((TextView) convertView.findViewById(R.id.title)).setText(descriptor.getGroupName());
        ((TextView) convertView.findViewById(R.id.subtitle)).setText(descriptor.getGroupDesc());
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(descriptor.getGroupIcon());

        return convertView;
    }

    /**
     * The layout is inflated without a parent, so layout_ attributes on its root are not applied.
     * The title colour set here overrides the one in the layout.
     */
    public LinearLayout getProtoChild(LayoutInflater inflater) {
        // Get the Linear Layout
        LinearLayout genericNKO = (LinearLayout) inflater.inflate(
                R.layout.element_icon_title_subtitle_light, null);

        // Set the title color
        ((TextView) genericNKO.findViewById(R.id.title)).setTextColor(context.getResources().getColor(
                R.color.NormalTextColor));

        return genericNKO;
    }

    /**
     * Obtiene el número de grupos de aplicaciones no vacíos
     */
    @Override
    public int getGroupCount() {
        // This is zero after a connection error.
        return totalGroups;
    }

    /**
     * Obtiene el número de hijos del grupo especificado (en función del número de aplicaciones de cada tipo)
     */
    @Override
    public int getChildrenCount(final int groupPosition) {

        // Stays 0 after a connection error, or for a position that matches no group.
        int childCount = 0;

        if (!warehouse.isConnectionError()) {
            if (groupPosition == appIlegal) {
                childCount = warehouse.get("dangerousApplications").size();
            } else if (groupPosition == appRisky) {
                childCount = warehouse.get("riskyApplications").size();
            } else if (groupPosition == appNoInformation) {
                childCount = warehouse.get("noInfoApplications").size();
            } else if (groupPosition == appUnknownVersion) {
                childCount = warehouse.get("unknownVersionApplications").size();
            } else if (groupPosition == appClientUpdate) {
                childCount = warehouse.get("clientUpdateApplications").size();
            }
        }

        return childCount;
    }

    /**
     * A default implementation of a prototype of a group view.
     */
    public View getProtoGroup() {
        return layoutInflater.inflate(R.layout.element_smallicon_title_subtitle, null);
    }

    /**
     * Muestra los datos que puedan asociarse al grupo especificado:
     * <ul>
     * <li>Icono
     * <li>Titulo
     * <li>Subtitulo
     * </ul>
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent) {

        // Reused views come from getProtoGroup, which supplies the icon, title and subtitle ids.
        if (convertView == null) {
            convertView = getProtoGroup();
        }

        // Fill out groups layout with proper data
        // Get the Descriptor for this group
        final ApplicationsGroupDescriptor descriptor = (ApplicationsGroupDescriptor) getGroup(groupPosition);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);

        icon.setImageResource(descriptor.getCatRes());
        title.setText(Html.fromHtml(HtmlUtils.escape(descriptor.getCatTitle())));
        subtitle.setText(Html.fromHtml(HtmlUtils.escape(descriptor.getCatMessage())));

        // It returns the customized view
        return convertView;

    }

    /**
     * Obtiene los datos del grupo especificado:
     * <ul>
     * <li>Descripción (complmentada en {@link es.dravaza.conanmobile.iface.adapters.ApplicationsGroupDescriptor}:
     * <li>Titulo
     * <li>Mensaje
     * <li>Icono
     * </ul>
     */
    @Override
    public Object getGroup(final int groupPosition) {
        // Only positions assigned in the constructor match; any other position returns null.
        Object group = null;
        if (groupPosition == appIlegal) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument. With 3 dangerous apps, the form for 3 is chosen and 3 is inserted into it.
            group = new ApplicationsGroupDescriptor(
                    context.getString(R.string.apps_tab_dangerous), context
                    .getResources().getQuantityString(
                            R.plurals.apps_contained,
                            warehouse.get("dangerousApplications").size(),
                            warehouse.get("dangerousApplications").size()),
                    R.drawable.aplicaciones_grupo_rojo);
        } else if (groupPosition == appRisky) {
            group = new ApplicationsGroupDescriptor(
                    context.getString(R.string.apps_tab_risky), context
                    .getResources().getQuantityString(
                            R.plurals.apps_contained,
                            warehouse.get("riskyApplications").size(),
                            warehouse.get("riskyApplications").size()),
                    R.drawable.aplicaciones_grupo_amarillo);
        } else if (groupPosition == appNoInformation) {
            group = new ApplicationsGroupDescriptor(
                    context.getString(R.string.apps_tab_noinfo), context
                    .getResources().getQuantityString(
                            R.plurals.apps_contained,
                            warehouse.get("noInfoApplications").size(),
                            warehouse.get("noInfoApplications").size()),
                    R.drawable.aplicaciones_grupo_gris);
        } else if (groupPosition == appUnknownVersion) {
            // The unknown-version group uses the apps_tab_certsok title.
            group = new ApplicationsGroupDescriptor(
                    context.getString(R.string.apps_tab_certsok), context
                    .getResources().getQuantityString(
                            R.plurals.apps_contained,
                            warehouse.get("unknownVersionApplications")
                                    .size(),
                            warehouse.get("unknownVersionApplications")
                                    .size()), R.drawable.aplicaciones_grupo_verde);
        } else if (groupPosition == appClientUpdate) {
            group = new ApplicationsGroupDescriptor(
                    context.getString(R.string.apps_tab_update), context
                    .getResources().getQuantityString(
                            R.plurals.apps_contained,
                            warehouse.get("clientUpdateApplications")
                                    .size(),
                            warehouse.get("clientUpdateApplications")
                                    .size()), R.drawable.aplicaciones_grupo_azul);
        }
        return group;
    }

    /**
     * Obtiene el identificador del grupo especificado.
     * <p/>
     * El identificador es directamente la posición del grupo.
     */
    @Override
    public long getGroupId(final int groupPosition) {

        // Group ids equal positions, which only change when a new adapter assigns them again.
        return groupPosition;
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int) Gets an
	 * identifier of the children, as long as local attribute. Is equivalent to
	 * the positionChild
	 */

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Child ids repeat across groups. BaseExpandableListAdapter combines them with the group
        // id to make a unique id.
        return childPosition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#hasStableIds() True always
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.ExpandableListAdapter#isChildSelectable(int, int) True always
     */
    @Override
    public boolean isChildSelectable(final int arg0, final int arg1) {
        return true;
    }

    /**
     * Provides dialog with detailed data about the application specified by the selected item, depending on the type
     * of application:
     * <ul>
     * <li><b>{@link es.dravaza.conanmobile.beans.IllegalApplication}</b>: Application contained in the dangerous group
     * or in risky group (depending on the selected group).
     * </ul>
     * <p/>
     * In each case, it gives information about the type of application and links to Google Play, VirusTotal,
     * the OSI web or the app settings
     *
     * @param group the group selected
     * @param child the app selected
     * @return The dialog with the app datails
     */
    public Dialog launchMoreHelpDialog(final int group, final int child) {
        View dialogContent;

        Group desc = (Group) getChild(group, child);
        String listName = "";
        // Maps the group position back to its warehouse list, so the dialog and its buttons read
        // the same app as the row.
        if (group == appIlegal) {
            listName = "dangerousApplications";
        } else if (group == appRisky) {
            listName = "riskyApplications";
        } else if (group == appNoInformation) {
            listName = "noInfoApplications";
        } else if (group == appUnknownVersion) {
            listName = "unknownVersionApplications";
        } else if (group == appClientUpdate) {
            listName = "clientUpdateApplications";
        }

        // Create the view for the dialog according to the type of the related app
        dialogContent = buildDialogView(listName, child);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String selectedWarehouseListName = listName;
        final int selectedItem = child;

        // The neutral and positive buttons depend on the app. The close button below is added for
        // every app.
        formatDialogButtons(builder, selectedWarehouseListName, selectedItem);
        builder.setTitle(desc.getGroupName()).setView(dialogContent).setIcon(desc.getGroupIcon())
                .setCancelable(true).setNegativeButton(R.string.dialogs_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressWarnings("unused")
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        dialog.dismiss();
                    }
                });
        // Create the dialog and set it as canceleable when touching outside
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Spyware is checked first, so a spyware app gets only the OSI link whatever its type. The
     * other branches go by the app's own type, not by the group it was opened from. Dangerous apps
     * get Play and VirusTotal links only under the conditions below. Risky apps always get both
     * the VirusTotal and the settings buttons. Apps of any other type get no extra button.
     */
    private void formatDialogButtons(final AlertDialog.Builder builder, final String selectedWarehouseListName, final int selectedItem) {
        final IllegalApplication illegalApplication = warehouse.get(selectedWarehouseListName).get(selectedItem);
        if (illegalApplication.isSpywareApp()) {
            builder.setNeutralButton(R.string.apps_link_OSI, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    launchPage("https://www.osi.es/es/conan-mobile/adups");
                }
            });
        } else if (illegalApplication.getType().equals("dangerousApplications")) {
            // Link to Google Play only if the app is fake and the original one is not infected
            if (illegalApplication.isFakeApp()) {
                // The Play link is only for a fake app whose original is not reported infected.
                if (illegalApplication.getVtReport().isOriginalInfected() == false) {
                    builder.setNeutralButton(R.string.apps_link_play,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        @SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int which) {
                                    // Click handlers fetch the app again by list name and index,
                                    // so they act on whatever sits at that index when the button
                                    // is clicked.
                                    launchPlay(warehouse.get(selectedWarehouseListName).get(selectedItem).getPkg());
                                }
                            });
                }
            }
            // Link to VirusTotal, only if the app have been scaned
            if (illegalApplication.getVtReport().getStatus().intValue() != 0) {
                // A status of 0 means not scanned, the same test the dialog views use.
                builder.setPositiveButton(R.string.apps_link_virustotal,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int which) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                final String url = warehouse.get(selectedWarehouseListName).get(selectedItem)
                                        .getVtReport().getPermalink();
                                intent.setData(Uri.parse(url));
                                context.startActivity(intent);
                            }
                        });
            }
        } else if (illegalApplication.getType().equals("riskyApplications")) {
            // Link to the VirusTotal report
            builder.setPositiveButton(R.string.apps_link_virustotal,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                @SuppressWarnings("unused") final DialogInterface dialog,
                                @SuppressWarnings("unused") final int which) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            final String url = warehouse.get(selectedWarehouseListName).get(selectedItem)
                                    .getVtReport().getPermalink();
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        }
                    })
                    // Link to the app details in the system settings
                    .setNeutralButton(R.string.apps_link_detail,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        @SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int which) {

                                    // ACTION_APPLICATION_DETAILS_SETTINGS is available from API 9.
                                    if (Build.VERSION.SDK_INT >= 9) {
                                        context.startActivity(new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri
                                                        .parse("package:"
                                                                + warehouse.get(selectedWarehouseListName)
                                                                .get(selectedItem).getPkg())));
                                    } else {
                                        // Before API 9, the settings app's InstalledAppDetails
                                        // screen is opened directly. It reads the package from the
                                        // "pkg" extra on API 8 and from
                                        // "com.android.settings.ApplicationPkgName" before that.
                                        final String appPackageName = Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName";
                                        final Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setClassName("com.android.settings",
                                                "com.android.settings.InstalledAppDetails");
                                        intent.putExtra(appPackageName,
                                                warehouse.get(selectedWarehouseListName).get(selectedItem)
                                                        .getPkg());
                                        context.startActivity(intent);
                                    }
                                }
                            });
        }
    }

    /**
     * Picks the layout by the app's type. Any type other than dangerous or risky yields a null
     * view and a log entry.
     */
    private View buildDialogView(final String listName, final int selectedItem) {
        View dialogLayout;
        IllegalApplication selectedApplication = warehouse.get(listName).get(selectedItem);
        // It checks the type of app to perform the proper view for each case
        if (selectedApplication.getType().equals("dangerousApplications")) {
            dialogLayout = createDangerousDialogView(selectedApplication, context);
        } else if (selectedApplication.getType().equals("riskyApplications")) {
            dialogLayout = createRiskyDialogView(selectedApplication, context);
        } else {
            dialogLayout = null;
            ComLog.wtf("ApplicationsListAdapter", "No se reconoce el tipo de aplicación, por lo que no se crea el diálogo, por lo que probablemente te hayas encontrado con un NullPointerException");
        }
        return dialogLayout;
    }

    /**
     * Creates the View to be displayed in the pop-up dialog for a malware app:
     * <ul>
     * <li>If the app is fake explains that is either a fake app from Play or benign and than permissions are shown and
     * if it has a different versionName than the original, it is displayed too.
     * <li>If it is spyware, it explains it as spyware
     * <li>If not, it explains it as an original infected app
     * </ul>
     *
     * @param selectedApp the app to be displayed
     * @param context     the current Context
     * @return the View representing the layout to be displayed at the dialog
     */
    private View createDangerousDialogView(final IllegalApplication selectedApp, final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean isScanned;
        View dialogLayout = inflater.inflate(R.layout.illegal_app_details, null);

        TextView mainInfo = (TextView) dialogLayout.findViewById(R.id.permission_detail_heading);
        // A status of 0 means not scanned. getStatus returns a boxed value, so 0 is compared as an
        // Integer.
        isScanned = !selectedApp.getVtReport().getStatus().equals(0);
        // Fake is checked before spyware, so a fake app never gets the spyware text.
        if (selectedApp.isFakeApp()) {
            TextView secondaryInfo = (TextView) dialogLayout.findViewById(R.id.extra_info_detail);
            LinearLayout permissionsDetail = (LinearLayout) dialogLayout.findViewById(R.id.permission_detail_all_permissions);
            formatFakeMessage(selectedApp, mainInfo, secondaryInfo, (TextView) dialogLayout.findViewById(R.id.version_name_detail), permissionsDetail,
                    isScanned);
        } else if (selectedApp.isSpywareApp()) {
            formatSpywareMessage(mainInfo, R.string.apps_spyware);
        } else {
            formatInfectedMessage(selectedApp, mainInfo, isScanned);
        }
        // The VirusTotal logo is shown only for scanned apps.
        if (isScanned) {
            ((ImageView) dialogLayout.findViewById(R.id.img_logo_virus_total)).setVisibility(View.VISIBLE);
        }

        return dialogLayout;
    }

    /**
     * The main text depends on whether the original app is reported infected. The secondary text
     * is the scan result.
     */
    private void formatFakeMessage(final IllegalApplication selectedApp, final TextView mainInfo, final TextView secondaryInfo, TextView versionNameDetail, LinearLayout permissionsDetailView, final boolean isScanned) {
        mainInfo.setText(Html.fromHtml((selectedApp.getVtReport().isOriginalInfected()) ? context.getString(R.string.apps_desc_app_wrongsignorcert_playapp_infected) : context.getString(R.string.apps_desc_app_wrongsignorcert)));
        formatInfectedMessage(selectedApp, secondaryInfo, isScanned);
        // createPermissionsDetail is the left operand, so the permission list is always built. The
        // version name is shown only when permissions exist and the name is non-empty; swapping
        // the operands would skip building the list whenever the name is empty.
        if (createPermissionsDetail(permissionsDetailView, selectedApp) && (selectedApp.getVname() != null && !"".equals(selectedApp.getVname()))) {
            versionNameDetail.setText(Html.fromHtml(context.getString(R.string.message_VERSION_NAME_DETAIL) + " " + HtmlUtils.escape(selectedApp.getVname())));
            versionNameDetail.setVisibility(View.VISIBLE);
        } else {
            versionNameDetail.setVisibility(View.GONE);
        }
    }

    private void formatSpywareMessage(final TextView mainInfo, final int textResource) {
        mainInfo.setText(Html.fromHtml(context.getString(textResource)));
        mainInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Status 1 gives the fully infected text, and any other non-zero status gives the partial one.
     * For unscanned apps the view is hidden.
     */
    private void formatInfectedMessage(final IllegalApplication selectedApp, final TextView mainInfo, final boolean isScanned) {
        if (isScanned) {
            final int messageTextResource = selectedApp.getVtReport().getStatus().equals(BaseApplication.VirusTotalReport.STATUS_INFECTED) ? R.string.apps_desc_infected : R.string.apps_desc_infected_partially;
            mainInfo.setText(Html.fromHtml(context.getString(messageTextResource)));
            mainInfo.setVisibility(View.VISIBLE);
        } else {
            mainInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the View for a risky app to be displayed at a dialog:
     * <ul>
     * <li>If it is spyware, displays a message explaining that it may be spyware
     * <li>If it has been scanned, shows a message explaining that scan report is shown on VirusTotal web page and the
     * logo
     * </ul>
     *
     * @param selectedApp The risky app to be displayed
     * @param context     the current Context
     * @return the corresponding View to be displayed at the dialog
     */
    private View createRiskyDialogView(final IllegalApplication selectedApp, final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.illegal_app_details, null);

        // Spyware takes precedence. An unscanned app that is not spyware keeps the layout exactly
        // as inflated.
        final boolean isScanned = !selectedApp.getVtReport().getStatus().equals(0);

        if (selectedApp.isSpywareApp()) {
            formatSpywareMessage(((TextView) dialogLayout.findViewById(R.id.permission_detail_heading)), R.string.apps_maybe_spyware);
        } else if (isScanned) {
            TextView mainInfo = ((TextView) dialogLayout.findViewById(R.id.permission_detail_heading));
            ImageView vtLogo = ((ImageView) dialogLayout.findViewById(R.id.img_logo_virus_total));
            final int messageTextResourceValue = selectedApp.getVtReport().getStatus().equals(BaseApplication.VirusTotalReport.STATUS_INFECTED) ? R.string.apps_desc_infected : R.string.apps_desc_infected_partially;
            mainInfo.setText(Html.fromHtml(context.getString(messageTextResourceValue)));
            vtLogo.setVisibility(View.VISIBLE);
        }
        return dialogLayout;
    }

    /**
     * Adds a title and the corresponding details about the permissions of the application that this view is displaying.
     * In case of app without permissions, it hides this view.
     */
    private boolean createPermissionsDetail(LinearLayout detailRow, IllegalApplication illegalApplication) {

        // Clearing first keeps repeated calls from stacking rows.
        detailRow.removeAllViews();
        boolean result = false;
        detailRow.setVisibility(View.VISIBLE);

        final List<String> perms = illegalApplication.getExtendedPermissions();

        // A null or empty list hides the section and returns false. Otherwise the section gets one
        // header plus a title and a description per permission, so 3 permissions add 7 views.
        if (perms != null && perms.size() > 0) {
            detailRow.setVisibility(View.VISIBLE);

            TextView elem = new TextView(context);
            elem.setText(Html.fromHtml(context.getString(R.string.apps_desc_perms)));
            elem.setTextAppearance(context, R.style.DialogTextBody);
            detailRow.addView(elem);

            for (int i = 0; i < perms.size(); i++) {
                TextView perTitle = new TextView(context);
                perTitle.setText(StaticResolver.permissionLabel(context, perms.get(i)));
                perTitle.setTextAppearance(context, R.style.DialogTextBodyDummyHeader);
                perTitle.setGravity(Gravity.CENTER_VERTICAL);
                perTitle.setCompoundDrawablePadding(PERMISSION_PADDING);
                perTitle.setPadding(PERMISSION_PADDING, PERMISSION_TITLE_TOP_PADDING, PERMISSION_PADDING, PERMISSION_PADDING);

                TextView perDesc = new TextView(context);
                perDesc.setTextAppearance(context, R.style.DialogTextBody);
                perDesc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                perDesc.setText(StaticResolver.permissionDesc(context, perms.get(i)));
                detailRow.addView(perTitle);
                detailRow.addView(perDesc);
            }
            result = true;
        } else {
            detailRow.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Launches Google Play with the specified app details page
     *
     * @param pkg The package name to be searched in Play
     */
    private void launchPlay(final String pkg) {
        try {
            // The market: scheme needs a store app. Without one, the web page is opened instead,
            // and an exception from that fallback reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException anfe) {
            // In case there's not Google Play service on device
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + pkg)));
        }
    }

    /**
     * Launches OSI web with the specified app details page
     *
     * @param url The web page to be displayed
     */
    private void launchPage(final String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            // A missing browser is only logged; no dialog or message follows.
            ComLog.e("ApplicationsListAdapter", "Error al tratar de mostrar la web de la OSI: " + anfe.getMessage());
        }
    }

}
