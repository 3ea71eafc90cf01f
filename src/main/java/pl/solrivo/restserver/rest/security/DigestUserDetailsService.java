/*
 * Supplies Spring Security with user details for a LAN device, built from its alarm_user and
 * alarm_pass parameters. As in BasicAuthenticationManager, the device is found through the id in
 * Shiro's thread context under FrontAuthenticationFilter's key, and the username argument is not
 * used for the lookup.
 */
package pl.solrivo.restserver.rest.security;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Component
public class DigestUserDetailsService implements UserDetailsService {
    
    @Autowired
    private LanDeviceDAO lanDeviceDAO;
    
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        Integer lanDeviceId = (Integer) ThreadContext.get(FrontAuthenticationFilter.LAN_DEVICE_ID_KEY);
        
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            throw new UsernameNotFoundException("not found device");
        }
        
        Collection<SimpleGrantedAuthority> authorities = new ArrayList<>();
        String alarmUser = device.getParamValue("alarm_user");
        String alarmPass = device.getParamValue("alarm_pass");     
        // A device missing either parameter is reported with the same exception type as a missing
        // device.
        if (alarmUser == null || alarmPass == null) {
            throw new UsernameNotFoundException("not found device credentials");
        }
        
        // The user takes the device's stored name and password with no authorities; the four
        // booleans are, in order, enabled, account non-expired, credentials non-expired and
        // account non-locked.
        return new User(alarmUser, alarmPass, false, true, true, true, authorities);
    }
}
