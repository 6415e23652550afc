package es.dravaza.conanmobile.securityprofile.bean;

import android.net.Uri;

import es.dravaza.conanmobile.common.ComLog;

import java.lang.reflect.Field;

/**
 * Option that watches a setting exposed by a class in android.provider, located by reflection.
 */
public class ObserverOption extends ConfigurationOption {
    private static final String FIELD_NOT_FOUND = "No se ha encontrado el campo";
    private static final String INVALID_ARGUMENT = "Argumento inválido";
    private transient Class provider;
    private transient Uri contentUri;
    private transient String constant;

    public ObserverOption() {
        setCategory(Category.OBSERVER);
    }

    /**
     * Establece la clase contenedora del campo y extrae el campo de acceso al proveedor
     * de contenido
     *
     * @param data es el nombre de la clase que contendra el campo
     */
    public void setWhere(String data) {
        // Failures are only logged. An unknown class leaves provider unchanged. A class without
        // CONTENT_URI sets provider but leaves contentUri unchanged.
        try {
            provider = Class.forName("android.provider." + data);
            final Field contentUriField = provider.getDeclaredField("CONTENT_URI");
            // CONTENT_URI is static, so the argument passed to get is ignored.
            contentUri = (Uri) contentUriField.get(Uri.class);
        } catch (NoSuchFieldException e) {
            ComLog.e(getClass().getName(), FIELD_NOT_FOUND);
        } catch (ClassNotFoundException e) {
            ComLog.e(getClass().getName(), "No se ha encontrado la clase");
        } catch (IllegalArgumentException e) {
            ComLog.e(getClass().getName(), INVALID_ARGUMENT);
        } catch (IllegalAccessException e) {
            ComLog.e(getClass().getName(), "No permitido");
        }
    }

    /**
     * Establece el campo en si mismo para su posterior lectura o escritura
     *
     * @param data es el nombre del campo
     * @param dev  si es true, el nombre se usa directamente sin buscar el campo en el proveedor
     */
    public void setWhich(String data, boolean dev) {


        // When dev is false, setWhere must have run first, because the field is looked up on
        // provider. Without a provider, the constant is cleared.
        if (dev) {
            this.constant = data;
        } else {
            if (provider == null) {
                constant = null;
                return;
            }
            final Field constant;
            try {
                constant = provider.getDeclaredField(data);
                // The field is read as static, so the argument is ignored. A field that is not a
                // String throws ClassCastException, which is not caught here.
                this.constant = (String) constant.get(String.class);
            } catch (IllegalArgumentException e) {
                ComLog.e(getClass().getName(), INVALID_ARGUMENT);
            } catch (IllegalAccessException e) {
                ComLog.e(getClass().getName(), "No hay permisos");
            } catch (NoSuchFieldException e) {
                ComLog.e(getClass().getName(), FIELD_NOT_FOUND);
            }
        }
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public String getConstant() {
        return constant;
    }

}
