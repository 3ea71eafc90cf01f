/*
 * Assembles a URL string from a base URL, an optional path and ordered query parameters. The
 * setters return the builder so calls can be chained, and build() joins the parts. Prototype scope
 * gives each injection point its own instance, so parameters set on one builder never leak into
 * another.
 */
package pl.solrivo.containerserver.connector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Builds a URL from a server URL, a path (which may already hold a query) and query parameters, whose
 * names and values are URL-encoded.
 */
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class UrlBuilder {

    private String url;
    private String path;
    /**
     * LinkedHashMap keeps insertion order, so parameters appear in the URL in the order they were
     * added or copied in.
     */
    private Map<String, String> params = new LinkedHashMap<>();

    public UrlBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public UrlBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public UrlBuilder setParams(Map<String, String> params) {
        // Replaces rather than merges: any earlier addParam calls are dropped, and a null map
        // leaves the builder with no parameters.
        this.params = new LinkedHashMap<>();
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public UrlBuilder addParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public String build() {
        // A null base URL is treated as empty, so a path alone still builds a relative result.
        StringBuilder builder = new StringBuilder(url == null ? "" : url);
        if (path != null) {
            // Drops one slash when both sides supply it: base "x/" with path "/a" gives "x/a",
            // while base "x" with path "/a" gives "x/a" through the plain append.
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '/' && path.startsWith("/")) {
                builder.append(path.substring(1));
            } else {
                builder.append(path);
            }
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A parameter with a null value is skipped entirely, so neither its name nor '='
            // appears.
            if (param.getValue() == null) {
                continue;
            }
            // Searches the whole buffer, so a path that already holds "?q=1" makes even the first
            // added parameter start with '&'.
            builder.append(builder.indexOf("?") < 0 ? '?' : '&');
            builder.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding in UTF-8 turns a space into '+' and escapes reserved characters in
            // both names and values.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this wrap to an unchecked
            // exception only satisfies the checked signature.
            throw new IllegalStateException(e);
        }
    }
}
