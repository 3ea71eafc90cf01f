/*
 * JAXB root response for an error report: a SUCCESS or FAILED status and, on success, a LanDevice.
 * The LanDevice constructor always sets SUCCESS, and the status constructor leaves device null.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class ErrorReportResponse {
	public enum Status {
		SUCCESS, FAILED
	}
	
	public Status status;
	public LanDevice device;
	
	public ErrorReportResponse(){}
	
	public ErrorReportResponse (Status status){
		this.status = status;
	}
	
	public ErrorReportResponse(LanDevice device){
		this.status = Status.SUCCESS;
		this.device = device;
	}
}
