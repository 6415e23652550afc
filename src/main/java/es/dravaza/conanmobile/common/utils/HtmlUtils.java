package es.dravaza.conanmobile.common.utils;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import es.dravaza.conanmobile.common.ComLog;

/**
 * Funciones de utilidad relacionada con el escapado de Html.
 *
 */
public final class HtmlUtils {

    /**
     * Constructor vacio
     */
    private HtmlUtils() {

    }

    /**
     * Escapa el valor pasado según las normas html.
     *
     * @param cadena cadena a escapar.
     * @return cadena escapada o vacia si la cadena de entrada es null.
     */
    public static String escape(final String cadena) {
        if (cadena == null) {
            ComLog.w("Saneo; HtmlUtils",
                    "Se está intentando escapar un string nulo. Devolveremos cadena vacía.");
            return "";
        } else {
            final String resultado;
            // Html.escapeHtml exists from API 16 on. Older devices fall back to
            // TextUtils.htmlEncode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                resultado = Html.escapeHtml(cadena);
            } else {
                resultado = TextUtils.htmlEncode(cadena);
            }
            return resultado;
        }
    }

}
