/*
 * Extends BaseApplication with two extra permission lists, an icon and a type string. The full
 * constructor stores the passed permission list as the base permissions and the extended and
 * undeclared lists here; the short one leaves both lists null. The icon and type are set only
 * through setters. Equality and hashing add the extended list, type and undeclared list to the
 * base comparison, and ignore the icon.
 */
package es.dravaza.conanmobile.beans;

import android.graphics.drawable.Drawable;

import java.util.List;

public class IllegalApplication extends BaseApplication {
    private List<String> extendedPermissions;
    private List<String> undeclaredPermissions;
    private Drawable icon;
    private String type;

    public IllegalApplication(String pkg, List<String> isOkPermissions, List<String> extendedPermissions,
            List<String> undeclaredPermissions, String vname) {
        // isOkPermissions becomes the base permission list that equals and hashCode compare.
        super(pkg, isOkPermissions, vname);
        this.extendedPermissions = extendedPermissions;
        this.undeclaredPermissions = undeclaredPermissions;
        this.setVname(vname);
    }

    /**
     * extendedPermissions and undeclaredPermissions stay null with this constructor, so callers
     * must handle null from their getters.
     */
    public IllegalApplication(String pkg, List<String> isOkPermissions, String vname) {
        super(pkg, isOkPermissions, vname);
    }

    public List<String> getExtendedPermissions() {
	return extendedPermissions;
    }

    public void setExtendedPermissions(List<String> extendedPermissions) {
	this.extendedPermissions = extendedPermissions;
    }

    public List<String> getUndeclaredPermissions() {
	return undeclaredPermissions;
    }

    public void setUndeclaredPermissions(List<String> undeclaredPermissions) {
	this.undeclaredPermissions = undeclaredPermissions;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(Drawable icon) {
	this.icon = icon;
    }

    /**
     * @return the icon
     */
    public Drawable getIcon() {
	return icon;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds extendedPermissions, type and undeclaredPermissions into the base hash in the same
        // order equals compares them, each null adding 0.
        int result = super.hashCode();
        result = prime * result + (extendedPermissions == null ? 0 : extendedPermissions.hashCode());

        result = prime * result + (type == null ? 0 : type.hashCode());

        result = prime * result + (undeclaredPermissions == null ? 0 : undeclaredPermissions.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals rejects null and any other class, so the cast below cannot throw.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        IllegalApplication other = (IllegalApplication) obj;
        if (this.extendedPermissions == null) {
            if (other.extendedPermissions != null) {
                return false;
            }
        } else if (!this.extendedPermissions.equals(other.extendedPermissions)) {
            return false;
        }

        // type takes part in equality although no constructor sets it, so two otherwise equal apps
        // differ once setType gives them different values.
        if (this.type == null) {
            if (other.type != null) {
                return false;
        }
    } else if (!this.type.equals(other.type)) {
        return false;
    }

        if (this.undeclaredPermissions == null) {
            if (other.undeclaredPermissions != null) {
                return false;
            }
        } else if (!this.undeclaredPermissions.equals(other.undeclaredPermissions)) {
            return false;
        }
        return true;
    }
}
