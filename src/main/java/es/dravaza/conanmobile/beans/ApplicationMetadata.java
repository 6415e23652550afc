/*
 * Resolves a uid through PackageManager once, at construction, into a package name and the
 * packages sharing that uid, then exposes both read-only.
 */
package es.dravaza.conanmobile.beans;

import android.content.pm.PackageManager;

public final class ApplicationMetadata {
    /** Package name used for uid 0 when the system reports no name */
    public static final String ROOT_PKG = "*root*";

    private final transient String packageName;
    private final transient String[] sharedUidPackages;
    private final transient int uid;

    public ApplicationMetadata(int uid, PackageManager packageManager) {
        String nameFromUid = packageManager.getNameForUid(uid);
        String[] packagesForUid = packageManager.getPackagesForUid(uid);
        // A null result from getPackagesForUid becomes an empty array, so getSharedUidPackages
        // never returns null.
        this.sharedUidPackages = packagesForUid == null ? new String[0] : packagesForUid;
        this.uid = uid;

        // Only uid 0 with no reported name gets ROOT_PKG; any other unnamed uid keeps a null
        // package name.
        if (this.uid == 0 && nameFromUid == null) {
            this.packageName = ROOT_PKG;
        } else {
            this.packageName = nameFromUid;
        }
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String[] getSharedUidPackages() {
        // Returns a copy so callers cannot change the stored array.
        return this.sharedUidPackages.clone();
    }

    public Integer getUid() {
        return this.uid;
    }
}
