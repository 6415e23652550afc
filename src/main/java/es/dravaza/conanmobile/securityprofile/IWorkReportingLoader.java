/*
 * Lets a loader report whether it is still busy loading.
 */
package es.dravaza.conanmobile.securityprofile;

public interface IWorkReportingLoader {
    boolean isWorking();
}
