package es.dravaza.conanmobile.gcm;

import android.content.Context;

import es.dravaza.conanmobile.gcm.beans.GCMContent;
import es.dravaza.conanmobile.gcm.beans.GCMMessage;

import java.util.List;
import java.util.Locale;

/**
 * Clase que procesa un mensaje para devolver el mensaje que se mostrará al usuario si fuese
 * necesario.
 */
public class GCMMessageProcessor {

  /**
   * Contexto.
   */
  private final Context context;

  /**
   * Contructor.
   *
   * @param ctx contexto
   */
  public GCMMessageProcessor(final Context ctx) {
    this.context = ctx;
  }

  /**
   * Procesa el mensaje recibido.
   *
   * @param message el mensaje consumido
   * @return la cadena que ayudará a mostrar la Notification que el usuario verá
   */
  public String processMessage(final GCMMessage message) {
    String result = null;

    // A null result means no notification should be shown. That happens with a null message,
    // failing filters, no matching content, or null content text.
    if (message != null) {
      if (filtersApply(message)) {
        // Devolver el contenido que corresponda
        GCMContent content =
            this.searchLocale(Locale.getDefault().getLanguage(), message.getMessages());
        if (content == null) {
          content = this.searchDefault(message.getMessages());
        }
        if (content != null && content.getSpannableContent() != null) {
          result = content.getSpannableContent();
        }
      }
    }

    return result;
  }

  /**
   * Busca si existe algún contenido que coincida con la localización recibida.
   *
   * @param locale  la localización
   * @param content el listado de contenidos disponibles
   * @return el contenido que coincida con la localización o null si no se pudiese resolver
   */
  private GCMContent searchLocale(final String locale, final List<GCMContent> content) {
    // A null language code matches nothing, so the default content is used.
    if (locale == null) {
      return null;
    }

    GCMContent result = null;
    // The first content whose two-letter locale equals the language wins, and any later duplicates
    // are ignored.
    for (GCMContent con : content) {
      if (locale.equals(con.getLocale())) {
        result = con;
        break;
      }
    }

    return result;
  }

  /**
   * Busca si existe el contenido por defecto.
   *
   * @param content el listado de contenidos disponibles
   * @return el contenido por defecto o null si no existiese (no debería suceder pero todo puede
   * pasar)
   */
  private GCMContent searchDefault(final List<GCMContent> content) {
    GCMContent result = null;
    // The first content marked as default is taken. A message that passed GCMMessage.isValid has
    // at most one.
    for (GCMContent con : content) {
      if (con.isDefaultMsg()) {
        result = con;
        break;
      }
    }

    return result;
  }

  /**
   * Comprueba los filtros para saber si aplica el mensaje.
   *
   * @param message el mensaje recibido
   * @return true si aplica el mensaje
   */
  public boolean filtersApply(final GCMMessage message) {
    // TODO Implementar
    return true;
  }
}
