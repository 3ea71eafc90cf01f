/*
 * JAXB root wrapper around a single public FoundLanDevices result. The no-argument constructor
 * leaves that field null.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;

@XmlRootElement
public class FindNewLanDevicesResponse {

  public FindNewLanDevicesResponse() {
  }

  public FindNewLanDevicesResponse(FoundLanDevices ld) {
    this.lanDevices = ld;
  }

  public FoundLanDevices lanDevices;

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With only one field the hash is 31 plus lanDevices.hashCode(), or exactly 31 when lanDevices
    // is null.
    result = prime * result + ((lanDevices == null) ? 0 : lanDevices.hashCode());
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
    FindNewLanDevicesResponse other = (FindNewLanDevicesResponse) obj;
    // Two wrappers are equal when both hold null or their lanDevices are equal, which keeps equals
    // consistent with hashCode.
    if (lanDevices == null) {
      if (other.lanDevices != null)
        return false;
    } else if (!lanDevices.equals(other.lanDevices))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "FindNewLanDevicesResponse [lanDevices=" + lanDevices + "]";
  }

}
