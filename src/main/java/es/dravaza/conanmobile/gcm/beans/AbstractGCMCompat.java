package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.utils.JSONUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Representa una directiva de compatibilidad del mensaje GCM entrante.
 */
public abstract class AbstractGCMCompat {

  /**
   * Lista de directivas soportadas por el sistema.
   */
  public static final List<String> KNOWN_DIRECTIVES = Arrays.asList(new String[0]);

  /**
   * El tipo de directiva.
   */
  public enum Directive {
    UNK_FIL /* Deshabilitar directiva sobre comportamiento
         * para filtro desconocido */
  }

  /**
   * Parsea el JSON de entrada para reconocer el tipo de directiva.
   *
   * @param source el JSON recibido desde Google
   * @return un objeto que representa la directiva recibida o null si no se hubiese reconocido
   */
  public static final AbstractGCMCompat parse(final JSONObject source) {
    // Analizar qué directivas se reciben para devolver el tipo adecuado
    for (String directive : KNOWN_DIRECTIVES) {
      if (source.has(directive)) {
        // The list entry is matched to the enum name ignoring case, but source.has uses the list
        // entry exactly as written.
        if (Directive.UNK_FIL.name().equalsIgnoreCase(directive)) {
          return
              new UnknownFilterCompat(JSONUtils.safeGetObject(AbstractGCMFilter.Filter.APP.name(),
                  source));
        }
      }
    }

    // Null means the directive is not recognised, and the parser drops it.
    return null;
  }

  /**
   * Constructor.
   *
   * @param type el tipo de directiva
   */
  protected AbstractGCMCompat(final Directive type) {
    this.type = type;
  }

  /**
   * Referencia.
   */
  private final Directive type;

  /**
   * Getter.
   *
   * @return the type
   */
  public Directive getType() {
    return type;
  }

  /**
   * La implementación debería comprobar que está bien creado.
   *
   * @return true, if is valid
   */
  public abstract boolean isValid();
}
