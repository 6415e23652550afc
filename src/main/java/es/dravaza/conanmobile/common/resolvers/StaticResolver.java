package es.dravaza.conanmobile.common.resolvers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.utils.HtmlUtils;

import java.util.Locale;

/**
 * Resolvers that does not need any asynchronic execution.
 * 
 * 
 */
public final class StaticResolver {

    // Log tag
    /** The Constant LOGTAG. */
    private static final String LOGTAG = "StaticResolver";

    /** The Constant ES_LOCALE. */
    private static final Locale ES_LOCALE = new Locale("es", "ES");

    /** Internal user constants. */
    private static final int ARRAY_ROOT = 0;

    /** The Constant ARRAY_SYSTEM. */
    private static final int ARRAY_SYSTEM = 1;

    /** The Constant ARRAY_RADIO. */
    private static final int ARRAY_RADIO = 2;

    /** The Constant ARRAY_BT. */
    private static final int ARRAY_BT = 3;

    /** The Constant ARRAY_GRAPHICS. */
    private static final int ARRAY_GRAPHICS = 4;

    /** The Constant ARRAY_INPUT. */
    private static final int ARRAY_INPUT = 5;

    /** The Constant ARRAY_AUDIO. */
    private static final int ARRAY_AUDIO = 6;

    /** The Constant ARRAY_CAMERA. */
    private static final int ARRAY_CAMERA = 7;

    /** The Constant ARRAY_LOG. */
    private static final int ARRAY_LOG = 8;

    /** The Constant ARRAY_COMPASS. */
    private static final int ARRAY_COMPASS = 9;

    /** The Constant ARRAY_MOUNT. */
    private static final int ARRAY_MOUNT = 10;

    /** The Constant ARRAY_WIFI. */
    private static final int ARRAY_WIFI = 11;

    /** The Constant ARRAY_ADB. */
    private static final int ARRAY_ADB = 12;

    /** The Constant ARRAY_INSTALL. */
    private static final int ARRAY_INSTALL = 13;

    /** The Constant ARRAY_MEDIA. */
    private static final int ARRAY_MEDIA = 14;

    /** The Constant ARRAY_DHCP. */
    private static final int ARRAY_DHCP = 15;

    /** The Constant ARRAY_SHELL. */
    private static final int ARRAY_SHELL = 16;

    /** The Constant ARRAY_CACHE. */
    private static final int ARRAY_CACHE = 17;

    /** The Constant ARRAY_DIAGNOSTICS. */
    private static final int ARRAY_DIAGNOSTICS = 18;

    /** The Constant ARRAY_BT_ADMIN. */
    private static final int ARRAY_BT_ADMIN = 19;

    /** The Constant ARRAY_BT_NET. */
    private static final int ARRAY_BT_NET = 20;

    /** The Constant ARRAY_INET. */
    private static final int ARRAY_INET = 21;

    /** The Constant ARRAY_RAW_INET. */
    private static final int ARRAY_RAW_INET = 22;

    /** The Constant ARRAY_STORAGE. */
    private static final int ARRAY_STORAGE = 23;

    /** The Constant ARRAY_NOBODY. */
    private static final int ARRAY_NOBODY = 24;

    /** The Constant USER_ROOT. */
    private static final int USER_ROOT = 0;

    /** The Constant USER_SYSTEM. */
    private static final int USER_SYSTEM = 1000;

    /** The Constant USER_RADIO. */
    private static final int USER_RADIO = 1001;

    /** The Constant USER_BT. */
    private static final int USER_BT = 1002;

    /** The Constant USER_GRAPHICS. */
    private static final int USER_GRAPHICS = 1003;

    /** The Constant USER_INPUT. */
    private static final int USER_INPUT = 1004;

    /** The Constant USER_AUDIO. */
    private static final int USER_AUDIO = 1005;

    /** The Constant USER_CAMERA. */
    private static final int USER_CAMERA = 1006;

    /** The Constant USER_LOG. */
    private static final int USER_LOG = 1007;

    /** The Constant USER_COMPASS. */
    private static final int USER_COMPASS = 1008;

    /** The Constant USER_MOUNT. */
    private static final int USER_MOUNT = 1009;

    /** The Constant USER_WIFI. */
    private static final int USER_WIFI = 1010;

    /** The Constant USER_ADB. */
    private static final int USER_ADB = 1011;

    /** The Constant USER_INSTALL. */
    private static final int USER_INSTALL = 1012;

    /** The Constant USER_MEDIA. */
    private static final int USER_MEDIA = 1013;

    /** The Constant USER_DHCP. */
    private static final int USER_DHCP = 1014;

    /** The Constant USER_SDCARD. */
    private static final int USER_SDCARD = 1015;

    /** The Constant USER_VPN. */
    private static final int USER_VPN = 1016;

    /** The Constant USER_KEYSTORE. */
    private static final int USER_KEYSTORE = 1017;

    /** The Constant USER_USB. */
    private static final int USER_USB = 1018;

    /** The Constant USER_DRM. */
    private static final int USER_DRM = 1019;

    /** The Constant USER_DNS_RESPONDER. */
    private static final int USER_DNS_RESPONDER = 1020;

    /** The Constant USER_GPS. */
    private static final int USER_GPS = 1021;

    /** The Constant USER_UNUSED_1. */
    private static final int USER_UNUSED_1 = 1022;

    /** The Constant USER_MEDIA_RW. */
    private static final int USER_MEDIA_RW = 1023;

    /** The Constant USER_MTP. */
    private static final int USER_MTP = 1024;

    /** The Constant USER_UNUSED_2. */
    private static final int USER_UNUSED_2 = 1025;

    /** The Constant USER_DRMRPC. */
    private static final int USER_DRMRPC = 1026;

    /** The Constant USER_NFC. */
    private static final int USER_NFC = 1027;

    /** The Constant USER_SDCARD_R. */
    private static final int USER_SDCARD_R = 1028;

    /** The Constant USER_CLAT. */
    private static final int USER_CLAT = 1029;

    /** The Constant USER_LOOP_RADIO. */
    private static final int USER_LOOP_RADIO = 1030;

    /** The Constant USER_MEDIA_DRM. */
    private static final int USER_MEDIA_DRM = 1031;

    /** The Constant USER_PACKAGE_INFO. */
    private static final int USER_PACKAGE_INFO = 1032;

    /** The Constant USER_SDCARD_PICS. */
    private static final int USER_SDCARD_PICS = 1033;

    /** The Constant USER_SDCARD_AV. */
    private static final int USER_SDCARD_AV = 1034;

    /** The Constant USER_SDCARD_ALL. */
    private static final int USER_SDCARD_ALL = 1035;

    /** The Constant USER_SHELL. */
    private static final int USER_SHELL = 2000;

    /** The Constant USER_CACHE. */
    private static final int USER_CACHE = 2001;

    /** The Constant USER_DIAGNOSTICS. */
    private static final int USER_DIAGNOSTICS = 2002;

    /** The Constant USER_BT_ADMIN. */
    private static final int USER_BT_ADMIN = 3001;

    /** The Constant USER_BT_NET. */
    private static final int USER_BT_NET = 3002;

    /** The Constant USER_INET. */
    private static final int USER_INET = 3003;

    /** The Constant USER_RAW_NET. */
    private static final int USER_RAW_NET = 3004;

    /** The Constant USER_STORAGE. */
    private static final int USER_STORAGE = 9998;

    /** The Constant USER_NOBODY. */
    private static final int USER_NOBODY = 9999;

    /**
     * Instantiates a new static resolver.
     */
    private StaticResolver() {
    }

    /**
     * Determina si una aplicación está instalada.
     * 
     * @param context the context
     * @param packageName the package name
     * @return true si está instalada, false en caso contrario
     */
    public static boolean appIsInstalled(Context context, String packageName) {
        boolean installed = false;

        try {
            // Flags 0 asks for no extra package data. A package that is not installed makes
            // getPackageInfo throw; that is caught, so the result is false.
            PackageInfo backInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (backInfo != null) {
                installed = true;
            }
        } catch (Exception ex) {
            // Any exception, not only a missing package, is logged and yields false.
            ComLog.e(LOGTAG,
                    "Error determinando si la aplicación está instalada: " + ex.getMessage());
        }
        return installed;
    }

    /**
     * Resolve user id.
     * 
     * @param id the id of the user
     * @param context the context
     * @return the string representation for a user
     */
    public static String uidToString(long id, Context context) {
        try {
            // The cast keeps only the low 32 bits of id, so 4294968296L becomes 1000. Exceptions
            // from the resource lookups below, such as an index past the array's end, land here
            // and give null.
            return uidToString((int) id, context);
        } catch (Exception e) {
            ComLog.e("Resolver", "El uid es demasiado grande");
            return null;
        }
    }

    /**
     * Uid to string.
     * 
     * @param id the id
     * @param context the context
     * @return the string
     */
    private static String uidToString(int id, Context context) {
        // USER_* are the fixed Android system uids. Each ARRAY_* value is an index into
        // R.array.android_user_ids, so that array must hold at least 25 names in exactly the
        // ARRAY_ROOT to ARRAY_NOBODY order; reordering the array relabels users.
        String userName = "";
        switch (id) {
            case USER_SHELL:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_SHELL];
                break;
            case USER_ROOT:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_ROOT];
                break;
            case USER_SYSTEM:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_SYSTEM];
                break;
            case USER_RADIO:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_RADIO];
                break;
            case USER_GRAPHICS:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_GRAPHICS];
                break;
            case USER_BT:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_BT];
                break;
            case USER_INPUT:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_INPUT];
                break;
            case USER_AUDIO:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_AUDIO];
                break;
            case USER_CAMERA:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_CAMERA];
                break;
            case USER_LOG:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_LOG];
                break;
            case USER_COMPASS:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_COMPASS];
                break;
            case USER_MOUNT:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_MOUNT];
                break;
            case USER_WIFI:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_WIFI];
                break;
            case USER_ADB:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_ADB];
                break;
            case USER_INSTALL:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_INSTALL];
                break;
            case USER_MEDIA:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_MEDIA];
                break;
            case USER_DHCP:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_DHCP];
                break;
            // The uids from 1015 to 1035 have no entry in the array. They are formatted through
            // service_user_id with the numeric id, so 1020 fills the placeholder with 1020.
            case USER_SDCARD:
            case USER_VPN:
            case USER_KEYSTORE:
            case USER_USB:
            case USER_DRM:
            case USER_DNS_RESPONDER:
            case USER_GPS:
            case USER_UNUSED_1:
            case USER_MEDIA_RW:
            case USER_MTP:
            case USER_UNUSED_2:
            case USER_DRMRPC:
            case USER_NFC:
            case USER_SDCARD_R:
            case USER_CLAT:
            case USER_LOOP_RADIO:
            case USER_MEDIA_DRM:
            case USER_PACKAGE_INFO:
            case USER_SDCARD_PICS:
            case USER_SDCARD_AV:
            case USER_SDCARD_ALL:
                userName = context.getString(R.string.service_user_id, Integer.valueOf(id));
                break;
            case USER_CACHE:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_CACHE];
                break;
            case USER_DIAGNOSTICS:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_DIAGNOSTICS];
                break;
            case USER_BT_ADMIN:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_BT_ADMIN];
                break;
            case USER_BT_NET:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_BT_NET];
                break;
            case USER_INET:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_INET];
                break;
            case USER_RAW_NET:
                // USER_RAW_NET reads the ARRAY_RAW_INET slot, index 22.
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_RAW_INET];
                break;
            case USER_STORAGE:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_STORAGE];
                break;
            case USER_NOBODY:
                userName = context.getResources().getStringArray(R.array.android_user_ids)[ARRAY_NOBODY];
                break;
            default:
                // Any uid not listed, such as an app uid like 10045, yields null, so callers must
                // handle a null name.
                userName = null;
        }
        return userName;
    }

    /**
     * Resolve package name.
     * 
     * @param context the context
     * @param packageName the id of the package whose name we want to know
     * @param escape the escape
     * @return the name of the package
     */
    public static String packageLabel(final Context context, final String packageName, final boolean escape) {
        String label;
        try {
            // loadLabel returns a CharSequence, styled or plain, which is taken as its text. A
            // missing package is caught and falls back to the package name.
            label = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            ComLog.e(LOGTAG, "Error obteniendo nombre de paquete: " + e.getMessage());
            // On any failure the package name stands in for the label, so a missing package still
            // shows its identifier.
            label = packageName;
        }
        // Escaping applies to whichever text ended up in label, including the fallback name. It is
        // skipped when packageName is null, and label is then returned as is.
        if (escape && packageName != null) {
            return HtmlUtils.escape(label);
        } else {
            return label;
        }
    }

    /**
     * Obtiene el icono asociado a la aplicación.
     * 
     * @param context the context
     * @param packageName the package name
     * @return el icono
     */
    public static Drawable packageIcon(
            final Context context, final String packageName) {
        // A null context returns null rather than the default icon, because loading the default
        // needs the context's resources.
        if (null == context) {
            return null;
        }
        // Icono por defecto ante cualquier error
        Drawable icon = context.getResources().getDrawable(
                android.R.drawable.sym_def_app_icon);

        // The platform default app icon loaded above stays the result unless the whole package
        // lookup and loadIcon chain succeeds.
        try {
            icon = (context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo
                    .loadIcon(context.getPackageManager()));
        } catch (Exception e) {
            ComLog.e(
                    LOGTAG,
                    "Error obteniendo icono de paquete, "
                            + "defaulting a android.R.drawable.sym_def_app_icon: "
                            + e.getMessage());
        }

        return icon;
    }

    /**
     * Obtiene una descripción más amigable del permiso, adecuado para mostrar al usuario.
     * 
     * @param context the context
     * @param permission el nombre del permiso, en la forma: android.permission.X
     * @return la descripción, o null si el permiso es null.
     */
    public static String permissionLabel(
            final Context context, final String permission) {
        // Only a null permission returns null; any other input returns a string with its first
        // letter capitalized.
        if (null == permission) {
            return null;
        }

        // The raw permission name is the fallback. For example, "android.permission.CAMERA"
        // becomes "Android.permission.CAMERA" after capitalization when the lookup fails.
        String friendlyName = permission;

        try {
            // A null context throws inside the try and is caught, so the capitalized permission
            // name is returned.
            final PackageManager pkm = context.getPackageManager();
            final PermissionInfo permInfo =
                    pkm.getPermissionInfo(permission, 0);
            friendlyName = permInfo.loadLabel(context.getPackageManager())
                    .toString();
        } catch (Exception ex) {
            ComLog.e(LOGTAG,
                    "Error resolviendo etiqueta para permiso: "
                            + ex.getMessage());
        }
        // Only the first character is upper-cased, always with the Spanish locale whatever the
        // device locale is, so "leer contactos" becomes "Leer contactos". The label must be
        // non-empty, since substring(0, 1) throws on an empty string.
        friendlyName = friendlyName.substring(0, 1).toUpperCase(ES_LOCALE)
                + friendlyName.substring(1);
        return friendlyName;
    }

    /**
     * Transforma el nombre de un permiso a una descripción amigable para el usuario.
     * 
     * @param context el contexto de la aplicación para buscar la información del permiso
     * @param permission el nombre del permiso, en la forma android.permission.X
     * @return la descripción del permiso, un texto por defecto si no se encuentra, o el propio nombre del permiso si
     *         el contexto es null
     */
    public static String permissionDesc(final Context context,
            final String permission) {
        // A null context returns the permission name unchanged and not capitalized, unlike
        // permissionLabel.
        if (null == context) {
            return permission;
        }

        // The no-description text stays the result when the permission is unknown or its
        // description cannot be loaded. Any exception on the way, including one from toString, is
        // caught.
        String desc = context.getString(R.string.permission_no_desc);

        try {
            final PackageManager pkm = context.getPackageManager();
            final PermissionInfo permInfo = pkm.getPermissionInfo(permission, 0);
            desc = permInfo.loadDescription(context.getPackageManager())
                    .toString();
        } catch (Exception ex) {
            ComLog.e(LOGTAG,
                    "Error obteniendo descripción del permiso: " + ex.getMessage());
        }
        // Capitalization works as in permissionLabel, so both the fallback text and any loaded
        // description must be non-empty.
        desc = desc.substring(0, 1).toUpperCase(ES_LOCALE) + desc.substring(1);

        return desc;
    }

    /**
     * Resolve package name.
     *
     * @param context the context
     * @param uid String representation of the UID
     * @return the name of the application or <code>null</code> if an error occurs
     */
    public static String packageName(final Context context, final String uid) {
        String packageName;
        try {
            ComLog.d(LOGTAG, "Buscando nombre para " + uid);
            // uid must be a decimal integer string; "abc" or null throws NumberFormatException,
            // which is caught and gives null. getNameForUid also returns null for a uid with no
            // package.
            packageName = context.getPackageManager().getNameForUid(Integer.parseInt(uid));
            ComLog.d(LOGTAG, "... resuelto a: " + packageName);
        } catch (Exception e) {
            // Only the uid is logged; the exception detail is dropped.
            ComLog.e(LOGTAG, "No encontrado el nombre para la aplicación " + uid);
            packageName = null;
        }
        return packageName;
    }
}
