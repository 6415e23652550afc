/*
 * Reports whether the screen lock is secure and whether it is disabled by calling platform classes
 * through reflection, picking the route by API level. isSecure uses the internal LockPatternUtils
 * below API 23 and KeyguardManager.isDeviceSecure from API 23. isScreenLockDisabled calls the
 * internal isLockScreenDisabled below API 21. From API 21 it reads the disable key as a long and
 * combines it with isSecure. Reflection errors reach the caller, except a NoSuchMethodException
 * inside isScreenLockDisabled, which is logged and gives false.
 */
package es.dravaza.conanmobile.securityprofile.loaders.settings.specialchecks;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Screen lock special checks
 *
 */
public final class ScreenLock {
    private static final String LOGTAG = "ScreenLock";
    public static final int LOLLIPOP_5_0_API_LEVEL = 21;
    public static final int LOLLIPOP_5_1_API_LEVEL = 22;
    public static final int MARSHMALLOW_6_0_API_LEVEL = 23;

    private ScreenLock() {
    }

    /**
     * Any reflection failure, such as a missing class or method or an invocation error, reaches
     * the caller. The Boolean result is unboxed, so a null return would throw.
     */
    public static boolean isSecure(Context cnt) throws Exception {
        boolean res = false;
        // Below API 23 a LockPatternUtils is built from the context and its isSecure is asked.
        // From API 23 the public keyguard service answers instead.
        if (Build.VERSION.SDK_INT < MARSHMALLOW_6_0_API_LEVEL) {
            Class<?> lockPatternUtilsClass;
            lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Method isSecureMethod = lockPatternUtilsClass.getDeclaredMethod("isSecure");
            Constructor<?> lockPatternUtilsConstructor;
            lockPatternUtilsConstructor = lockPatternUtilsClass.getConstructor(Context.class);
            Object lockPatternUtilsInstance = lockPatternUtilsConstructor.newInstance(cnt);

            res = (Boolean) isSecureMethod.invoke(lockPatternUtilsInstance);
        } else {
            Class<?> classContext = Class.forName("android.content.Context");

            Method getSystemServiceMethod = classContext.getDeclaredMethod("getSystemService", String.class);

            // getSystemService is invoked reflectively on the given context with the keyguard
            // service name, and the result is cast to KeyguardManager.
            KeyguardManager keyguardManagerInstance = (KeyguardManager) getSystemServiceMethod.invoke(cnt, Context.KEYGUARD_SERVICE);

            Class<?> classKeyguardManager = Class.forName("android.app.KeyguardManager");

            Method methodIsDeviceSecure = classKeyguardManager.getDeclaredMethod("isDeviceSecure");
            res = (Boolean) methodIsDeviceSecure.invoke(keyguardManagerInstance);
        }

        return res;
    }

    /**
     * Checks whether the screen lock is disabled.
     *
     * @return true if is disabled, false otherwise
     * @throws Exception
     */
    public static boolean isScreenLockDisabled(Context cnt) throws Exception {
        // Holds the raw value of the disable key. It stays 0 below API 21, where the key is never
        // read.
        Long res = 0L;

        /* When screenlock is disabled */
        boolean isDisabled = false;
        // The class lookup sits outside the try, so a missing class reaches the caller as
        // ClassNotFoundException instead of being logged.
        Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
        try {
            if (Build.VERSION.SDK_INT < LOLLIPOP_5_0_API_LEVEL) {
                Method disablelockscreenmethod = lockPatternUtilsClass.getMethod("isLockScreenDisabled");
                Constructor<?> lpuClassConstructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtilsObject = lpuClassConstructor.newInstance(cnt);
                isDisabled = (Boolean) disablelockscreenmethod.invoke(lockPatternUtilsObject);
            } else {
                // Rely on API internals.
                // If lockscreen is secure -> is not disabled
                // If lockscreen is disabled -> isDisabled
                Constructor<?> lockPatternUtilsConstructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtilsInstance = lockPatternUtilsConstructor.newInstance(cnt);

                Field disableLockScreenKeyField = lockPatternUtilsClass.getDeclaredField("DISABLE_LOCKSCREEN_KEY");
                disableLockScreenKeyField.setAccessible(true);
                // The name of the disable-key setting is read from the private field and then used
                // as the key for getLong.
                String DISABLE_LOCKSCREEN_KEY = (String) disableLockScreenKeyField.get(lockPatternUtilsClass);

                Method getLongMethod = lockPatternUtilsClass.getDeclaredMethod("getLong", String.class, long.class);
                getLongMethod.setAccessible(true);
                // getLong gets a default of 0, so a key that was never stored reads as 0 and
                // counts as not disabled.
                res = (Long) getLongMethod.invoke(lockPatternUtilsInstance, DISABLE_LOCKSCREEN_KEY, 0L);
                // Both conditions must hold: for example, a stored value of 1 with a PIN set still
                // gives false. isSecure does its own reflection, and a NoSuchMethodException
                // thrown there is also caught below.
                if (!isSecure(cnt) && res != 0L) {
                    isDisabled = true;
                }
            }
        } catch (NoSuchMethodException e) {
            // Only NoSuchMethodException is caught. It is logged and the method returns the
            // initial false, while other reflection exceptions still reach the caller.
            Log.e(LOGTAG, "Error al tratar de comprobar si el bloqueo de pantalla es\u00e1 desactivado ", e);
        }
        return isDisabled;
    }
}
