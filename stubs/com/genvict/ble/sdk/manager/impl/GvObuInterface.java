/*
 * Stand-in for the Genvict QZ OBU SDK (GvObuInterface), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.genvict.ble.sdk.manager.impl;

import com.genvict.ble.sdk.manager.entity.ServiceStatus;

import standin.ObuDevice;

/** Commands reply with the data of the last APDU, without its SW; a SW other than 9000 fails. */
public class GvObuInterface {

    public final ObuDevice device;

    public GvObuInterface(ObuDevice device) {
        this.device = device;
    }

    public ServiceStatus cardCommand(String[] cmds) {
        return command(0, cmds);
    }

    public ServiceStatus esamCommand(String[] cmds) {
        return command(1, cmds);
    }

    private ServiceStatus command(int type, String[] cmds) {
        String[] out = new String[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            String reply = device.apdu(type, cmds[i]);
            if (reply == null) {
                return new ServiceStatus(-1, "no card", null);
            }
            String sw = reply.substring(reply.length() - 4);
            if (!sw.equals("9000")) {
                return new ServiceStatus(Integer.parseInt(sw, 16), "SW " + sw, null);
            }
            out[i] = reply.substring(0, reply.length() - 4);
        }
        return new ServiceStatus(0, "success", out);
    }

    /** "00" while installed. */
    public ServiceStatus getActStatus() {
        return new ServiceStatus(0, "success", device.installed ? "00" : "01");
    }
}
