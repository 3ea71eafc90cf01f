/*
 * Bundles one user with that user's gateway clients and LAN devices into a single
 * GWT-serializable, JAXB-annotated value. It only holds the references given to its setters.
 * Equality, hashing and the text form all depend on the three fields together, and a null field
 * compares equal only to null.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class UserDetails implements IsSerializable {

	private User user;
	/**
	 * Both lists are kept as the references passed in, not copied, so a caller changing a list
	 * afterwards also changes this object's hashCode and equality.
	 */
	private List<GatewayClient> gatewayClients;
	private List<LanDevice> lanDevices;

	public UserDetails() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<GatewayClient> getGatewayClients() {
		return gatewayClients;
	}

	public void setGatewayClients(List<GatewayClient> gatewayClients) {
		this.gatewayClients = gatewayClients;
	}

	public List<LanDevice> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(List<LanDevice> lanDevices) {
		this.lanDevices = lanDevices;
	}

	@Override
	public int hashCode() {
		return Objects.hash(user, gatewayClients, lanDevices);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserDetails other = (UserDetails) obj;
		return Objects.equals(user, other.user)
				&& Objects.equals(gatewayClients, other.gatewayClients)
				&& Objects.equals(lanDevices, other.lanDevices);
	}

	@Override
	public String toString() {
		return "UserDetails [user=" + user + ", gatewayClients=" + gatewayClients + ", lanDevices=" + lanDevices + "]";
	}

}
