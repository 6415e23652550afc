package es.dravaza.conanmobile.persistence.handlers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.controllers.ApplicationsController;
import es.dravaza.conanmobile.utils.Environment;
import es.dravaza.conanmobile.utils.HashUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class contains the logic to read the information about the applications
 * installed
 *
 */
public class ApplicationApiHandler {
    /**
     * Value used when the hash of the APK cannot be obtained.
     */
    public static final String GETTINGHASHERROR = "error while getting"
	    + " hash";
    /**
     * TAG for logs.
     */
    public static final String LOGTAG = "ApplicationApiHandler";
    /**
     * Error when calculating the digest.
     */
    public static final String ALGORITHMNOTFOUND = "No se encuentra el "
	    + "algoritmo al recorrer aplicaciones";
    /**
     * Name of the MD5 algorithm.
     */
    public static final String MD5_ALGORITHM = "MD5";
    /**
     * Maximum bytes that can be read at thime to obtain a hash.
     */
    public static final int MAX_SIZE_READ_BUFFER = 1024;
    /**
     * Property used to know if the scanning should consider system apps.
     */
    public static final String SCAN_SYS_APPS_PROPERTY = "scanSystemApplications";

    /**
     * Property representing the google play store package name.
     */
    public static final String PLAY_PACKAGE = "com.android.vending";

    /**
     * Applications per package name.
     */
    private final transient Map<String, Application> applications;
    /**
     * Determines if the system apps should be scanned.
     */
    private transient boolean getSystemApplications;
    /**
     * Context to get the apps.
     */
    private final transient Context context;

    /**
     * Basic contructor.
     *
     * @param mainContext Context to bind
     */
    public ApplicationApiHandler(final Context mainContext) {
	// The map is keyed by package name, so a package read again replaces its earlier entry.
	applications = new HashMap<String, Application>();
	this.context = mainContext;
	// The property must be present and numeric, or Integer.valueOf throws. Only the value 1 turns
	// on system-app scanning; otherwise the flag stays false.
	if (1 == Integer.valueOf(Environment.getProperties(mainContext)
		.getProperty(SCAN_SYS_APPS_PROPERTY))) {
	    getSystemApplications = true;
	}
    }

    /**
     * Indicates whether the specified app is a system app.
     *
     * @param info package information for app to check
     * @return whether app is system app
     */
    private boolean isSystemPackage(final PackageInfo info) {
	// A non-zero FLAG_SYSTEM bit marks a system package.
	return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Get the permissions per application.
     *
     * @return Permissions per application
     */
    private Map<String, Application> getInstalledApplications() {
	final PackageManager pacman = context.getPackageManager();
	// The map is not cleared here, so callers clear it first; getApplications does this through
	// clearStructures.
	for (final PackageInfo info : pacman
		.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
	    //System applications are filtered when enabling this flag(getSysApps)
      //The "PLAY_PACKAGE" is a system app, but it is used to download the apps that
      //should be scanned
	    if (info.packageName.equals(PLAY_PACKAGE)
                    || getSystemApplications || !isSystemPackage(info)) {
                final Application app = createApplication(info, pacman);
                    applications.put(app.getPkg(), app);
            } else {
                ComLog.d(LOGTAG,
		    	"La aplicación es de sistema: "
		    			+ info.packageName);
	    }
    	}
    	// Resetting the flag marks the cache as fresh, so isApplicationUpdateNeeded stays false
    	// until something sets it again.
    	ApplicationsController.setApplicationsChanged(false);
    	return applications;
    }


    /**
     * Returns the information about the package specified.
     *
     * @param pack Package to retrieve
     * @return Application object
     */
    public Application getInstalledApplication(final String pack) {
	final PackageManager pacman = context.getPackageManager();
  	// Stays null when the package is not installed or is a system package filtered out by the rule
  	// below.
  	Application app = null;

	for (final PackageInfo info : pacman
		.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
	    //System applications are filtered when enabling this flag(getSysApps)
	    //The "PLAY_PACKAGE" is a system app, but it is used to download the apps that
	    //should be scanned.
	    if (info.packageName.equals(PLAY_PACKAGE)
                    || getSystemApplications || !isSystemPackage(info)) {
                // Only the matching package is built, but every installed package is still
                // visited.
                if (pack.compareTo(info.packageName) == 0) {
                    app = createApplication(info, pacman);
                }
	    } else {
		ComLog.e(LOGTAG,
			"Aplicación de sistema: " + info.packageName);
	    }
	}
	// The flag is reset even though only one package was read.
	ApplicationsController.setApplicationsChanged(false);
	return app;
    }

    /**
     * Gets application information for the given package.
     *
     * @param path Package name
     * @param context Context
     * @return Application object
     */
    public static Application createApplication(final String path, Context context) {
	Application app = null;
	final PackageManager pacman = context.getPackageManager();
	// Returns null when the package is not installed.
	try {
	    final PackageInfo info = pacman.getPackageInfo(path,
		    PackageManager.GET_SIGNATURES);

	    if (info != null) {
		app = createApplication(info, pacman);
	    }
	} catch (final PackageManager.NameNotFoundException e) {
	    ComLog.e(LOGTAG, "No encontrado");
	}
	return app;
    }

    /**
     * Generate the application object based on the computed values.
     *
     * @param info Package information
     * @param pacman Package manager
     * @return Application object
     */
    private static Application createApplication(
	    final PackageInfo info, final PackageManager pacman) {
	// One SHA-1 per signing certificate, in the order the platform gives them.
	final List<String> sha1;
	sha1 = new ArrayList<String>();
	// GET_SIGNATURES was requested for this PackageInfo, so signatures is filled in.
	for (final Signature sign : info.signatures) {
	    sha1.add(HashUtils.stringtoSHA1(sign.toByteArray()));
	}

	final Application app = new Application(info.packageName, null, sha1,
		info.versionCode,
		info.applicationInfo.loadLabel(pacman).toString(), null,
		getApkHash(info), info.sharedUserId, pacman.getInstallerPackageName(info.packageName),
                info.versionName);

	// Permissions come from a second query, because this PackageInfo was fetched without
	// GET_PERMISSIONS.
	app.setPermissions(fillPermissions(info, pacman));
	return app;
    }


    /**
     * Generates Hash for APK.
     *
     * @param info Package information
     * @return Hash
     */
    private static String getApkHash(final PackageInfo info) {

	// There are three results. GETTINGHASHERROR means there is no source path, an empty string
	// means reading failed, and anything else is the checksum.
	String hash = GETTINGHASHERROR;
	if (info.applicationInfo.sourceDir != null) {
            try {
                hash = HashUtils.getSHA1Checksum(info.applicationInfo.sourceDir);
            } catch (final IOException e) {
                ComLog.e(LOGTAG,
                        "Problema de acceso", e);
                hash = "";
            }
        }
	return hash;
    }

    /**
     * Copies the information from an InputStream to an Output one.
     *
     * @param input InputStream
     * @param output OutputStream
     * @throws IOException Throws during IO read operation
     * @deprecated
     */
    @Deprecated
    public static final void copyInputStream(final InputStream input,
	    final OutputStream output) throws IOException {

	final byte[] buffer = new byte[MAX_SIZE_READ_BUFFER];

	int len;
	// read returns -1 only at end of stream, so a 0-byte read just loops.
	while ((len = input.read(buffer)) >= 0) {
	    output.write(buffer, 0, len);
	}

	// Both streams are closed here, so the caller must not use them afterwards.
	input.close();
	output.close();
    }

    /**
     * Database - rows.
     *
     * @param info Package information
     * @param pacman Package manager
     * @return List of permissions
     */
    private static List<String> fillPermissions(final PackageInfo info,
	    final PackageManager pacman) {
	// The result is an empty list when the package requests no permissions or is not found.
	List<String> result = new ArrayList<String>();
	try {
	    final PackageInfo packageInfo = pacman.getPackageInfo(info.packageName,
		    PackageManager.GET_PERMISSIONS);
	    final String[] perms = packageInfo.requestedPermissions;
	    if (perms != null) {
		// Arrays.asList returns a fixed-size list, so callers must not add to or remove from it.
		result = Arrays.asList(perms);
	    }
	} catch (final PackageManager.NameNotFoundException e) {
	    ComLog.e(LOGTAG,
		    "Error al tratar de recuperar información para el "
                            + "paquete: " + info.packageName, e);
	}
	return result;
    }

    /**
     * Checks if there is no need to launch a new reading.
     */
    public boolean isApplicationUpdateNeeded() {
	// Reload if forced, if the applications changed or if there is no data.
	return ApplicationsController.isAlwaysUpdate()
		|| ApplicationsController.isApplicationsChanged()
		|| applications == null || applications.isEmpty();
    }

    /**
     * Retrieves the permissions from Android.
     *
     * @param packageName String Optional packageName for unit tests.
     * @return Permissions
     */
    public Map<String, Application> getApplications(final String packageName) {
	if (isApplicationUpdateNeeded()) {
	    // The cache is emptied before either branch, so after a single-package lookup it stays
	    // empty and the next call reloads everything.
	    clearStructures();
      if(packageName != null) {
        // A new map holding at most one entry is returned; it is not the cached applications map.
        Map<String, Application> packageMap = new TreeMap<String, Application>();
        Application app = getInstalledApplication(packageName);
        //We need to test whether we are getting the app.
        //If the app wasn't found, but it is ok, we are testing.
        //Otherwise problem.
        if(app != null) {
            packageMap.put(app.getPkg(), app);
        } else {
            ComLog.wtf(LOGTAG, "We searched, but did not find. Skipping unitary test.");
        }
        return packageMap;
      } else {
        getInstalledApplications();
      }
	}
	return this.applications;
    }

    /**
     * Clears the cached applications.
     */
    private void clearStructures() {
	applications.clear();
    }
}
