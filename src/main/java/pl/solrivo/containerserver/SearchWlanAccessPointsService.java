/*
 * Runs the WLAN scan script on a gateway client and returns its text output. It looks up
 * not-deleted LAN devices by the given MAC and reads the gateway client version of the first
 * match. That version is compared with a minimal version held in ParameterService, which decides
 * whether the script is run by bare name or by a "./" relative path. Execution goes through
 * ExecCmdService, and null is returned when no device matches or no command result comes back.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CommandResult;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

@Service
public class SearchWlanAccessPointsService {
    private static Logger log = Logger.getLogger(SearchWlanAccessPointsService.class);

    private ExecCmdService execCmdService;

    private ParameterService parameterService;

    private LanDeviceDAO lanDeviceDAO;

    @Autowired
    @Required
    public void setExecCmdService(ExecCmdService execCmdService) {
        this.execCmdService = execCmdService;
    }

    @Autowired
    @Required
    public void setParameterService(final ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setLanDeviceDAO(final LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    /**
     * The minimal version is read from ParameterService on every call and is not cached here.
     */
    public String getUsesScriptsDirectoryMinimalVersion() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
    }

    public String searchWlanAccessPoints(String deviceId) {
        // The deviceId argument is used as a MAC address for the lookup and later as the target of
        // the command.
        final List<LanDeviceEntity> devices = lanDeviceDAO.findNotDeletedLanDevicesByMac(deviceId);
        if (devices.isEmpty()){
            log.debug("not found any device for mac=" + deviceId + ".");
            return null;
        }
        CommandResult result = null;
        // When several not-deleted devices share the MAC, the first one in the order the DAO
        // returns is used.
        final LanDeviceEntity device = devices.get(0); //taking one using only mac.
        // If Utils.isAtMinimalVersion accepts the client version against the configured minimum,
        // the bare name "scanwlan.sh" is sent; otherwise the "./scanwlan.sh" form is sent.
        if (Utils.isAtMinimalVersion(device.getGatewayClient().getVersion(), getUsesScriptsDirectoryMinimalVersion())) {
            log.debug("Executing scripts/scanwlan.sh on gdclient");
            result = execCmdService.executeCommand(deviceId, "scanwlan.sh");
        } else {
            log.debug("Executing (old) scanwlan.sh on gdclient");
            result = execCmdService.executeCommand(deviceId, "./scanwlan.sh");
        }

        if (result != null) {
            log.trace("search wlan access points result: " + result);
        } else {
            log.trace("search wlan access points result: (null)");
        }
        // Only the command's output text is returned; a null result gives null.
        return result != null ? result.getOutput() : null;
    }
}
