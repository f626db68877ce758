/*
 * Gives callers one shared entry point to the CardService singleton. getInstance builds the object
 * once, and each public method forwards to a single CardService call and returns its ServiceStatus
 * unchanged. The first construction also stores the app context in BleCommonVariable2, and later
 * constructions keep the context already there. sendApdu reuses the same pass-through command as
 * transCommand, picking a fixed second argument from the channel type.
 */
package com.aldaria.etcble.service2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.aldaria.etcble.service.CardService;
import com.aldaria.etcble.util.LogUtil2;
import com.aldaria.etcble.state.BleCommonVariable2;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;

/*** 签到蓝牙协调类*/
public class WJBleAPIQL {

  /**
   * Built by the first getInstance call and handed to every later one.
   */
  private static WJBleAPIQL wjBleDataAPI = null;

  /**
   * Static, so every instance shares it, including ones made with the public constructor instead
   * of getInstance.
   */
  private static CardService wjbleAPIServiceImpl = null;
  /** 状态 */
  private ServiceStatus status;

  /**
   * 实例化此类时 所需参数1 ：app上下文对象
   * 
   * @param context
   */
  public WJBleAPIQL(Context context) {
    LogUtil2.log("此版本：20201015" + ",V1.1.6");
    if (wjbleAPIServiceImpl == null) {
      wjbleAPIServiceImpl = CardService.getInstance();
    }
    // Only the first non-null context is kept; a context passed on a later construction is
    // ignored.
    if (BleCommonVariable2.context == null) {
      BleCommonVariable2.context = context;
    }
  }

  /**
   * 获取 WJBleAPIQL 对象
   * 
   * @param context
   * @return
   */
  public static WJBleAPIQL getInstance(Context context) {
    // The context argument only matters on the first call; after that the stored instance is
    // returned as is.
    if (wjBleDataAPI == null) {
      wjBleDataAPI = new WJBleAPIQL(context);
    }
    return wjBleDataAPI;
  }

  /**
   * 连接设备
   * 
   * @param device 参数1：扫描后的 需要连接的设备
   */
  public ServiceStatus contDev(BluetoothDevice device) {
    return wjbleAPIServiceImpl.connectDevice2(device);
  }

  /**
   * 连接设备
   * 
   * @param address 参数1：扫描后的 需要连接的设备
   */
  public ServiceStatus contDev(String address, String name) {
    return wjbleAPIServiceImpl.connectDeviceById(address, name);
  }

  public ServiceStatus contDev(DeviceInfo deviceinfo) {
    return wjbleAPIServiceImpl.connectAndFillInfo(deviceinfo);
  }

  /**
   * 蓝牙心跳检测
   */
  public ServiceStatus getActState() {
    return wjbleAPIServiceImpl.sendAe01D2();
  }

  /**
   * 蓝牙心跳检测
   */
  public ServiceStatus getActState_LW() {
    return wjbleAPIServiceImpl.sendA501CB();
  }

  /**
   * 关闭蓝牙设备
   */
  public ServiceStatus closeDev() {
    return wjbleAPIServiceImpl.disconnectDevice2();
  }

  /**
   * 初始化设备
   */
  public ServiceStatus initDevice() {
    return wjbleAPIServiceImpl.initialize2();
  }

  /**
   * 得到设备信息
   *
   * @param type 未使用
   * @param deviceInfo 返回的信息
   */
  public ServiceStatus getDeviceInfo(int type, DeviceInfo deviceInfo) {
    // Both selector codes are fixed here, so every call asks the service for the same information
    // and has it filled into deviceInfo.
    String mandatory = "C0";
    String optional = "A5";
    return wjbleAPIServiceImpl.getDeviceInformation2(mandatory, optional, deviceInfo);
  }

  /**
   * 透传指令
   */
  public ServiceStatus transCommand(String mandatory, String optional, String param) {
    return wjbleAPIServiceImpl.transCommand2(mandatory, optional, param);
  }

  /**
   * A type other than 0, 1 or 2 leaves status untouched, so the method returns whatever the
   * previous sendApdu call stored, or null if none has run.
   */
  public ServiceStatus sendApdu(int type, String param) {
    if (type == 0) {
      status = wjbleAPIServiceImpl.transCommand2(param, "A3", "00");
    } else if (type == 1) {
      status = wjbleAPIServiceImpl.transCommand2(param, "A0", "00");
    }else if(type ==2){
      status = wjbleAPIServiceImpl.transCommand2(param, "AC", "00");
    }
    return status;
  }

}
