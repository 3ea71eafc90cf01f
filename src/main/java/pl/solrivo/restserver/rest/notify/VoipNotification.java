/*
 * Lombok @Data holder for the haid, extnr and callingnr fields.
 */
package pl.solrivo.restserver.rest.notify;

import java.util.List;

import lombok.Data;

@Data
public class VoipNotification {
    private String haid;
    private List<Integer> extnr;
    private String callingnr;
}
