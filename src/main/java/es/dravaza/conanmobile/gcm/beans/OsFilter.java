package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.common.ComLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtro para decidir su funcionamiento basándose en la versión actual del OS.
 *
 */
public class OsFilter extends AbstractGCMFilter {

  /**
   * Constante para el log.
   */
  private static final String LOGTAG = "OsFilter";

  /**
   * Constante para el campo JSON con la versión.
   */
  private static final String KEY_OS = "os";

  /**
   * Constante JSON para la API de Android.
   */
  private static final String KEY_API = "api";

  /**
   * Referencia.
   */
  private List<String> osVersion;

  /**
   * Referencia.
   */
  private List<Integer> apiLevel;

  /**
   * Constructor.
   *
   * @param filter el filtro tal cual se recibe desde Google
   */
  public OsFilter(final JSONObject filter) {
    super(Filter.OS);
    this.createFilter(filter);
  }

  /**
   * Crea el filtro procesando el JSON para extraer los campos necesarios.
   *
   * @param filter el filtro
   */
  private void createFilter(final JSONObject filter) {
    if (filter == null) {
      return;
    }
    try {
      if (filter.has(KEY_OS)) {
        // Each list is created before its array is read. An error in "api" keeps the "os" values
        // already read, and an error in "os" leaves "api" unread.
        osVersion = new ArrayList<String>();
        JSONArray osArr = filter.getJSONArray(KEY_OS);
        for (int i = 0; i < osArr.length(); i++) {
          osVersion.add(osArr.getString(i));
        }
      }
      if (filter.has(KEY_API)) {
        apiLevel = new ArrayList<Integer>();
        JSONArray apiArr = filter.getJSONArray(KEY_API);
        for (int i = 0; i < apiArr.length(); i++) {
          apiLevel.add(apiArr.getInt(i));
        }
      }
    } catch (JSONException e) {
      ComLog.e(LOGTAG, "No se ha podido parsear el filtro", e);
    }
  }

  @Override
  public boolean isValid() {
    // Either list is enough. For example, {"api": [19]} alone is valid, while two empty arrays are
    // not.
    if ((osVersion == null || osVersion.isEmpty())
        && (apiLevel == null || apiLevel.isEmpty())) {
      return false;
    }
    return true;
  }

}
