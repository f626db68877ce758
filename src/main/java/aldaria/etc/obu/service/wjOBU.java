/*
 * Drives a Bluetooth LE on-board unit through blocking calls from a lazily created singleton,
 * whose methods share static state in BleCommonVariable and ObuSession rather than instance
 * fields. The connect methods turn Bluetooth on if needed, start a BleService scan and spin until
 * the shared mtuSize field equals BleService.SERVICES_DISCOVERED or scanTimeoutMillis passes; they
 * then enable notifications and set conflag. Each command method builds a frame, sends it with
 * BleDataProcessor.sendLargePacket, busy-waits for ObuSession.frameReceived, parses it with
 * BleDataProcessor.parseResponse and reads ObuSession.frame. Commands return -1 unless
 * LogUtil2.isBleReady passes, so a connect call must come first; results go into caller-supplied
 * maps and the return codes.
 */
package aldaria.etc.obu.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.Map;

import aldaria.etc.obu.ble.BleDataProcessor;
import aldaria.etc.obu.ble.BleService;
import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.constantUtils.ObuSession;
import aldaria.etc.obu.listener.OnObuActionListener;
import aldaria.etc.obu.util.HexUtil;
import aldaria.etc.obu.util.LogUtil2;

public class wjOBU {
    /**BLE蓝牙接口回调**/
    public static OnObuActionListener obuActionListener;

    private static wjOBU instance = null;

    public static wjOBU getInstance(Context context) {
        LogUtil2.logInfo("此版本发布于：2020.08.05，version：V1.1.5.1");
        // The lock is WJBleAPI's class object, so this creation is serialized with any code that
        // also locks on that class.
        synchronized (WJBleAPI.class) {
            // Only the first non-null context is stored; later calls pass a context that is
            // ignored here.
            if (BleCommonVariable.appContext == null) {
                BleCommonVariable.appContext = context;
            }
            if (instance == null) {
                instance=new wjOBU();
            }
        }
        return instance;
    }

    /**
     * Returns 0 when the link reports closed within one second; otherwise it forces the GATT
     * closed and returns -1.
     */
    public  int CloseDev()
    {
        LogUtil2.logInfo("/***********************Runing::Do CloseDev begin************************/");
        if (BleCommonVariable.obuLink == null) {
            BleCommonVariable.obuLink = new BleService();
        }

        BleCommonVariable.obuLink.disconnectDevice();

        // Spins without sleeping; the loop never changes mtuSize or gatt itself, so it ends only
        // when other code updates them or 1000 ms pass.
        long prev_time = System.currentTimeMillis();
        while(true)
        {
            long cur_time = System.currentTimeMillis();
            /*等待断开完成，超时再关闭连接*/
            if(cur_time-prev_time>=1000)
            {
                LogUtil2.logError("Error:Do disconnectDevice() timeout!");
                if (BleCommonVariable.obuLink == null) {
                    BleCommonVariable.obuLink = new BleService();
                }
                // On timeout the GATT is closed directly, and connecting is not reset on this
                // path.
                BleCommonVariable.obuLink.closeGatt();
                return -1;
            }
            // mtuSize back at CHUNK_SIZE is the same reset value ContDev writes before scanning,
            // so it is read here as the disconnected state.
            if(BleCommonVariable.mtuSize == BleCommonVariable.CHUNK_SIZE || BleCommonVariable.gatt == null)
                break;
        }
        BleCommonVariable.connecting=false;
        LogUtil2.logError("/***************Runing::Do CloseDev() success!****************/");
        return 0;
    }

    /**
     * Connects by device name: it returns -1 for a null or empty name, 0 if already connected or
     * when notifications enable, -2 if enabling fails and -3 if the scan times out. On success
     * bleinfo gets "mac", "blename" and "bleid", the last holding the MAC as well.
     */
    public int ContDev(String pBuffer, Map<String, String> bleinfo)
    {
        int ret = 0;
        String str = "/**********Runing::Do ContDev(String devname, Map<String, String> bleinfo) start!**************/";
        LogUtil2.logInfo(str);

        // Cleared before the name check, so even a rejected call drops queued commands.
        ObuSession.pendingCommands.clear();
        if( (pBuffer == null)||pBuffer.isEmpty() )
            return -1;
        //获取选中的OBU设备的区分信息
        BleCommonVariable.scanMode = 1;
        BleCommonVariable.targetName = pBuffer;//要连接的设备名称
        // An existing connection returns at once, and bleinfo is left unfilled.
        if(BleCommonVariable.conflag)
        {
            LogUtil2.logInfo("设备已连接");
            return 0;
        }

        if (BleCommonVariable.obuLink == null) {
            BleCommonVariable.obuLink = new BleService();
        }
        //已连接未使能
        if(BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED)
        {

            str = "设备已连接，未使能服务";
            LogUtil2.logError(str);
            if((BleCommonVariable.obuLink.enableTxNotification() == 0))
            {
                BleCommonVariable.conflag = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bleinfo.put("mac", BleCommonVariable.deviceMac);
                bleinfo.put("blename", BleCommonVariable.deviceName);
                bleinfo.put("bleid", BleCommonVariable.deviceMac);

                str = "/********************设备已连接，未使能服务，只使能服务，并使能成功************************/";

                LogUtil2.logInfo(str);

                return 0;

            } else {
                BleCommonVariable.conflag = false;
                str = "/********************设备已连接，未使能服务，只使能服务，并使能失败************************/";
                LogUtil2.logError(str);
                return -2;
            }

        }

        if(BleCommonVariable.bluetoothAdapter == null)
        {
            BleCommonVariable.bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        }
        // enable() only asks for Bluetooth to turn on, so the 3000 ms pause gives the adapter time
        // before scanning.
        if(!BleCommonVariable.bluetoothAdapter.isEnabled())
        {
            str = "connectDevice Enable mBluetoothAdapter";
            LogUtil2.logInfo(str);
            BleCommonVariable.bluetoothAdapter.enable();
            //防止刚刚打开的情况，先延时
            try {
                Thread.sleep(3000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (BleCommonVariable.obuLink == null) {
            BleCommonVariable.obuLink = new BleService();
        }
        // Reset the shared state before scanning, so the loop below sees SERVICES_DISCOVERED only
        // once the new scan has reached it.
        BleCommonVariable.conflag = false;
        BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
        BleCommonVariable.connecting=false;

        String logInfo = "Runing::Do scanBleDevice() start!";
        LogUtil2.logInfo(logInfo);
        BleCommonVariable.obuLink.scanBleDevice3();
        long prev_time = System.currentTimeMillis();
        while(true)
        {
            long cur_time = System.currentTimeMillis();
            // Timeout is measured from the start of the scan, and the loop spins on the clock and
            // on mtuSize with no sleep between checks.
            if(cur_time-prev_time>=BleCommonVariable.scanTimeoutMillis)
            {
                {
                    try {
                        // Stops the scan with the same callback object BleService registered; any
                        // exception is only printed, so the -3 return still follows.
                        BleCommonVariable.bluetoothAdapter.stopLeScan(BleCommonVariable.obuLink.scanCallback);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                BleCommonVariable.connecting=false;
                str = "Error::扫描设备超时";
                LogUtil2.logError(str);;

                ret = -3;
                break;
            }
            else if(BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED)
            {
                str = "连接到万集设备";
                LogUtil2.logInfo(str);;

                int err = BleCommonVariable.obuLink.enableTxNotification();
                str = "ret: " + err;
                LogUtil2.logError(str);;
                if(err == 0)
                {
                    BleCommonVariable.conflag = true;
                    bleinfo.put("mac", BleCommonVariable.deviceMac);
                    bleinfo.put("blename", BleCommonVariable.deviceName);
                    bleinfo.put("bleid", BleCommonVariable.deviceMac);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Same header layout as GetObuInfo's request: as bytes, -127 is 0x81, followed
                    // by a length of 1 and one command byte 0xC0. Its send result is not checked
                    // and no reply is awaited.
                    byte[] sendmtu = new byte[]{-127, 1, 0, (byte)0xC0};
                    BleDataProcessor.sendLargePacket(sendmtu, 4);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    str = "/********************设备已连接，未使能服务，只使能服务，并使能成功************************/";

                    LogUtil2.logInfo(str);;

                    ret = 0;
                    break;
                } else {
                    BleCommonVariable.conflag = false;
                    ret = -2;
                    str = "/********************设备已连接，未使能服务，只使能服务，并使能失败************************/";
                    LogUtil2.logError(str);
                    break;
                }

            }

        }

        return ret;
    }

    /**
     * Scans with scanMode 0 and, once notifications are enabled, fetches device details through
     * GetObuInfo into obuinfo. It returns 0 or the -2/-3 codes of the named ContDev, -4 when
     * GetObuInfo fails and -5 when enabling fails after a scan.
     */
    public int ContDev(Map<String, String> obuinfo)
    {
        int ret = 0;
        String str = "";

        BleCommonVariable.scanMode = 0;
        LogUtil2.logInfo("/**********Runing::Do ContDev(String devname, Map<String, String> bleinfo) start!**************/");
        ObuSession.pendingCommands.clear();
        if(BleCommonVariable.conflag)
        {
            str = "设备已连接";
            LogUtil2.logInfo(str);
            return 0;

        }
        if (BleCommonVariable.obuLink == null) {
            BleCommonVariable.obuLink = new BleService();
        }
        // The scan branch runs only when the link is not already at SERVICES_DISCOVERED; the else
        // branch just enables notifications.
        if(BleCommonVariable.mtuSize != BleService.SERVICES_DISCOVERED)
        {
            if(BleCommonVariable.bluetoothAdapter == null)
            {
                BleCommonVariable.bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
            }
            if(!BleCommonVariable.bluetoothAdapter.isEnabled())
            {
                str = "connectDevice Enable mBluetoothAdapter";
                LogUtil2.logError(str);
                BleCommonVariable.bluetoothAdapter.enable();

                //防止刚刚打开的情况，先延时
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (BleCommonVariable.obuLink == null) {
                BleCommonVariable.obuLink = new BleService();
            }
            BleCommonVariable.conflag = false;
            BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
            BleCommonVariable.connecting=false;

            str = "Runing::Do scanBleDevice() start!";
            LogUtil2.logInfo(str);

            BleCommonVariable.obuLink.scanBleDevice3();

            long prev_time = System.currentTimeMillis();
            while(true)
            {
                long cur_time = System.currentTimeMillis();
                if(cur_time-prev_time>=BleCommonVariable.scanTimeoutMillis)
                {
                    {
                        try {
                            BleCommonVariable.bluetoothAdapter.stopLeScan(BleCommonVariable.obuLink.scanCallback);
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    BleCommonVariable.connecting=false;
                    str = "Error::扫描设备超时";
                    LogUtil2.logError(str);

                    ret = -3;
                    break;
                }
                else if(BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED)
                {
                    str = "连接到万集设备";
                    LogUtil2.logInfo(str);

                    int err = BleCommonVariable.obuLink.enableTxNotification();
                    str = "ret: " + err;
                    LogUtil2.logError(str);
                    if(err == 0)
                    {
                        BleCommonVariable.conflag = true;

                        try {
                            // The 1000 ms pause before the first command gives the freshly enabled
                            // link time before GetObuInfo sends.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Any nonzero GetObuInfo code is replaced by -4, but conflag stays true
                        // because notifications did enable.
                        ret = GetObuInfo(obuinfo);
                        if(0 != ret)
                        {
                            str = "/********************RUNNing DO :: ContDev(Map<String, String> obuinfo) GetObuInfo  fail end  ************************/";

                            LogUtil2.logInfo(str);
                            ret = -4;
                            break;
                        }
                        str = "/********************RUNNing DO :: ContDev(Map<String, String> obuinfo) conenalbe  and  GetObuInfo success ************************/";

                        LogUtil2.logInfo(str);
                        break;
                    } else {
                        BleCommonVariable.conflag = false;
                        ret = -5;
                        str = "/********************RUNNing DO :: ContDev(Map<String, String> obuinfo) enable  fail end ************************/";
                        LogUtil2.logError(str);
                        break;
                    }

                }

            }
        }
        else
        {
            str = "设备已连接，未使能服务";
            LogUtil2.logError(str);
            // This already-discovered path returns 0 without calling GetObuInfo, so obuinfo stays
            // unfilled.
            if((BleCommonVariable.obuLink.enableTxNotification() == 0))
            {
                BleCommonVariable.conflag = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                str = "/********************设备已连接，未使能服务，只使能服务，并使能成功************************/";

                LogUtil2.logInfo(str);

                ret = 0;
            }
            else
            {
                BleCommonVariable.conflag = false;
                ret = -2;
                str = "/********************设备已连接，未使能服务，只使能服务，并使能失败************************/";
                LogUtil2.logError(str);
            }

        }

        return ret;
    }

    /**
     * 获取OBU设备信息
     * @param obuinfo OBU设备信息返回值
     *   ver  产品版本号，格式"Vx.x.x"
     *   batlev  "电量低"或"电量正常"
     *   obuid   OBU编号
     *   obusn   SN
     *   newactstate 新短链路状态，应答无此字段时为空
     * @return
     * 0:成功
     * -1:OBU设备无连接
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     * -6:回应命令非法
     */
    public int GetObuInfo(Map<String, String> obuinfo)
    {
        // The request is four bytes: 0x81, a two-byte little-endian length of 1, then the command
        // byte -52. The reply's first payload byte must echo that command byte.
        String str = "";
        str = "/*****************start GetObuInfo(Map<String, String> obuinfo)*****************************/";
        LogUtil2.logInfo(str);
        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;

        // Clearing the flag before sending keeps an earlier frame from counting as this reply.
        ObuSession.frameReceived = false;
        byte[] ver = new byte[2];
        byte[] batlev = new byte[1];
        byte[] obuid = new byte[8];
        byte[] sn = new byte[4];
        byte[] activestate = new byte[1];

        if(false == LogUtil2.isBleReady())
            return -1;

        // Header layout for 0x81 requests: byte 1 holds the low byte and byte 2 the high byte of
        // the count of bytes from index 3 onward.
        strTempsend[0] = (byte)0x81;
        strTempsend[1] = 0x01;
        strTempsend[2] = 0;
        strTempsend[3] = -52;
        offset = 4;

        send_size = offset;

        // The timer starts before the send, so the send time counts against scanTimeoutMillis.
        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);;

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        // Busy-waits with no sleep; frameReceived is never set inside this method, so only the
        // receive path ends the loop early.
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);;

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        // Reset right away so a later command does not treat this frame as its own reply.
        ObuSession.frameReceived = false;
        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);;

                ret = -5;
                return ret;
            }
            // A 16-byte payload lacks the activation byte and a 17-byte one carries it at index
            // 16; any other length, or a first byte other than -52, gives -6.
            if((ObuSession.frame.length==17)||(ObuSession.frame.length==16))
            {
                if((ObuSession.frame.payload[0]==-52))
                {
                    for(int i=0;i<2;i++)
                        ver[i] = ObuSession.frame.payload[1+i];
                    for(int i=0;i<1;i++)
                        batlev[i] = ObuSession.frame.payload[3+i];
                    for(int i=0;i<8;i++)
                        obuid[i] = ObuSession.frame.payload[4+i];
                    for(int i=0;i<4;i++)
                        sn[i] = ObuSession.frame.payload[12+i];

                    if(ObuSession.frame.length==17)
                    {
                        for(int i=0;i<1;i++)
                            activestate[i] = ObuSession.frame.payload[16+i];
                    }

                    // Version text takes the low nibble of ver[0], then the high and low nibbles
                    // of ver[1]; for example 0x01 and 0x23 give "V1.2.3".
                    obuinfo.put("ver", "V"+(ver[0]&0x000F)+"."+((ver[1]&0xFF)>>4)+"."+(ver[1]&0x000F));
                    // Only a battery byte of exactly 0 reports low; every other value reports
                    // normal.
                    if(batlev[0]==0)
                        obuinfo.put("batlev", "电量低");
                    else
                        obuinfo.put("batlev", "电量正常");
                    obuinfo.put("obuid", HexUtil.bytesToHex(obuid));
                    obuinfo.put("obusn", HexUtil.bytesToHex(sn));

                    if(ObuSession.frame.length==17)
                        obuinfo.put("newactstate", activestate[0]+"");
                    else
                        obuinfo.put("newactstate", "");

                }
                else
                {
                    ret = -6;
                    return ret;
                }

            }
            else
            {
                ret = -6;
                return ret;
            }

        }

        str = "/*****************end GetObuInfo(Map<String, String> obuinfo)*****************************/";
        LogUtil2.logInfo(str);
        return ret;
    }

    /**
     * APDU命令交互
     * @param otype  APDU命令类型，0或1
     * @param sdapdu APDU命令，十六进制字符串，如07A4040008A00000045453010100
     * @param receive 存入执行APDU返回结果
     *          rvapdu	返回的APDU
     *          sw	返回的SW
     * @return
     * 0:成功
     * -1:OBU设备无连接
     * -2:命令类型错误
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     */
    public int SendApdu(int otype, String sdapdu, Map<String, String> receive)
    {
        String str = "";

        str = "/*****************start SendApdu(int type, String sdapdu, Map<String, String> receive)*****************************/";
        LogUtil2.logInfo(str);

        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;
        ObuSession.frameReceived = false;
        byte[] strTempapdu = HexUtil.hexToBytes(sdapdu);
        byte[] rxapdu;
        byte[] rxsw = new byte[2];

        if(!LogUtil2.isBleReady())
            return -1;

        // APDU frames use a different header than the 0x81 ones: byte 1 carries the type and bytes
        // 2 and 3 carry the APDU length, low byte first.
        strTempsend[0] = (byte)0x82;
        // Type 0 selects 0x10 and type 1 selects 0x20; any other value returns -2 before anything
        // is sent.
        if(otype==0)
            strTempsend[1] = 0x10;
        else if(otype==1)
            strTempsend[1] = 0x20;
        else {
            ret = -2;
            return ret;
        }
        // Example: a 14-byte APDU gives 14 and 0 here, and the frame is sent as 18 bytes.
        strTempsend[2] = (byte)(strTempapdu.length%256);
        strTempsend[3] = (byte)(strTempapdu.length/256);

        for(int i=0;i<strTempapdu.length;i++)
            strTempsend[4+i] = strTempapdu[i];

        offset = (4+strTempapdu.length);

        send_size = offset;

        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);;

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);;

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        ObuSession.frameReceived = false;

        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);;

                ret = -5;
                return ret;
            }
            // The last two payload bytes are the status word and everything before them is the
            // response data; a 10-byte payload gives 8 data bytes and the status word from indexes
            // 8 and 9.
            int len2 = ObuSession.frame.length-2;
            // A payload shorter than two bytes, a null payload or a length past the array end
            // returns -5 before any copy is made.
            if(len2 < 0 || ObuSession.frame.payload == null
                    || ObuSession.frame.length > ObuSession.frame.payload.length)
            {
                str = "Error::analysis fail: invalid response length "+ObuSession.frame.length;
                LogUtil2.logError(str);

                ret = -5;
                return ret;
            }
            rxapdu = new byte[len2];
            System.arraycopy(ObuSession.frame.payload, 0, rxapdu, 0, len2);
            System.arraycopy(ObuSession.frame.payload, len2, rxsw, 0, 2);

            String rvapdu = HexUtil.bytesToHex(rxapdu);
            String sw = HexUtil.bytesToHex(rxsw);

            // A bare 2-byte reply stores an empty rvapdu string next to its sw.
            receive.put("rvapdu", rvapdu);

            receive.put("sw", sw);
        }

        str = "/*****************end SendApdu(int type, String sdapdu, Map<String, String> receive)*****************************/";
        LogUtil2.logInfo(str);
        return ret;
    }

    /**
     * 上传新管道
     * @param I_state  新短链路管道状态
     * @return
     * 0:成功
     * -1:OBU设备无连接
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     * -6:回应命令非法
     */
    public int UpNewPipe(int I_state)
    {
        String str = "";

        str = "/*****************start UpNewPipe(int I_state)*****************************/";
        LogUtil2.logInfo(str);

        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;
        ObuSession.frameReceived = false;

        if(false == LogUtil2.isBleReady())
            return -1;


        // Two bytes follow the header: the command byte -57 and the state, cast so that only its
        // low 8 bits are sent.
        strTempsend[0] = (byte)0x81;
        strTempsend[1] = 0x02;
        strTempsend[2] = 0;
        strTempsend[3] = -57;
        strTempsend[4] = (byte)I_state;

        offset = 5;

        send_size = offset;

        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        ObuSession.frameReceived = false;

        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);

                ret = -5;
                return ret;
            }
            // Only the echoed command byte is checked; no other reply content is read.
            if((ObuSession.frame.payload[0]==-57))
            {

            }
            else
            {
                ret = -6;
                return ret;
            }

        }

        str = "/*****************end UpNewPipe(int I_state)*****************************/";
        LogUtil2.logInfo(str);
        return ret;
    }

    /**
     * 获取OBU激活状态
     * @return
     * 0或1:OBU激活状态
     * -1:OBU设备无连接
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     * -6:回应命令非法
     */

    public int GetActState()
    {
        String str = "";

        str = "/*****************start GetActState()*****************************/";
        LogUtil2.logInfo(str);

        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;
        ObuSession.frameReceived = false;

        if(false == LogUtil2.isBleReady())
            return -1;

        // Four-byte request whose command byte -58 must come back as the first payload byte.
        strTempsend[0] = (byte)0x81;
        strTempsend[1] = 0x01;
        strTempsend[2] = 0;
        strTempsend[3] = -58;

        offset = 4;

        send_size = offset;

        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        ObuSession.frameReceived = false;

        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);

                ret = -5;
                return ret;
            }
            // The state byte must be 0 or 1; any other value, even with the right echo, gives -6,
            // so a successful return is always 0 or 1 and never clashes with the negative codes.
            if(((ObuSession.frame.payload[0]==-58)&&((ObuSession.frame.payload[1]==0)||(ObuSession.frame.payload[1]==1))))
            {
                int len = ObuSession.frame.payload[1]&0xFF;
                str = "/*****************end UpNewPipe(int I_state)*****************************/";
                LogUtil2.logInfo(str);
                return len;
            }
            else
            {
                ret = -6;
                return ret;
            }

        }
    }

    /**
     * 设备灯设置
     * @param type 类型，0或1
     * @param lightnum 灯编号，不小于0

     * @return
     * 0:成功
     * -1:OBU设备无连接或参数错误
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     * -6:回应命令非法
     */
    public int LightAct(int type, int lightnum)
    {
        String str = "";

        str = "/*****************start LightAct(int I_type, int I_lightnum)*****************************/";
        LogUtil2.logInfo(str);

        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;
        ObuSession.frameReceived = false;

        if(false == LogUtil2.isBleReady())
            return -1;
        // A bad type or a negative light number returns the same -1 as a missing link.
        if(((type!=0)&&(type!=1))||(lightnum<0))
            return -1;

        // This frame uses 0x87 as its first byte but the same length layout as the 0x81 frames:
        // two bytes follow the header.
        strTempsend[0] = (byte)0x87;
        strTempsend[1] = 0x02;
        strTempsend[2] = 0;
        // Type 0 gives command byte 0xC1 and type 1 gives 0xC2, which as signed bytes are the -63
        // and -62 the reply check accepts. The light number is cast, so only its low 8 bits are
        // sent.
        strTempsend[3] = (byte)(type+0xC1);
        strTempsend[4] = (byte)(lightnum);

        offset = 5;

        send_size = offset;

        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        ObuSession.frameReceived = false;

        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);

                ret = -5;
                return ret;
            }
            // Either lamp command byte is accepted, whichever type was sent.
            if((ObuSession.frame.payload[0]!=-63)&&(ObuSession.frame.payload[0]!=-62))
            {
                ret = -6;
                return ret;
            }

        }

        str = "/*****************end LightAct(int I_type, int I_lightnum)*****************************/";
        LogUtil2.logInfo(str);

        // Returns 0 directly, because ret already holds 0 once parsing succeeded.
        return 0;
    }

    /**
     * OBU初始化认证
     * @param pin  PIN，十六进制字符串
     * @param len PIN长度（字符数）
     * @param cardsn 卡片SN，十六进制字符串，取前4字节
     * @return
     * 0:成功
     * -1:OBU设备无连接
     * -2:PIN长度错误
     * -3:发送数据失败
     * -4:等待回应超时
     * -5:解析错误
     * -6:回应命令非法
     */

    public int IntAuthObu(String pin, int len, String cardsn)
    {
        String str = "";

        str = "/*****************start IntAuthObu(String src, int len, String mac)*****************************/";
        LogUtil2.logInfo(str);

        int ret = 0;
        int send_size = 0;
        byte[] strTempsend = new byte[256];
        int offset = 0;
        byte[] pinbytes;
        byte[] snbytes;
        ObuSession.frameReceived = false;

        // len counts hex characters, so the PIN is len/2 bytes; the length field covers the
        // command byte, the inner length byte, the PIN and 4 SN bytes. Example: len 16 gives an
        // 8-byte PIN, a length field of 14, an inner byte of 12 and a 17-byte frame.
        int pinlen = len/2;
        int strlen = pinlen+2+4;
        pinbytes = HexUtil.hexToBytes(pin);
        snbytes = HexUtil.hexToBytes(cardsn);
        if(false == LogUtil2.isBleReady())
            return -1;
        // The decoded PIN must match len/2 exactly, or -2 is returned before sending.
        if(pinbytes.length!=pinlen)
            return -2;

        strTempsend[0] = (byte)0x84;
        strTempsend[1] = (byte)(strlen&0xFF);
        strTempsend[2] = (byte)(strlen>>8);
        strTempsend[3] = (byte)0xC5;
        strTempsend[4] = (byte)(4+pinlen);

        for(int i=0;i<pinlen;i++)
            strTempsend[5+i] = pinbytes[i];

        offset = 5+pinlen;

        // Only the first 4 decoded SN bytes are sent, so cardsn must decode to at least 4 bytes or
        // this copy throws.
        for(int i=0;i<4;i++)
            strTempsend[(offset+i)] = snbytes[i];
        offset = offset+4;

        send_size = offset;

        long starttime = System.currentTimeMillis();
        ret = BleDataProcessor.sendLargePacket(strTempsend, send_size);
        if(ret != 0)
        {
            str = "Error::Do send data fail: "+ret;
            LogUtil2.logError(str);

            ret = -3;
            return ret;
        }
        /***********************检查回应信息*********************************/
        long last_time;
        do
        {
            last_time = System.currentTimeMillis();
            long diff = last_time-starttime;
            if(diff>=BleCommonVariable.scanTimeoutMillis)
            {
                str = "Error::response timeout fail!";
                LogUtil2.logError(str);

                ret = -4;
                return ret;
            }
        }while(!ObuSession.frameReceived);
        ObuSession.frameReceived = false;

        {
            ret = BleDataProcessor.parseResponse();
            if(ret != 0)
            {
                str = "Error::analysis fail: "+ret;
                LogUtil2.logError(str);

                ret = -5;
                return ret;
            }
            // The reply must echo 0xC5, which is -59 as a signed byte; nothing else in it is read.
            if((ObuSession.frame.payload[0]==-59))
            {

            }
            else
            {
                ret = -6;
                return ret;
            }

        }
        str = "/*****************end IntAuthObu(String src, int len, String mac)*****************************/";
        LogUtil2.logInfo(str);

        return 0;
    }

    /**
     * Sets the static field shared by all callers and turns on the session-wide listenerEnabled
     * flag.
     */
    public void startObuActionListener(OnObuActionListener obuActionListener) {
        // 只保留本类的监听，清除WJBleAPI上的监听
        WJBleAPI.obuActionListener = null;
        wjOBU.obuActionListener = obuActionListener;
        ObuSession.listenerEnabled = true;
    }

    /**
     * Only clears the flag; the stored listener object stays set.
     */
    public void stopObuActionListener() {
        ObuSession.listenerEnabled = false;
    }

}
