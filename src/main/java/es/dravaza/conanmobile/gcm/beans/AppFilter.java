package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.common.ComLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtro para decidir su funcionamiento basándose en las aplicaciones instaladas.
 *
 */
public class AppFilter extends AbstractGCMFilter {

  /**
   * Constante para la clave de paquete empaquetado en el mensaje JSON.
   */
  private static final String KEY_PKG = "pkg";

  /**
   * Constante para la clave de los hashes del paquete en el mensaje JSON.
   */
  private static final String KEY_HASH = "hash";

  /**
   * Constante de log.
   */
  private static final String LOGTAG = "AppFilter";

  /**
   * Paquete de la aplicación cliente.
   */
  private String app;

  /**
   * Referencia.
   */
  private List<String> hashes;

  /**
   * Constructor.
   *
   * @param filter el filtro tal cual se recibe desde Google
   */
  public AppFilter(final JSONObject filter) {
    super(Filter.APP);
    this.createFilter(filter);
  }

  /**
   * Crea el filtro procesando el JSON para extraer los campos necesarios.
   *
   * @param filter el filtro
   */
  private void createFilter(final JSONObject filter) {
    // A null object leaves both fields null, so isValid is false.
    if (filter == null) {
      return;
    }
    try {
      if (filter.has(KEY_PKG)) {
        app = filter.getString(KEY_PKG);
      }
      if (filter.has(KEY_HASH)) {
        // A present "hash" key always yields a list, which may stay empty, for example with
        // "hash": []. That still fails isValid.
        hashes = new ArrayList<String>();
        JSONArray hashArr = filter.getJSONArray(KEY_HASH);
        for (int i = 0; i < hashArr.length(); i++) {
          hashes.add(hashArr.getString(i));
        }
      }
    } catch (JSONException je) {
      ComLog.e(LOGTAG, "Se ha producido un error creando el filtro para el mensaje", je);
    }
  }

  @Override
  public boolean isValid() {
    // Both a non-empty package name and at least one hash are required.
    if (app == null || "".equals(app)) {
      return false;
    }
    if (hashes == null || hashes.isEmpty()) {
      return false;
    }
    return true;
  }

}
