/*
 * Keeps one process-wide BaseCard, created as a LuTongKa the first time any binding method runs,
 * and routes every card and OBU operation through static methods to it. The binding methods (NFC
 * tag, POS RF card, the Bluetooth variants, USB reader, token string) hand their transport object
 * to that same instance rather than replacing it. The operation methods need one binding call
 * first; until then they log and return an empty string, false, -1 or null instead of calling
 * through. Static NFC tech lists and an intent filter are also prepared for foreground dispatch.
 */
package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.artc.development.mylibrary.main.ArtcBleManager;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.cgutech.blesdk.ObuBleHandler;
import com.ctfo.bdqf.etc.obulib.ShanDongImpl;
import com.genvict.ble.sdk.manager.impl.GvObuInterface;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.watchdata.obusdkshandong.interf.ObuSdk;
import com.soldavan.cardsdk.biz.Response;

import etc.obu.data.DeviceInformation;
import etc.obu.service.OBUManager;

import jl.obu.com.obu.area.qirui.JLQiruiSDK;

import showlinx.etc.obu.showlinxobu.ShowLinxOBU;

import aldaria.etc.obu.service.WJBleAPI;

public class CardManager {
    /**
     * Shared by all static methods; it is null until the first binding call and is never set back
     * to null in this class.
     */
    private static BaseCard ltkCard;
    private java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CardManager.class.getSimpleName());

    /**
     * Shaped as the tech-list argument of NfcAdapter.enableForegroundDispatch: entries inside a
     * row must all match and rows are alternatives, so nine one-entry rows match a tag that has
     * any one of these technologies.
     */
    public static String[][] TECHLISTS;
    public static IntentFilter[] FILTERS;

    static {
        // The IntentFilter(action, type) constructor declares the checked
        // MalformedMimeTypeException, so the block must catch it; if it were thrown, TECHLISTS
        // would already be assigned while FILTERS stayed null.
        try {
            TECHLISTS = new String[][]{
                    new String[]{ IsoDep.class.getName() },
                    new String[]{ NfcV.class.getName() },
                    new String[]{ NfcF.class.getName() },
                    new String[]{ MifareClassic.class.getName() },
                    new String[]{ MifareUltralight.class.getName() },
                    new String[]{ NfcA.class.getName() },
                    new String[]{ NfcB.class.getName() },
                    new String[]{ Ndef.class.getName() },
                    new String[]{ NdefFormatable.class.getName() }
            };
            FILTERS = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
            };
        } catch (Exception e) {
        }
    }

    /**
     * Returns the shared instance, or null if no binding method has run yet.
     */
    public static BaseCard getCardInstance() {
        return ltkCard;
    }

    /**
     * Unlike the other operations this has no null guard, so it must only be called after a
     * binding method.
     */
    public static String query1() throws MyException{
        return ltkCard.queryCardInfo1();
    }

    /*******************************一卡通相关接口*********************************/
    public static void setNFCTagOnNewIntent(Parcelable parcelable) {
        // The Parcelable is expected to be the Tag extra from an NFC intent; any other type fails
        // here with ClassCastException.
        Tag tag = (Tag)parcelable;
        // Same lazy pattern as every binding method below: create the shared instance if absent,
        // then pass the device to it, so both branches end in the same setter call.
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(tag);
        } else {
            ltkCard.setTag(tag);
        }
        Log.i("CardManager","setNFCTagOnNewIntent inVoke~~~");
    }

    /*******************************一卡通相关接口*********************************/
    public static void setCentermRFCardDev(AidlRFCard baseDev) {
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(baseDev);
        } else {
            ltkCard.setTag(baseDev);
        }
        Log.i("CardManager","setCentermRFCardDev inVoke~~~");
    }

    /*******************************切换蓝牙服务*********************************/
    public static DeviceEtc setBluetoothDev(BluetoothDevice mTag) {
        // This DeviceEtc is built fresh and none of its fields are set here, unlike the
        // ObuInterface overload, which fills the serial number and the verify flag.
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(mTag);
        } else {
            ltkCard.setTag(mTag);
        }
        return deviceEtc;
    }

    public static DeviceEtc setBluetoothDev(ArtcBleManager manager) {
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setArtcTag(manager);
        } else {
            ltkCard.setArtcTag(manager);
        }
        return deviceEtc;
    }


    public static DeviceEtc setBluetoothDev(String mTag) {
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(mTag);
        } else {
            ltkCard.setTag(mTag);
        }
        return deviceEtc;
    }

    public static DeviceEtc setShowLinTag(ShowLinxOBU mLnx){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setShowLinTag(mLnx);
        } else {
            ltkCard.setShowLinTag(mLnx);
        }
        return deviceEtc;
    }

    public static DeviceEtc setAldaRiaTag(WJBleAPI wj , WJBleAPIQL wjql){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setWJTag(wj , wjql);
        } else {
            ltkCard.setWJTag(wj , wjql);
        }
        return deviceEtc;
    }

    public static DeviceEtc setWoQiTag(ObuSdk obuSdk){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setWQTag(obuSdk);
        } else {
            ltkCard.setWQTag(obuSdk);
        }
        return deviceEtc;
    }

    public static DeviceEtc setQianFangTag(ShanDongImpl qfSdk){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setQFTag(qfSdk);
        } else {
            ltkCard.setQFTag(qfSdk);
        }
        return deviceEtc;
    }

    public static DeviceEtc setJuLiTag(OBUManager jlOBUManage){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setJLTag(jlOBUManage);
        } else {
            ltkCard.setJLTag(jlOBUManage);
        }
        return deviceEtc;
    }

    public static DeviceEtc setJuLiQRTag(JLQiruiSDK jlOBUManage){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setJLQRTag(jlOBUManage);
        } else {
            ltkCard.setJLQRTag(jlOBUManage);
        }
        return deviceEtc;
    }

    public static DeviceEtc setGVQZTag(GvObuInterface obuSdk){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setGVQZTag(obuSdk);
        } else {
            ltkCard.setGVQZTag(obuSdk);
        }
        return deviceEtc;
    }

    public static DeviceEtc setWJQZTag(WJBleAPIQL wjOBUManage){
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setWJQZTag(wjOBUManage);
        } else {
            ltkCard.setWJQZTag(wjOBUManage);
        }
        return deviceEtc;
    }

    /*******************************传入蓝牙业务服务*********************************/
    public static DeviceEtc setBluetoothDev(ObuBleHandler mTag) {
        DeviceEtc deviceEtc = new DeviceEtc();
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setCGTag(mTag);
        } else {
            ltkCard.setCGTag(mTag);
        }
        return deviceEtc;
    }

    public static DeviceEtc setBluetoothDev(ObuInterface mTag) {
        DeviceEtc deviceEtc = new DeviceEtc();
        // Device info is read before binding because the firmware version decides isNeedVerify,
        // which the setTag call below receives.
        DeviceInformation deviceInfo = mTag.getDeviceInformation();
        // A battery field equal to the low-battery marker shows a long toast asking the user to
        // charge, using the application context held by CardSDK.
        if (deviceInfo != null && "低电".equals(deviceInfo.Battery)){
            Toast.makeText(CardSDK.getInstance().getAppContext(), "设备电量低,请及时充电", Toast.LENGTH_LONG).show();
        }
        if(deviceInfo != null) {
            deviceEtc.mDevId = deviceInfo.Sn;
            String version = deviceInfo.VerId;
            try {
                // devices with a version below 200 need no verification
                int i = Integer.valueOf(version);
                // Worked cases: "150" parses to 150 so verification is off; "200" or "210" turns
                // it on; a null or non-numeric version throws NumberFormatException and lands in
                // the catch.
                if(i < 200) {
                    deviceEtc.isNeedVerify = false;
                    Log.e("CardManager", "金溢老设备");
                }else {
                    deviceEtc.isNeedVerify = true;
                    Log.e("CardManager", "金溢新设备");
                }
            } catch (NumberFormatException e) {
                // An unparseable version defaults to requiring verification.
                deviceEtc.isNeedVerify = true;
                Log.e("CardManager", "金溢新设备2");
                e.printStackTrace();
            }
        }
        // When deviceInfo is null, isNeedVerify keeps whatever DeviceEtc initialises it to, and
        // that value is what setTag receives.
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(mTag, deviceEtc.isNeedVerify);
        } else {
            ltkCard.setTag(mTag, deviceEtc.isNeedVerify);
        }
        Log.i("CardManager","setBluetoothDev ObuInterface inVoke~~~");
        return deviceEtc;
    }

    /*******************************读写器相关接口*********************************/
    public static void initUsbDev(UsbDevice mDevice, Reader mTag) {
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setTag(mTag);
        } else {
            ltkCard.setTag(mTag);
        }
        Log.i("CardManager","initUsbDev Reader inVoke~~~");
    }

    /**
     * The token string goes to setLandiTag, a separate path from the String overload of
     * setBluetoothDev, which calls setTag.
     */
    public static void initLandiRFDevice(String rfDevToken){
        if (null == ltkCard) {
            ltkCard = new LuTongKa();
            ltkCard.setLandiTag(rfDevToken);
        } else {
            ltkCard.setLandiTag(rfDevToken);
        }
        Log.i("CardManager","initLandiRFDevice inVoke~~~");
    }

    /**
     * Guard shared by the operation methods: with no binding yet they log and return a neutral
     * value (here an empty string) instead of throwing, so callers must treat "" as not
     * initialised rather than as card data.
     */
    public static String offLineRead() throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.read();
    }

    public static String queryPipeState() throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.queryPipeState();
    }

    public static String cardUnLock(XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.cardUnLock(handler);
    }

    public static String updatePipeState() throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.updatePipeState();
    }

    public static String offLineReadTransaction() throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        // Forwards to readTansaction, the name as it exists on BaseCard.
        return ltkCard.readTansaction();
    }

    public static boolean isConnected() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return false;
        }
        return ltkCard.isConnected();
    }

    public static String load(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.load(paramJson,handler);
    }

    public static String obuApply(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.obuApply(paramJson,handler);
    }

    public static String obuApplyPreActive(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.obuApplyPreActive(paramJson,handler);
    }

    public static String obuSecondActive(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.obuSecondActive(paramJson,handler);
    }

    public static String obuSecondActiveFast(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.obuSecondActiveFast(paramJson,handler);
    }

    public static String checkETC(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.checkETC(paramJson,handler);
    }

    public static String checkVehicleInfo(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        // The public name differs from the delegate: this forwards to obuVehicleInfo.
        return ltkCard.obuVehicleInfo(paramJson,handler);
    }

    public static String cardPostPone(XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        // Forwards to aCardPostPone.
        return ltkCard.aCardPostPone(handler);
    }

    public static String cardValidChange(String paramJson, XLResponseHandlerInterface handler) throws MyException {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return "";
        }
        return ltkCard.cardValidChange(paramJson,handler);
    }



    public static void setSeekCardTime(int mTime) {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return;
        }
        ltkCard.setSeekCardTime(mTime);
    }

    /**
     * Returns -1 when unbound; otherwise it returns the shared instance's own result code
     * unchanged.
     */
    public static int seekCard() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return -1;
        }
        return ltkCard.seekCard();
    }

    /**
     * On the unbound path the failure goes out both ways: the handler receives a Response with
     * result -1 and the same description through sendFailureMessage, and -1 is returned, so
     * handler must not be null here.
     */
    public static int seekCard(int mTime, CardSDKAsyncResponseHandler handler) {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            Response response = new Response();
            response.setResult(-1);
            response.setDesc("please init tag first");
            handler.sendFailureMessage(response.toString());
            return -1;
        }
        return ltkCard.seekCard(mTime , handler);
    }

    public static int stopSeekCard() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return -1;
        }
        return ltkCard.stopSeekCard();
    }

    public static int getTagID() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return -1;
        }
        return ltkCard.getTagID();
    }

    /**
     * Returns null when unbound, so callers must null-check before using the Iso7816.Tag.
     */
    public static Iso7816.Tag getTag() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return null;
        }
        return ltkCard.getTag();
    }

    /**
     * ltkCard stays set after disconnecting, so a later binding call reuses the same instance.
     */
    public static void disConnect() {
        if(null == ltkCard){
            Log.e("CardManager","please init tag first");
            return;
        }
        ltkCard.disConnect();
    }
}
