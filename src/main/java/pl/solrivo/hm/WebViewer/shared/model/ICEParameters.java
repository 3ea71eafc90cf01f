/*
 * Groups a set of integer ids, a LogConfiguration and an ICEParams object into one JAXB root
 * element. equals, hashCode and toString delegate to those three members, so their own equality
 * and hashing decide the result here.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ICEParameters {

	/**
	 * Set equality ignores element order, while a null set matches only null and an empty set
	 * matches only another empty set. The getter returns this same Set object, so changing its
	 * contents afterwards changes equals and hashCode.
	 */
	private Set<Integer> gcIds;
	private LogConfiguration logConf;
	private ICEParams params;

	public Set<Integer> getGcIds() {
		return gcIds;
	}

	public void setGcIds(Set<Integer> gcIds) {
		this.gcIds = gcIds;
	}

	public LogConfiguration getLogConf() {
		return logConf;
	}

	public void setLogConf(LogConfiguration logConf) {
		this.logConf = logConf;
	}

	public ICEParams getParams() {
		return params;
	}

	public void setParams(ICEParams params) {
		this.params = params;
	}

	/**
	 * A Set's hash is the sum of its element hashes, so gcIds {1, 2} with logConf and params null
	 * gives ((31 + 3) * 31 + 0) * 31 + 0 = 32674.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gcIds == null) ? 0 : gcIds.hashCode());
		result = prime * result + ((logConf == null) ? 0 : logConf.hashCode());
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ICEParameters other = (ICEParameters) obj;
		if (gcIds == null) {
			if (other.gcIds != null)
				return false;
		} else if (!gcIds.equals(other.gcIds))
			return false;
		if (logConf == null) {
			if (other.logConf != null)
				return false;
		} else if (!logConf.equals(other.logConf))
			return false;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ICEParameters [gcIds=" + gcIds + ", logConf=" + logConf + ", params=" + params + "]";
	}

}
