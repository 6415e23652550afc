package es.dravaza.conanmobile.gcm;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.gcm.beans.AbstractGCMCompat;
import es.dravaza.conanmobile.gcm.beans.AbstractGCMFilter;
import es.dravaza.conanmobile.gcm.beans.GCMContent;
import es.dravaza.conanmobile.gcm.beans.GCMMessage;
import es.dravaza.conanmobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsea mensajes en formato JSONObject para devolver un bean.
 */
public class GCMMessageParser {

    /**
     * Constante.
     */
    public static final String LOGTAG = "GCMMessageParser";

    /**
     * Clave del JSON que almacenara el contenido del mensaje.
     */
    private static final String KEY_CONTENT = "content";

    /**
     * Clave del JSON que almacenara los filtros del mensaje.
     */
    private static final String KEY_FILTERS = "filter";

    /**
     * Clave del JSON que almacenara las directivas de compatibilidad.
     */
    private static final String KEY_COMPATIBILITY = "compatibility";

    /**
     * Crea un mensaje a partir del JSON recibido desde GCM.
     *
     * @param source el JSON fuente de la recepción
     * @return una instancia del bean o null si no es posible crearlo
     */
    public final GCMMessage parse(final JSONObject source) {
        // A null source gives null, the same result as an invalid message.
        if (source == null) {
            return null;
        }
        GCMMessage result = null;

        // A missing or unreadable array is passed on as null, and each fetch method turns null
        // into an empty list.
        JSONArray content = JSONUtils.safeGetArray(KEY_CONTENT, source);
        JSONArray filters = JSONUtils.safeGetArray(KEY_FILTERS, source);
        JSONArray compatDirectives =
                JSONUtils.safeGetArray(KEY_COMPATIBILITY, source);

        List<GCMContent> contents = fetchContents(content);
        List<AbstractGCMFilter> filterList = fetchFilters(filters);
        // Filters and directives that are not recognised are dropped here, so they never make the
        // message invalid.
        List<AbstractGCMCompat> compatList = fetchCompatDirectives(compatDirectives);

        // The message is built and validated as a whole. A single invalid content, filter or
        // directive makes parse return null for all of it.
        GCMMessage message = new GCMMessage(contents, filterList, compatList);
        if (message.isValid()) {
            result = message;
        }
        return result;
    }

    /**
     * Parsea un array de objetos JSON para extraer los contenidos del mensaje.
     *
     * @param jsonArray el objeto JSON que contiene el array
     * @return si no se ha podido hacer la conversión o no había elementos, una
     * lista vacía. De no ser así, o se devuelven todos los contenidos reconocibles o solo
     * aquellos que no hayan lanzado excepción.
     */
    private List<GCMContent> fetchContents(final JSONArray jsonArray) {
        // Null input gives an empty list, and the message check then rejects an empty content
        // list.
        if (jsonArray == null) {
            return new ArrayList<GCMContent>();
        }

        List<GCMContent> result = new ArrayList<GCMContent>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Any exception skips only the element that caused it, so one bad entry does not lose
            // the others.
            try {
                GCMContent gcmContent =
                        GCMContent.parse(jsonArray.getJSONObject(i));
                // Entries GCMContent.parse cannot build, such as those without "l" or "msg", come
                // back as null and are left out.
                if (gcmContent != null) {
                    result.add(gcmContent);
                }
            } catch (Exception je) {
                ComLog.e(LOGTAG, "Error accediendo a elemento de contenido: Skipping");
                // Saltaremos el campo
            }
        }

        return result;
    }

    /**
     * Parsea un array de objetos JSON para extraer los filtros del mensaje.
     *
     * @param jsonArray el objeto JSON que contiene el array
     * @return si no se ha podido hacer la conversión o no había elementos, una
     * lista vacía. De no ser así, o se devuelven todos los filtros reconocibles o solo
     * aquellos que no hayan lanzado excepción.
     */
    private List<AbstractGCMFilter> fetchFilters(final JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<AbstractGCMFilter>();
        }

        List<AbstractGCMFilter> result = new ArrayList<AbstractGCMFilter>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Only a JSONException is caught here, so any other exception from an element leaves
            // the whole parse.
            try {
                AbstractGCMFilter filter =
                        AbstractGCMFilter.parse(jsonArray.getJSONObject(i));
                // A null filter is an unrecognised type and is silently left out.
                if (filter != null) {
                    result.add(filter);
                }
            } catch (JSONException je) {
                ComLog.e(LOGTAG, "Error accediendo al contenido: Skipping");
                // Saltaremos el campo
            }
        }

        return result;
    }

    /**
     * Parsea un array de objetos JSON para extraer las directivas de
     * compatibilidad del mensaje.
     *
     * @param jsonArray el objeto JSON que contiene el array
     * @return si no se ha podido hacer la conversión o no había elementos, una
     * lista vacía. De no ser así, o se devuelven todas las directivas reconocibles o solo
     * aquellas que no hayan lanzado excepción.
     */
    private List<AbstractGCMCompat> fetchCompatDirectives(
            final JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<AbstractGCMCompat>();
        }

        List<AbstractGCMCompat> result = new ArrayList<AbstractGCMCompat>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // As with filters, only a JSONException is caught and the element is skipped.
            try {
                AbstractGCMCompat compatDirective =
                        AbstractGCMCompat.parse(jsonArray.getJSONObject(i));
                if (compatDirective != null) {
                    result.add(compatDirective);
                }
            } catch (JSONException je) {
                ComLog.e(LOGTAG, "Error accediendo al contenido: Skipping");
                // Saltaremos el campo
            }
        }

        return result;
    }

}
