package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.common.ComLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtro para decidir su funcionamiento basándose en el número de versión de Conan.
 *
 */
public class COMFilter extends AbstractGCMFilter {

  /**
   * Constante de log.
   */
  private static final String LOGTAG = "COMFilter";
  /**
   * Clave JSON.
   */
  private static final String KEY_VCODE = "vcode";
  /**
   * Referencia.
   */
  private List<Integer> vcodes;

  /**
   * Constructor.
   *
   * @param filter el filtro tal cual se recibe desde Google
   */
  public COMFilter(final JSONObject filter) {
    super(Filter.COM);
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
      if (filter.has(KEY_VCODE)) {
        // The list is created before reading, so if an element fails, the codes read before it are
        // kept.
        vcodes = new ArrayList<Integer>();
        JSONArray vcodeArr = filter.getJSONArray(KEY_VCODE);
        for (int i = 0; i < vcodeArr.length(); i++) {
          vcodes.add(vcodeArr.getInt(i));
        }
      }
    } catch (JSONException je) {
      ComLog.e(LOGTAG, "Ha ocurrido un error accediendo al filtro", je);
    }
  }

  @Override
  public boolean isValid() {
    // Valid only with at least one version code. For example, "vcode": [] and a missing key both
    // fail.
    if (vcodes == null || vcodes.isEmpty()) {
      return false;
    }
    return true;
  }

}
