package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.utils.JSONUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Representa una forma de filtrar determinada de las existentes.
 */
public abstract class AbstractGCMFilter {

  /**
   * Lista de filtros soportados por el sistema.
   */
  private static final List<String> KNOWN_FILTERS = Arrays.asList(new String[0]);

  /**
   * El tipo de filtro.
   */
  public enum Filter {
    APP, OS, COM
  }

  /**
   * Constructor.
   *
   * @param type the type
   */
  protected AbstractGCMFilter(final Filter type) {
    this.type = type;
  }

  /**
   * Referencia inmutable.
   */
  private final Filter type;

  /**
   * Getter.
   *
   * @return El tipo
   */
  public Filter getType() {
    return type;
  }

  /**
   * La implementación debería comprobar que está bien creado.
   *
   * @return true, if is valid
   */
  public abstract boolean isValid();

  /**
   * Parsea el JSON de entrada para reconocer el tipo de filtro.
   *
   * @param source the source
   * @return un objeto que representa el filtro recibido o null si no se hubiese reconocido
   */
  public static AbstractGCMFilter parse(final JSONObject source) {
    // Seguir los filtros para devolver el tipo adecuado
    for (String filter : KNOWN_FILTERS) {
      if (source.has(filter)) {
        if (Filter.APP.name().equalsIgnoreCase(filter)) {
          // The nested object is read under the enum's upper-case name, whatever case the list
          // entry has.
          return new AppFilter(JSONUtils.safeGetObject(Filter.APP.name(), source));
        } else if (Filter.OS.name().equalsIgnoreCase(filter)) {
          return new OsFilter(JSONUtils.safeGetObject(Filter.OS.name(), source));
        } else if (Filter.COM.name().equalsIgnoreCase(filter)) {
          return new COMFilter(JSONUtils.safeGetObject(Filter.COM.name(), source));
        }
      }
    }
    // Null means the filter is not recognised, and the parser drops it.
    return null;
  }
}
