/*
 * Stand-in for the ShowLin OBU SDK (ShowLinxOBU), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package showlinx.etc.obu.showlinxobu;

import java.util.Map;

import standin.ObuDevice;

public class ShowLinxOBU {

    public final ObuDevice device;

    public ShowLinxOBU(ObuDevice device) {
        this.device = device;
    }

    /** out "sw": "0" on success, "rvapdu": data + SW. */
    public int SendApdu(int type, String apdu, Map<String, String> out) {
        String reply = device.apdu(type, apdu);
        out.put("sw", reply == null ? "1" : "0");
        out.put("rvapdu", reply == null ? "" : reply);
        return reply == null ? 1 : 0;
    }

    public int IntAuthObu(String random, int len, String key) {
        return device.authenticate(random, key);
    }

    /** 0: card in, 1: no card. */
    public int GetCardState() {
        return device.card != null ? 0 : 1;
    }

    public void CloseBle() {
        device.authenticated = false;
    }

    public int ContDev(Map<String, String> out) {
        out.put("obusn", device.mac);
        out.put("obunumb", device.serial);
        return 0;
    }

    /** 1 while installed. */
    public int GetActState() {
        return device.installed ? 1 : 0;
    }
}
