/*
 * Holds the parsed reply of the IP check: an address, an optional error text and a list of
 * evidences, each with a name, a code, a description link, a timestamp and per-OS disinfection
 * links. NetworkCheckerService fills it from JSON with Gson and passes it, through Serializable,
 * as an intent extra to CABAlertActivity. isErrorResponse and hasEvidences decide whether a reply
 * is usable. The nested classes add display checks (hasInfo, hasOses) and an OS-to-link map.
 */
package es.dravaza.conanmobile.beans;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResponseBean implements Serializable {

	private static final long serialVersionUID = 2857139036097447028L;
	private String ip;
	
	private String error;
	
	private List<Evidence> evidences;

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the evidences
	 */
	public List<Evidence> getEvidences() {
		return evidences;
	}

	/**
	 * @param evidences
	 *            the evidences to set
	 */
	public void setEvidences(List<Evidence> evidences) {
		this.evidences = evidences;
	}
	
	public boolean isErrorResponse() {
		if ((ip == null || "".equals(ip)) 
				|| (error != null && !"".equals(error.trim()))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only for a non-error reply whose evidence list is present and non-empty; a valid reply
	 * with a null list yields false rather than throwing.
	 */
	public boolean hasEvidences() {
		return !isErrorResponse() 
				&& (getEvidences() != null && !getEvidences().isEmpty());
	}

	public static class Evidence implements Serializable {
		
		private static final long serialVersionUID = 3178259210640131700L;
		
		private String name;
		private String threatCode;
		private List<OperatingSystem> operatingSystems;
		private String descriptionUrl;
		private String timestamp;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the threatCode
		 */
		public String getThreatCode() {
			return threatCode;
		}

		/**
		 * @param threatCode
		 *            the threatCode to set
		 */
		public void setThreatCode(String threatCode) {
			this.threatCode = threatCode;
		}

		/**
		 * @return the operatingSystems
		 */
		public List<OperatingSystem> getOperatingSystems() {
			return operatingSystems;
		}

		/**
		 * @param operatingSystems
		 *            the operatingSystems to set
		 */
		public void setOperatingSystems(List<OperatingSystem> operatingSystems) {
			this.operatingSystems = operatingSystems;
		}

		/**
		 * @return the descriptionUrl
		 */
		public String getDescriptionUrl() {
			return descriptionUrl;
		}

		/**
		 * @param descriptionUrl
		 *            the descriptionUrl to set
		 */
		public void setDescriptionUrl(String descriptionUrl) {
			this.descriptionUrl = descriptionUrl;
		}

		/**
		 * @return the timestamp
		 */
		public String getTimestamp() {
			return timestamp;
		}

		/**
		 * @param timestamp
		 *            the timestamp to set
		 */
		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Blank or whitespace-only links count as missing, so CABAlertActivity shows the name
		 * alone for them.
		 */
		public boolean hasInfo() {
			return descriptionUrl != null && !"".equals(descriptionUrl.trim());
		}
		
		public boolean hasOses() {
			return getOperatingSystems() != null && !getOperatingSystems().isEmpty();
		}
		
		/**
		 * Builds a map sorted by OS name, skipping null entries; when two entries share a name the
		 * later link wins. The list itself is dereferenced, so check hasOses first, since a null
		 * list throws here.
		 */
		public Map<String, String> osMap() {
			Map<String, String> map = new TreeMap<String, String>();
			for (OperatingSystem os: getOperatingSystems()) {
				if (os != null) {
					map.put(os.getOperatingSystem(), os.getDisinfectUrl());
				}
			}
			return map;
		}

		@Override
		public String toString() {
			return "Evidence [name=" + name + ", threatCode=" + threatCode
					+ ", operatingSystems=" + operatingSystems
					+ ", descriptionUrl=" + descriptionUrl + ", timestamp="
					+ timestamp + "]";
		}

	}
	
	public static class OperatingSystem implements Serializable {
		
		private static final long serialVersionUID = 3956893875491176781L;
		private String operatingSystem;
		private String disinfectUrl;
		/**
		 * @return the operatingSystem
		 */
		public String getOperatingSystem() {
			return operatingSystem;
		}
		/**
		 * @param operatingSystem
		 *            the operatingSystem to set
		 */
		public void setOperatingSystem(String operatingSystem) {
			this.operatingSystem = operatingSystem;
		}
		/**
		 * @return the disinfectUrl
		 */
		public String getDisinfectUrl() {
			return disinfectUrl;
		}
		/**
		 * @param disinfectUrl
		 *            the disinfectUrl to set
		 */
		public void setDisinfectUrl(String disinfectUrl) {
			this.disinfectUrl = disinfectUrl;
		}
		@Override
		public String toString() {
			return "OperatingSystem [operatingSystem=" + operatingSystem
					+ ", disinfectUrl=" + disinfectUrl + "]";
		}
		
		
	}

	@Override
	public String toString() {
		return "ResponseBean [ip=" + ip + ", error=" + error
				+ ", evidences=" + evidences + "]";
	}
	
	
	

}
