/*
 * Stand-in for the JL Qirui OBU SDK's status, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package jl.obu.com.obu.BaseBleBusinessModule.service;

import java.util.Map;

public class ServiceStatus {

    private final int serviceCode;
    private final Object serviceInfo;
    private final Map mapData;

    public ServiceStatus(int serviceCode, Object serviceInfo, Map mapData) {
        this.serviceCode = serviceCode;
        this.serviceInfo = serviceInfo;
        this.mapData = mapData;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public Object getServiceInfo() {
        return serviceInfo;
    }

    public Map getMapData() {
        return mapData;
    }
}
