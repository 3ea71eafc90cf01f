/*
 * Servlet filter that guards HA engine paths by the HA-ID carried in the URI and throttles client
 * addresses that fail. When HaidFilterConfig enables it, addresses the AttemptService reports as
 * locked get 401, and any path not of the form /hm/haengine/x/y records an attempt and gets 404.
 * For matching paths the attempt count is recorded or reset depending on whether
 * GatewayClientService knows the HA-ID. Matching requests continue down the chain even with an
 * unregistered HA-ID; only the recorded attempts can lock the address later.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.service.AttemptService;
import pl.solrivo.restserver.service.GatewayClientService;

@Service
public class HaidFilter extends GenericFilterBean {

    /**
     * Both groups use .*, which also matches slashes, so a path with more segments still matches.
     */
    private static final String URI_REGEXP = "/hm/haengine/(.*)/(.*)";
    
    private static Logger log = Logger.getLogger(HaidFilter.class);
    
    @Autowired
    private HaidFilterConfig haidFilterConfig;
    
    @Autowired
    private GatewayClientService gatewayClientService;   
    
    @Autowired
    @Qualifier("haidAttemptServiceImpl")
    private AttemptService attemptService;
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (! haidFilterConfig.isEnabled()) {
            log.trace("HaidFilter is disabled");
            chain.doFilter(request, response);
            return;
        }
        
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse rep = (HttpServletResponse)response;
        
        String remoteAddress = getRemoteAddress(req);
        
        if(attemptService.locked(remoteAddress)) {
            log.trace("Attempt from " + remoteAddress + " is locked");
            rep.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        
        // Strips the context path so the pattern is tested against the path inside the
        // application.
        String uri = req.getRequestURI().substring(req.getContextPath().length());
        
        if(uri.matches(URI_REGEXP)) {
            // Splitting "/hm/haengine/abc/x" gives ["", "hm", "haengine", "abc", "x"], so index 3
            // is the HA-ID; the -1 limit keeps trailing empty segments.
            String[] split = uri.split("/", -1);
            String haid = split[3];
            boolean isRegistered = gatewayClientService.isRegistered(haid);
            
            if(!isRegistered) {
                log.trace("Attempt from " + remoteAddress + " with unregistered HA-ID=" + haid);
                attemptService.record(remoteAddress);
            } else {
                log.trace("Attempt from " + remoteAddress + " valid HA-ID=" + haid);
                attemptService.reset(remoteAddress);
            }
            
            chain.doFilter(request, response);
            return;
        }
        
        log.trace("Invalid request: " + uri + ", from: " + remoteAddress);
        attemptService.record(remoteAddress);
        rep.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
    
    private String getRemoteAddress(ServletRequest request) {
        HttpServletRequest req = (HttpServletRequest)request;
        
        // For a header "a, b, c" the last entry "c" is used; the connection address is used when
        // the header is absent or its last entry is empty.
        String header = req.getHeader("X-Forwarded-For"); 
        if (header != null) {
            String lastHop = header.substring(header.lastIndexOf(',') + 1).trim();
            if (!lastHop.isEmpty()) {
                return lastHop;
            }
        }
        return req.getRemoteAddr(); 
    }

};
