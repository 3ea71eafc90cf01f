/*
 * Serializable push result with a success string, a count and log entries. NON_NULL omits success
 * or logs when they are null, but the int counts is always written.
 */
package pl.solrivo.restserver.rest.notify;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PushResponse implements Serializable {
    private String success;
    private int counts;
    private List<PushResponseLog> logs;
}
