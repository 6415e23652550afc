/*
 * Base record for an analysed package: package name, permission list, label, vname, two detection
 * flags and an attached VirusTotalReport. Equality and hashing use only label, permissions and pkg
 * and require the exact same runtime class, so subclasses extend them by calling super first.
 * VirusTotalReport is an inner class holding a scan status, a permalink and an originalInfected
 * flag.
 */
package es.dravaza.conanmobile.beans;

import java.util.List;

public class BaseApplication {
    private static final int PRIME = 31;

    private String pkg;
    private List<String> permissions;
    private String label;
    private transient boolean fakeApp;
    private transient boolean spywareApp;
    private VirusTotalReport vtReport;
    private String vname;

    public BaseApplication(String pkg, List<String> permissions, String vname) {
        super();
        this.pkg = pkg;
        this.permissions = permissions;
        this.fakeApp = false;
        this.spywareApp = false;
        // Every new app starts with a report of status 0 (STATUS_OK) and no permalink, so
        // getVtReport is non-null until setVtReport replaces it with whatever is passed.
        this.vtReport = new VirusTotalReport(0, null);
        this.vname = vname;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // label is not set by this constructor, so it may be null here; each null field hashes as
        // 0.
        result = PRIME * result + (label == null ? 0 : label.hashCode());

        result = PRIME * result + (permissions == null ? 0 : permissions.hashCode());

        result = PRIME * result + (pkg == null ? 0 : pkg.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an Application and an IllegalApplication with the same pkg,
        // label and permissions are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseApplication other = (BaseApplication) obj;
        // vname, vtReport and the two flags are not compared, so they can change without affecting
        // equality or the hash.
        if (this.label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!this.label.equals(other.label)) {
            return false;
        }

        if (this.permissions == null) {
            if (other.permissions != null) {
                return false;
            }
        } else if (!this.permissions.equals(other.permissions)) {
            return false;
        }

        if (this.pkg == null) {
            if (other.pkg != null) {
                return false;
            }
        } else if (!this.pkg.equals(other.pkg)) {
            return false;
        }
        return true;
    }

    public final String getVname() {
        return this.vname;
    }

    public final void setVname(String vname) {
        this.vname = vname;
    }

    public final String getPkg() {
        return this.pkg;
    }

    public final void setPkg(String pkg) {
        this.pkg = pkg;
    }

    /**
     * Returns the stored list itself; changes made through it alter equals and hashCode results.
     */
    public final List<String> getPermissions() {
        return this.permissions;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return Virustotal Report associated App
     */
    public final VirusTotalReport getVtReport() {
        return vtReport;
    }

    /**
     * @param vtReport
     *            The VT Report
     */
    public final void setVtReport(VirusTotalReport vtReport) {
        this.vtReport = vtReport;
    }

    /**
     * @return the fakeApp
     */
    public final boolean isFakeApp() {
        return fakeApp;
    }

    /**
     * @param fakeApp
     *            the fakeApp to set
     */
    public final void setFakeApp(boolean fakeApp) {
        this.fakeApp = fakeApp;
    }

    public final boolean isSpywareApp() {
        return spywareApp;
    }

    public final void setSpywareApp(boolean spywareApp) {
        this.spywareApp = spywareApp;
    }

    /**
     * As a non-static inner class, each report is bound to a BaseApplication instance and is
     * created from one, as the constructor's plain new does inside an instance context.
     */
    public class VirusTotalReport {
        /**
         * Status codes are 0 OK, 1 infected and 2 partially infected; status is an Integer, so
         * null means no status at all rather than STATUS_OK.
         */
        public static final int STATUS_PARTIALLY_INFECTED = 2;
        public static final int STATUS_INFECTED = 1;
        public static final int STATUS_OK = 0;

        /**
         * Attributes
         */
        private Integer status;
        private String permalink;
        private transient boolean originalInfected;

        /**
         * Constructors
         */
        public VirusTotalReport() {
            // The no-argument form leaves status null, unlike the default report set by
            // BaseApplication, which uses STATUS_OK.
            this.status = null;
            this.permalink = null;
            this.originalInfected = false;
        }

        /**
         * originalInfected stays false unless the three-argument constructor or its setter is
         * used.
         */
        public VirusTotalReport(Integer status, String permalink) {
            this.status = status;
            this.permalink = permalink;
            this.originalInfected = false;
        }

        public VirusTotalReport(Integer status, String permalink, boolean originalInfected) {
            this.status = status;
            this.permalink = permalink;
            this.originalInfected = originalInfected;
        }

        /**
         * @return the status
         */
        public Integer getStatus() {
            return status;
        }

        /**
         * @param status
         *            the status to set
         */
        public void setStatus(Integer status) {
            this.status = status;
        }

        /**
         * @return the permalink
         */
        public String getPermalink() {
            return permalink;
        }

        /**
         * @param permalink
         *            the permalink to set
         */
        public void setPermalink(String permalink) {
            this.permalink = permalink;
        }

        /**
         * @return the originalInfected
         */
        public boolean isOriginalInfected() {
            return originalInfected;
        }

        /**
         * @param originalInfected
         *            the originalInfected to set
         */
        public void setOriginalInfected(boolean originalInfected) {
            this.originalInfected = originalInfected;
        }

    }

}
