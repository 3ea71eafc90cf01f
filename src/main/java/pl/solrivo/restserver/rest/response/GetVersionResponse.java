/*
 * Lombok @Data JAXB root element reporting a version string and a build timestamp. When only the
 * version is passed, buildTimestamp keeps its field initializer value.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
public class GetVersionResponse {
    private String version;
    private String buildTimestamp = "";

    public GetVersionResponse(final String version) {
        this.version = version;
    }

    public GetVersionResponse(final String version, final String buildTimestamp) {
        this.version = version;
        this.buildTimestamp = buildTimestamp;
    }

}
