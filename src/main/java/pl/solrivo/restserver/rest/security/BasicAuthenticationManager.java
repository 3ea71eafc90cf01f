/*
 * Checks a request's username and password against the credentials stored as parameters on a LAN
 * device. The device id is read from Shiro's thread context under FrontAuthenticationFilter's key,
 * so that value must be set on the current thread before authenticate runs. A match yields a new
 * authenticated token with no authorities; a missing device or a mismatch throws.
 */
package pl.solrivo.restserver.rest.security;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Component
public class BasicAuthenticationManager implements AuthenticationManager {
    
    @Autowired
    private LanDeviceDAO lanDeviceDAO;
    
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Override
    public Authentication authenticate(Authentication auth) throws AuthenticationException {
        // The cast assumes the value stored under this key is an Integer; any other type raises
        // ClassCastException.
        Integer lanDeviceId = (Integer) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_ID_KEY);
        
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            throw new AuthenticationCredentialsNotFoundException("Not found lanDevice for id=" + lanDeviceId + ".");
        }
        
        // The three-argument token constructor marks the result as authenticated, and the
        // principal and credentials are passed through unchanged.
        if (authenticate(device, auth)) {
            Collection<SimpleGrantedAuthority> authorities = new ArrayList<>();
            return new UsernamePasswordAuthenticationToken(auth.getPrincipal(), auth.getCredentials(), authorities);
        } else {
            throw new BadCredentialsException("Bad credentials for lan device for id=" + lanDeviceId + ".");
        }
    }
    
    /**
     * Returns true only when the device has a non-empty parameter collection and its alarm_user
     * and alarm_pass values equal the principal and credentials respectively. Any null yields
     * false rather than an exception, and since String.equals is used, a principal or credential
     * that is not a String never matches.
     */
    private boolean authenticate(LanDeviceEntity device, Authentication authentication) {
        if (device == null || (device.getLanDeviceParams() == null || device.getLanDeviceParams().isEmpty())) {
            return false;
        }
        
        if (authentication == null) {
            return false;
        }
        
        String alarmUser = device.getParamValue("alarm_user");
        String alarmPass = device.getParamValue("alarm_pass");
        
        if (alarmUser == null || alarmPass == null || authentication.getPrincipal() == null || authentication.getCredentials() == null) {
            return false;
        } else if (alarmUser.equals(authentication.getPrincipal()) && alarmPass.equals(authentication.getCredentials())) {
            return true;
        }
        
        return false;
    }

}
