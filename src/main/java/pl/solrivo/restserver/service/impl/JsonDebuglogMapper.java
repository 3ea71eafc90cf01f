/*
 * Deserialises a JSON array into a list of Debuglog objects with Jackson 1. The array can come
 * from a stream or from a string. Parse or mapping failures are passed on to the caller as the
 * declared exceptions.
 */
package pl.solrivo.restserver.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.stereotype.Component;

@Component
public class JsonDebuglogMapper {

    public List<Debuglog> map(InputStream stream) throws JsonParseException, JsonMappingException, IOException {
        // A new mapper is created on every call, so no configuration is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        // The anonymous TypeReference keeps the generic element type, so the elements become
        // Debuglog objects and not maps. The input must be a JSON array.
        return mapper.readValue(stream, new TypeReference<List<Debuglog>>(){});
    }

    public List<Debuglog> map(String text) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(text, new TypeReference<List<Debuglog>>(){});
    }
}
