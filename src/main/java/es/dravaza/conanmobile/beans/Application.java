/*
 * Holds one installed package's details beyond the base record: version code, APK hash,
 * certificate SHA-1 list, shared user id, installer, icon and a lazily built list of connection
 * log actions. The constructor forwards package, permissions and vname to BaseApplication and sets
 * the label through its setter. Equality and hashing extend the base comparison with the APK hash,
 * certificates, installer, shared user id and version code, and leave out the icon and the
 * connection list.
 */
package es.dravaza.conanmobile.beans;

import android.graphics.drawable.Drawable;

import es.dravaza.conanmobile.service.bean.actions.ConnectionLogAction;

import java.util.ArrayList;
import java.util.List;

public class Application extends BaseApplication {
    private int versionCode;
    private String apkHash;

    private transient List<String> certsSHA1;
    private String sharedUserId;
    private String packageInstaller;

    /**
     * Stays null until the first addConnection call, so getConnections can return null.
     */
    private List<ConnectionLogAction> dangerous;

    private Drawable icon;

    public Application(String pkg, List<String> permissions, List<String> certsSHA1, int versionCode, String label,
            Drawable icon, String apkHash, String sharedUserId, String packageInstaller, String vname) {
        super(pkg, permissions, vname);

        this.certsSHA1 = certsSHA1;
        this.versionCode = versionCode;
        // label belongs to BaseApplication, whose constructor does not take it, so it is set here
        // through the inherited setter.
        this.setLabel(label);
        this.icon = icon;
        this.apkHash = apkHash;
        this.sharedUserId = sharedUserId;
        this.packageInstaller = packageInstaller;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public List<String> getCertsSHA1() {
        return certsSHA1;
    }

    public void setCertsSHA1(List<String> certsSHA1) {
        this.certsSHA1 = certsSHA1;
    }

    public Drawable getIcon() {
	return icon;
    }

    public String getSharedUserId() {
        return sharedUserId;
    }

    public void setSharedUserId(String sharedUserId) {
        this.sharedUserId = sharedUserId;
    }

    public String getPackageInstaller() {
        return packageInstaller;
    }

    public void setPackageInstaller(String packageInstaller) {
        this.packageInstaller = packageInstaller;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(Drawable icon) {
	this.icon = icon;
    }

    /**
     * @return the apkHash
     */
    public String getApkHash() {
        return apkHash;
    }

    /**
     * @param apkHash
     *            the apkHash to set
     */
    public void setApkHash(String apkHash) {
        this.apkHash = apkHash;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	// Starts from the base hash of label, permissions and pkg, then folds in each field in the
	// same order equals checks them; a null field adds 0 before the next multiply by 31.
	int result = super.hashCode();
	result = prime * result + (apkHash == null ? 0 : apkHash.hashCode());

        result = prime * result + (certsSHA1 == null ? 0 : certsSHA1.hashCode());

        result = prime * result + (packageInstaller == null ? 0 : packageInstaller.hashCode());

        result = prime * result + (sharedUserId == null ? 0 : sharedUserId.hashCode());

        result = prime * result + this.versionCode;

	return result;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	// super.equals already returns false for null and for a different class, so obj is non-null
	// from here and the cast below cannot throw.
	if (!super.equals(obj)) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	Application other = (Application) obj;
        if (this.apkHash == null) {
            if (other.apkHash != null) {
                return false;
            }
        } else if (!this.apkHash.equals(other.apkHash)) {
            return false;
        }

        if (this.certsSHA1 == null) {
            if (other.certsSHA1 != null) {
                return false;
            }
        } else if (!this.certsSHA1.equals(other.certsSHA1)) {
            return false;
        }

        if (this.packageInstaller == null) {
            if (other.packageInstaller != null) {
                return false;
            }
        } else if (!this.packageInstaller.equals(other.packageInstaller)) {
            return false;
        }

        if (this.sharedUserId == null) {
            if (other.sharedUserId != null) {
                return false;
        }
        } else if (!this.sharedUserId.equals(other.sharedUserId)) {
            return false;
    }
        // icon and the connection list are not compared, so two apps differing only in those are
        // equal.
        return this.versionCode == other.versionCode;
    }

    public void addConnection(ConnectionLogAction netConn) {
        // Creates the list on first use; duplicates are kept because it is a plain list.
        if (dangerous == null) {
            dangerous = new ArrayList<>();
        }
        dangerous.add(netConn);
    }

    /**
     * Returns the live list itself, or null if nothing was added yet.
     */
    public List<ConnectionLogAction> getConnections() {
        return dangerous;
    }

}
