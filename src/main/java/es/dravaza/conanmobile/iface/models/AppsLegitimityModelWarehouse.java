/*
 * Holds the applications check results as lists keyed by label in one process-wide instance. set
 * stores or replaces a list, and get returns one, creating an empty list for an unknown label. The
 * overrides read the dangerous, risky, unknown-version and client-update lists to drive the error
 * code, and the status totals come from totalAppsToSend and the dangerous plus risky list sizes.
 */
package es.dravaza.conanmobile.iface.models;

import es.dravaza.conanmobile.beans.IllegalApplication;
import es.dravaza.conanmobile.common.ComLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AppsLegitimityModelWarehouse extends AbstractWarehouse {
	private static final String LOGTAG="AppsLegitimityModelWarehouse";
	private static final int ZERO=0;
	private final transient Map<String, List<IllegalApplication>> illegalApps = new TreeMap<String, List<IllegalApplication>>();
	private static AppsLegitimityModelWarehouse warehouse = null;
	private transient String webPage = "";
	private transient int totalAppsToSend;
	
	private AppsLegitimityModelWarehouse(){}

	/**
	 * Lazy creation under the class lock, so concurrent first calls still get one instance.
	 */
	public static synchronized AppsLegitimityModelWarehouse getInstance() {
		if (warehouse == null) {
			warehouse = new AppsLegitimityModelWarehouse();
		}
		return warehouse;
	}
	
	@Deprecated
	public void setHTML(String html){
		this.webPage = html;
	}
	
	@Deprecated
	public String getHTML(){
		return this.webPage;
	}

	/**
	 * Marks the store set even for an empty list; a second call with the same label replaces the
	 * earlier list.
	 */
	public void set(String permissionSetLabel, List<IllegalApplication> apps) {
		if (isConnectionError()) {
			ComLog.w(LOGTAG, "This warehouse is disabled, this info will not be reliable");
		}
		this.setSetted(true);
		if (illegalApps.containsKey(permissionSetLabel)) {
			ComLog.w(LOGTAG, "Set of permissions \"" + permissionSetLabel
					+ "\" already exists in warehouse. Deleting");
			illegalApps.remove(permissionSetLabel);
		}
		illegalApps.put(permissionSetLabel, apps);
		if (!apps.isEmpty()){
			this.setSomethingWrong(true);	
		}		
	}
	
	@Override
	public boolean isSomethingWrong() {
		// Derived on each call from the sizes of the dangerous and risky lists; calling get here
		// creates any list not yet present.
		return (get("dangerousApplications").size() > 0 || get("riskyApplications").size() > 0);
	}

	@Override
	protected boolean isMinorErrorOnly() {
		// Example: 2 risky and 0 dangerous gives true, so getErrorCode returns MINOR_ERROR; one
		// dangerous entry makes it BAD.
		return (get("riskyApplications").size() > 0 && get("dangerousApplications").size() <= 0);
	}

	@Override
	protected boolean isNeutral() {
		return !this.isSomethingWrong() && (get("unknownVersionApplications").size() > 0 || get("clientUpdateApplications").size() > 0);
	}

	public List<IllegalApplication> get(String permissionSetLabel) {
		if (isConnectionError()) {
			ComLog.w(LOGTAG, "This warehouse is disabled, this info is not reliable");
		}
		// A missing label goes through set, which also marks the whole store as set.
		if (!illegalApps.containsKey(permissionSetLabel)) {
			ComLog.w(LOGTAG, "Asking for set \"" + permissionSetLabel
					+ "\" that doesn't exist in warehouse. Initializing to an empty list");
			set(permissionSetLabel, new ArrayList<IllegalApplication>());
		}
		return illegalApps.get(permissionSetLabel);
	}

	@Override
	public void cleanWarehouse() {
		// Only the lists are emptied; the set and connection-error flags and totalAppsToSend keep
		// their values.
		this.illegalApps.clear();
	}

	public int getTotalAppsToSend() {
		return totalAppsToSend;
	}

	public void setTotalAppsToSend(int totalAppsToSend) {
		this.totalAppsToSend = totalAppsToSend;
	}

	public int getTotalViolations() {
		return get("dangerousApplications").size() + get("riskyApplications").size();
	}
}
