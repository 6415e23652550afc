package es.dravaza.conanmobile.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Clase que define un adaptador simple para los display de aplicaciones.
 * 
 */
public class AppsAdapterSimple extends BaseAdapter {
	
	/**
	 * Contexto para acceso a los servicios del [activity/service] que invoca el display.
	 */
	private final transient Context context;
	
	/**
	 * Lista con las descripciones de las aplicaciones que se van a incluir el el display.
	 */
	private final transient List<Group> descriptors;
	
	/**
	 * Lista con los labels a aplicar.
	 */
	private final transient List<String> labels;

	/**
	 * Constructor de clase.
	 * 
	 * @param context
	 *            Contexto para acceso a los servicios del [activity/service]
	 *            que invoca el display.
	 * @param list
	 *            Listado con los labels de las Apps a consultar.
	 * @param postpone
	 *            Si es 'true' se empieza con una lista vacía; en otro caso,
	 *            se crean los descriptores de todas las Apps.
	 */
	public AppsAdapterSimple(final Context context, final String [] list, final boolean postpone) {
		// Se almacenan los atributos de clase.
		this.context = context;
		// Se crea la descripción de cada uno de los displays.
		labels = Arrays.asList(list);
		// With postpone, labels already holds every entry while descriptors starts empty; getView
		// reads labels at the same position, so addDescriptor must be called in the order of list.
		if (postpone) {
			// Crea una lista vacía para ir metiendo elementos según vayan llegando.
			descriptors = new ArrayList<Group>();
		} else {
			descriptors = createDescriptors();
		}
	}

	@Override
	public Object getItem(final int position) {
		
		return descriptors.get(position);
	}

	@Override
	public long getItemId(final int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, final View element, final ViewGroup root) {

		final Group des = (Group) getItem(position);

		View view = element;
		
		// Only inflate when the list has no recycled row to give back; recycled rows reuse the
		// same layout.
		if (view == null) {
			// Series de comandos para definir el adaptador....
			final LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.element_icon_title_subtitle_inverse, null);
		}
		final ImageView icon = (ImageView) view.findViewById(R.id.icon);
		final TextView title = (TextView) view.findViewById(R.id.title);
		final TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

		icon.setImageDrawable(des.getGroupIcon());
		title.setText(des.getGroupName());

		// Por un lado, se quita el subtítulo si coincide con el título del
		// componente.
		// TODO Se debería revisar qué hay que mostrar en el caso de las
		// duplicidades
		String subText = ("");
		if (!des.getGroupDesc().equals(des.getGroupName())) {
			subText = des.getGroupDesc();
		}
		subtitle.setText(subText);

		// Se define la acción por click: si la app está instalada, se abre la
		// ventana nativa de detalles de la app.
		if (StaticResolver.appIsInstalled(context, labels.get(position))) {

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					Intent intent;

					final int versionCode = Build.VERSION.SDK_INT;

					// From API 9 a public action opens the app details screen, addressed by a
					// "package:" URI, e.g. "package:com.example.app".
					if (versionCode >= Build.VERSION_CODES.GINGERBREAD) {
						intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							    Uri.parse("package:" + labels.get(position)));
						context.startActivity(intent);
					} else {
						intent = new Intent();
						final String appKey;
						// Below API 9 the settings screen is started by class name, and the extra
						// that carries the package name is "pkg" on API 8 and
						// "com.android.settings.ApplicationPkgName" below it.
						if (versionCode == Build.VERSION_CODES.FROYO) {
							appKey = "pkg";
						} else {
							appKey = "com.android.settings.ApplicationPkgName";
						}
						intent.setAction(Intent.ACTION_VIEW);
						intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
						intent.putExtra(appKey, labels.get(position));
						context.startActivity(intent);
					}

				}
			});
		} else {
			// A recycled row must not keep the listener of the installed app it showed before.
			view.setOnClickListener(null);
		}

		return view;
	}

	@Override
	public int getCount() { return descriptors.size(); }
	
	/**
	 * Añade una nueva descripción al listado de descriptores.
	 * @param desc Descriptor a añadir.
	 */
	public void addDescriptor(final Group desc) {
		descriptors.add(desc);
		// Call on the UI thread; the notification makes the list reread getCount and show the new
		// row.
		notifyDataSetChanged();
	}

	/**
	 * Rellenamos el array de elementos a mostrar en el diálogo.
	 * @return List[Group] Array con elementos para el diálogo.
	 */
	private List<Group> createDescriptors() {
		final List<Group> ret = new ArrayList<Group>();
		for (final String label : labels) {
			// Uninstalled apps still get an entry, so position n stays aligned with labels.get(n);
			// they pass the package name and a fixed "uninstalled" string instead of the display
			// label and the package name.
			if (StaticResolver.appIsInstalled(context, label)) {
				ret.add(new Group(StaticResolver.packageLabel(context, label, false), 
									label,
						StaticResolver.packageIcon(context, label)));
			} else {
				ret.add(new Group(label, context.getString(R.string.service_app_uninstalled),
						StaticResolver.packageIcon(context, label)));
			}
		}
		return ret;
	}

}
