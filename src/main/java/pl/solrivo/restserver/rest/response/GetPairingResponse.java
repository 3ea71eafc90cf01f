package pl.solrivo.restserver.rest.response;

import java.util.List;

/**
 * Answer listing the accounts a device is paired with; it has its own Status because the base
 * Response.Status has no ERROR.
 */
public class GetPairingResponse {

	public enum Status {
		SUCCESS, ERROR
	}

	public Status status;
	public List<Account> accounts;

	public GetPairingResponse() {
	}

	public GetPairingResponse(Status status) {
		this.status = status;
	}

	public GetPairingResponse(Status status, List<Account> accounts) {
		this.status = status;
		this.accounts = accounts;
	}

}
