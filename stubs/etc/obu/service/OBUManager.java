/*
 * Stand-in for the JL OBU SDK (OBUManager), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package etc.obu.service;

import java.util.HashMap;
import java.util.Map;

import standin.ObuDevice;

public class OBUManager {

    public final ObuDevice device;

    public OBUManager(ObuDevice device) {
        this.device = device;
    }

    /** type 0: the card, 1: the ESAM; map "rvapdu" = data, "sw" = SW. */
    public ServiceStatus sendApdu(int type, String apdu) {
        // a closed device answers nothing until it is authenticated again
        String reply = device.authenticated ? device.apdu(type, apdu) : null;
        if (reply == null) {
            return new ServiceStatus(1, "no card", null);
        }
        Map<String, String> map = new HashMap<>();
        map.put("rvapdu", reply.substring(0, reply.length() - 4));
        map.put("sw", reply.substring(reply.length() - 4));
        return new ServiceStatus(0, "success", map);
    }

    public ServiceStatus intAuthDev(String random, int len, String key) {
        int code = device.authenticate(random, key);
        return new ServiceStatus(code, code == 0 ? "success" : "auth failed", null);
    }

    public ServiceStatus cardReset() {
        return device.card != null ? new ServiceStatus(0, "success", null) : new ServiceStatus(1, "no card", null);
    }

    public ServiceStatus EsamReset(int timeoutMs) {
        return new ServiceStatus(0, "success", null);
    }

    public ServiceStatus getObuInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("obusn", device.mac);
        return new ServiceStatus(0, "success", map);
    }

    public void closeDevice() {
        device.authenticated = false;
    }

    /** "1" while installed. */
    public ServiceStatus getActState() {
        return new ServiceStatus(0, device.installed ? "1" : "0", null);
    }
}
