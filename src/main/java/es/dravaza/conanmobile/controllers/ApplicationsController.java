/*
 * Groups installed applications under five category keys, caches the installed-application map,
 * and holds two process-wide flags. The map is fetched from ApplicationApiHandler on the first
 * getApplications call and fetched again while it is null or empty. Both flags are static, so
 * every instance shares them, and other classes set them: ServiceController sets alwaysUpdate to
 * true when it is created and when it is destroyed.
 */
package es.dravaza.conanmobile.controllers;

import android.content.Context;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.persistence.handlers.ApplicationApiHandler;

import java.util.Map;

public class ApplicationsController {

    public static final String APPLICATIONS_NO_INFO = "noInfoApplications";

    public static final String APPLICATIONS_CLIENT_UPDATE = "clientUpdateApplications";

    public static final String APPS_SERVER_UPDATE_AND_UNKNOWN_VER = "unknownVersionApplications";

    public static final String APPLICATIONS_RISKY = "riskyApplications";

    public static final String APPLICATIONS_DANGEROUS = "dangerousApplications";

    /**
     * Static and initially true, so the value is shared by all instances and persists until a
     * setter changes it.
     */
    private static boolean applicationsChanged = true;

    private static boolean alwaysUpdate = true;

    /**
     * Loaded lazily by getApplications rather than in the constructor.
     */
    private transient Map<String, Application> installedApplications;

    private final transient Context context;

    private transient ApplicationApiHandler applicationsApiHandler;

    public ApplicationsController(Context context) {
        this.context = context;
        // Runs the lazy getter so the handler exists before getApplications dereferences the
        // field.
        this.applicationsApiHandler = getApplicationsApiHandler();
    }

    /**
     * Creates the handler on the first call and returns that same instance afterwards.
     */
    public final ApplicationApiHandler getApplicationsApiHandler() {
        if (null == applicationsApiHandler) {
            applicationsApiHandler = new ApplicationApiHandler(context);
        }
        return applicationsApiHandler;
    }

    public Map<String, Application> getApplications() {
        // An empty map counts as not loaded, so an empty result is fetched again on every call
        // instead of being cached. The null argument is passed to the handler unchanged.
        if (null == installedApplications || installedApplications.isEmpty()) {
            this.installedApplications = applicationsApiHandler.getApplications(null);
        }
        return installedApplications;
    }

    public static boolean isApplicationsChanged() {
        return applicationsChanged;
    }

    public static void setApplicationsChanged(boolean applicationsChanged) {
        ApplicationsController.applicationsChanged = applicationsChanged;
    }

    public static boolean isAlwaysUpdate() {
        return alwaysUpdate;
    }

    public static void setAlwaysUpdate(boolean alwaysUpdate) {
        ApplicationsController.alwaysUpdate = alwaysUpdate;
    }
}
