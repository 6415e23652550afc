package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.common.ComLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representa el contenido del mensaje a mostrar al usuario.
 *
 */
public class GCMContent {

  /**
   * Constante para el log.
   */
  private static final String LOGTAG = "GCMContent";
  /**
   * Clave JSON para el valor de l.
   */
  private static final String KEY_LOCALE = "l";
  /**
   * Clave JSON para el valor default.
   */
  private static final String KEY_DEFAULT = "default";
  /**
   * Clave JSON para el contenido.
   */
  private static final String KEY_CONTENT = "msg";

  /**
   * Constante para el único caso donde fijaremos la longitud máxima.
   */
  private static final int ALPHA_CODE_LENGTH = 2;

  /**
   * Factoría.
   *
   * @param content el contenido en formato JSONObject recibido desde GCM
   * @return un contenido o null si no hubiese sido posible crearlo
   */
  public static GCMContent parse(final JSONObject content) {
    if (content == null) {
      return null;
    }

    // Both "l" and "msg" must be present. Without them the element is skipped, not reported as an
    // error.
    if (content.has(KEY_LOCALE) && content.has(KEY_CONTENT)) {
      boolean defaultMsg = false;
      try {
        // A missing or non-boolean "default" leaves the content as not the default.
        defaultMsg = content.getBoolean(KEY_DEFAULT);
      } catch (JSONException e) {
        // Si no existe se usará false
      }
      try {
        GCMContent gContent =
            new GCMContent(content.getString(KEY_LOCALE), content.getString(KEY_CONTENT),
                defaultMsg);
        // Validity is not checked here. GCMMessage.validContents rejects contents whose locale or
        // text is empty.
        return gContent;
      } catch (JSONException je) {
        ComLog.e(LOGTAG, "Error grave parseando contenido: " + content.toString(), je);
      }
    }
    return null;
  }

  /**
   * Referencia.
   */
  private final String locale;

  /**
   * Referencia.
   */
  private final String spannableContent;

  /**
   * Referencia.
   */
  private final boolean defaultMsg;

  /**
   * Comprueba si se ha creado O.K.
   *
   * @return true si locale y content son validos
   */
  public boolean isValid() {
    // The locale is null when the received "l" had fewer than two characters, so such contents are
    // invalid.
    if (locale == null || locale.length() <= 0) {
      return false;
    }
    if (spannableContent == null || spannableContent.length() <= 0) {
      return false;
    }
    return true;
  }

  /**
   * Constructor.
   *
   * @param l       la localización
   * @param content el contenido
   * @param def     si es el default o no
   */
  private GCMContent(final String l, final String content, final boolean def) {
    // The locale is cut to its first two characters to compare with Locale.getLanguage(). For
    // example, "es_ES" becomes "es", and "e" becomes null.
    if (l == null || l.length() < ALPHA_CODE_LENGTH) {
      this.locale = null;
    } else {
      this.locale = l.substring(0, ALPHA_CODE_LENGTH);
    }
    this.spannableContent = content;
    this.defaultMsg = def;
  }

  /**
   * Getter.
   *
   * @return the locale
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Getter.
   *
   * @return the content
   */
  public String getSpannableContent() {
    return spannableContent;
  }

  /**
   * Getter.
   *
   * @return the defaultMsg
   */
  public boolean isDefaultMsg() {
    return defaultMsg;
  }

}
