/*
 * Shows installed apps' permissions as an expandable list of four fixed risk groups (high, medium,
 * low, others), each holding one child per permission with a count of the apps that request it.
 * The data is a map keyed by group position, in the shape PermissionsLoader produces, handed in
 * through addAll and read by every getter. Tapping a child opens a dialog whose header describes
 * the permission and whose list is filled with the requesting apps by a SimpleAppsResolver running
 * in the background. Closing or cancelling the dialog cancels that resolver.
 */
package es.dravaza.conanmobile.permissions.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.adapters.AppsAdapterSimple;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;
import es.dravaza.conanmobile.common.utils.TaskScheduler;
import es.dravaza.conanmobile.permissions.beans.PermissionEntry;
import es.dravaza.conanmobile.permissions.beans.SimpleAppsResolver;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * onChildClick only runs if the ExpandableListView has this adapter registered as its child click
 * listener.
 */
public class PermissionsMapAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
	// Private Fields
	private final transient Context context;

	/**
	 * Keys are group positions 0 to 3, and each list's order gives child positions; addAll assigns
	 * the caller's map itself, so later changes to it show up here.
	 */
	private transient Map<Integer, List<PermissionEntry>> entries;
	private static final int GROUP_COUNT = 4;
	/**
	 * These values double as group positions, so their order is the display order of the groups.
	 */
	private static final int HIGHTAG = 0, MIDTAG = 1, LOWTAG = 2,
			OTHERSTAG = 3;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Contexto desde el que se crea el Adapter.
	 */
	public PermissionsMapAdapter(final Context context) {
		super();
		// Starting with an empty map makes getChildrenCount report zero for all four groups until
		// addAll runs.
		this.entries = new TreeMap<Integer, List<PermissionEntry>>();
		this.context = context;
	}

	/**
	 * Método que agrega un conjunto de entradas de permisos.
	 * 
	 * @param entries
	 *            Lista de entradas a añadir.
	 */
	public void addAll(final Map<Integer, List<PermissionEntry>> entries) {
		// Notifying makes the list ask again for counts and views, so group subtitles show the new
		// totals.
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * Método que limpia el adapter de entradas.
	 */
	public void clear() {
		// After clearing, getChildrenCount returns zero for every group, so the list asks for no
		// children.
		this.entries = null;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// A new Group is built on every call; the apps count is both the plural quantity and the
		// format argument, e.g. 3 packages picks the plural form and shows 3.
		return new Group(StaticResolver.permissionLabel(context, this.entries
				.get(groupPosition).get(childPosition).getPermission().name),
				context.getResources().getQuantityString(
						R.plurals.apps_contained,
						this.entries.get(groupPosition).get(childPosition)
								.getPackageLabels().length,
						this.entries.get(groupPosition).get(childPosition)
								.getPackageLabels().length), null);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Ids are only positions inside a group, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		// A recycled row is reused as is and only its texts are replaced; a new one is inflated
		// without a parent.
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.element_moreinfo_twolines, null);
		}
		final Group grpEntry = (Group) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.title)).setText(grpEntry
				.getGroupName());
		((TextView) convertView.findViewById(R.id.subtitle)).setText(grpEntry
				.getGroupDesc());
		return convertView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// A group whose key is missing, or no data at all, counts as empty, e.g. a header then
		// reads with a count of 0.
		if (entries == null || !entries.containsKey(groupPosition)) {
			return 0;
		}
		return entries.get(groupPosition).size();
	}

	@Override
	public Object getGroup(final int groupPosition) {
		// Every case builds the same shape of Group and differs only in title and icon; the
		// subtitle counts permissions, not apps.
		switch (groupPosition) {
		case HIGHTAG:
			// Grupo de permisos de alto riesgo
			return new Group(context.getString(R.string.perms_tab_high),
					context.getResources().getQuantityString(
							R.plurals.permissions_contained,
							getChildrenCount(groupPosition),
							getChildrenCount(groupPosition)), context
							.getResources().getDrawable(R.drawable.permisos_00));
		case MIDTAG:
			// Grupo de permisos de medio riesgo
			return new Group(context.getString(R.string.perms_tab_medium),
					context.getResources().getQuantityString(
							R.plurals.permissions_contained,
							getChildrenCount(groupPosition),
							getChildrenCount(groupPosition)), context
							.getResources().getDrawable(R.drawable.permisos_01));
		case LOWTAG:
			// Grupo de permisos de bajo riesgo
			return new Group(context.getString(R.string.perms_tab_low),
					context.getResources().getQuantityString(
							R.plurals.permissions_contained,
							getChildrenCount(groupPosition),
							getChildrenCount(groupPosition)), context
							.getResources().getDrawable(R.drawable.permisos_02));
		case OTHERSTAG:
			// Grupo de permisos restantes
			return new Group(context.getString(R.string.perms_tab_others),
					context.getResources().getQuantityString(
							R.plurals.permissions_contained,
							getChildrenCount(groupPosition),
							getChildrenCount(groupPosition)), context
							.getResources().getDrawable(R.drawable.permisos_03));
		// Casos no posibles
		default:
			// Reached only for positions outside 0 to 3, which getGroupCount never offers.
			return null;
		}

	}

	@Override
	public int getGroupCount() {
		return GROUP_COUNT;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition,
			final boolean isExpanded, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.element_smallicon_title_subtitle, null);
		}

		final Group grpEntry = (Group) getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.title)).setText(grpEntry
				.getGroupName());
		((TextView) convertView.findViewById(R.id.subtitle)).setText(grpEntry
				.getGroupDesc());
		((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(grpEntry
				.getGroupIcon());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Positions change whenever addAll swaps the data, so ids cannot be stable.
		return false;
	}

	// Métodos para mostrar el diálogo con información adicional
	public Dialog launchMoreHelpDialog(final int groupPosition,
			final int childPosition) {

		// The dialog list uses its own inflated layout, and its progress view is handed to the
		// resolver.
		final View layout = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_list, null);
		final Group grpEntry = (Group) getChild(groupPosition, childPosition);

		// Setup header
		final TextView headerView = (TextView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_permissions_header, null);
		// The header shows the permission's description with the group's icon above the text.
		headerView.setText(StaticResolver.permissionDesc(context,
				entries.get(groupPosition).get(childPosition).getPermission().name));
		headerView.setCompoundDrawablesWithIntrinsicBounds(null,
				((Group) this.getGroup(groupPosition)).getGroupIcon(), null,
				null);

		final ListView entryList = (ListView) layout
				.findViewById(android.R.id.list);
		// The header is added before setAdapter, as ListView on older Android needs.
		entryList.addHeaderView(headerView);

		// The list adapter gets the package names of this permission, and the resolver then adds a
		// descriptor to it for each one.
		final AppsAdapterSimple adapter = new AppsAdapterSimple(context,
				this.entries.get(groupPosition).get(childPosition).getPackageLabels(), true);
		entryList.setAdapter(adapter);

		final AsyncTask<String, Integer, Long> resolver = new SimpleAppsResolver(
				context, adapter, layout.findViewById(R.id.progress));
		// The same package names go in as the task parameters, so each one is resolved once.
		TaskScheduler.execute(resolver, true,
				entries.get(groupPosition).get(childPosition).getPackageLabels());

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(grpEntry.getGroupName())
				.setCancelable(true)
				.setView(layout)
				.setNeutralButton(R.string.dialogs_close,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								// cancel(true) lets the resolver stop its loop early and hide the
								// progress view through onCancelled.
								dialog.dismiss();
								// Back and an outside touch reach the cancel listener below.
								if (resolver != null) {
									resolver.cancel(true);
								}
							}
						});
		final Dialog dialog = builder.create();
		// An outside touch cancels the dialog rather than dismissing it, so it reaches the cancel
		// listener.
		dialog.setCanceledOnTouchOutside(true);
		// Back or an outside touch cancels the resolver as the close button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface canceled) {
				// Cancelling an already finished task has no effect, so doing it here is harmless.
				resolver.cancel(true);
			}
		});
		return dialog;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition,
			final int childPosition) {
		// Every child must be selectable, or onChildClick would never be called.
		return true;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v,
			final int groupPosition, final int childPosition, final long id) {
		// Returning true marks the click as handled.
		launchMoreHelpDialog(groupPosition, childPosition).show();
		return true;
	}

}
