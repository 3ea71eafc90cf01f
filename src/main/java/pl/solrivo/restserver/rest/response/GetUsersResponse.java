/*
 * Returns a status and a list of users, both public fields bound by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.User;

@XmlRootElement
public class GetUsersResponse {

	public static enum GetUsersStatus {
		SUCCESS, ERROR
	}

	public GetUsersStatus status;
	public List<User> users;

	public GetUsersResponse() {
	}

	/**
	 * Stores the given list reference as it is; an empty list and null count as different values
	 * in equals.
	 */
	public GetUsersResponse(GetUsersStatus status, List<User> users) {
		this.status = status;
		this.users = users;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, users);
	}

	/**
	 * List equality compares elements in order, so the same users in a different order make two
	 * responses unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GetUsersResponse other = (GetUsersResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(users, other.users);
	}

	@Override
	public String toString() {
		return "GetUsersResponse [status=" + status + ", users=" + users + "]";
	}

}
