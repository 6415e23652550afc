package es.dravaza.conanmobile.common;

import android.content.Context;
import android.view.View;

/**
 * Interfaz para implementar clases que deban mostrar ayuda.
 * 
 */
public interface HelpableContent {

	/**
	 * Crea el contenido a mostrar como ayuda.
	 * @param context Activity a través de la que enlazar el contenido.
	 * @return View Vista con el contenido de añadir a al ayuda.
	 */
	public abstract View createHelpDialogContent(Context context);
}
