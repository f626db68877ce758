/*
 * Defines the contract that each card or OBU backend implements. The setTag overloads and the
 * vendor-specific set...Tag methods hand a backend its connection object. seekCard and its timed
 * overload look for a card. The read, pipe-state, OBU activation, load, postpone, unlock and
 * validity operations return their results as strings, and several of them also report through an
 * XLResponseHandlerInterface. Only queryCardInfo1 and parseBalance have bodies here; every other
 * method is left to subclasses.
 */
package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.nfc.Tag;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.artc.development.mylibrary.main.ArtcBleManager;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.cgutech.blesdk.ObuBleHandler;
import com.ctfo.bdqf.etc.obulib.ShanDongImpl;
import com.genvict.ble.sdk.manager.impl.GvObuInterface;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.watchdata.obusdkshandong.interf.ObuSdk;
import com.soldavan.cardsdk.bean.CardBean;

import etc.obu.service.OBUManager;

import jl.obu.com.obu.area.qirui.JLQiruiSDK;

import showlinx.etc.obu.showlinxobu.ShowLinxOBU;

import aldaria.etc.obu.service.WJBleAPI;

public abstract class BaseCard {

    /**
     * 文件选择指令 MF
     */
    protected final static byte[] DFI_MF = {0x3F, (byte) 0x00};

    /**
     * 文件选择指令 （电子钱包）
     */
    protected final static byte[] DFI_EP = {0x10, 0x01};

    /**
     * PSE应用目录文件选择指令 （电子钱包）
     */
    protected final static byte[] DFN_PSE = {0x44, 0x46, 0x30, 0x31};

    /**
     * PSE明文文件选择指令（电子钱包）
     */
    protected final static byte[] DFI_PSE = {0x10, 0x01};

    protected String name;
    protected String id;

    public abstract int seekCard();

    public abstract int stopSeekCard();

    public abstract int setTag(BluetoothDevice device);

    public abstract int setTag(ObuInterface obuInterface, boolean isGuiZhou);

    public abstract void setTag(String path);

    public abstract void setTag(Reader reader);

    public abstract void setTag(AidlRFCard rfCard);

    public abstract void setTag(Tag tag);

    public abstract Iso7816.Tag getTag();

    /**
     * The default returns null, so callers must handle null from any backend that does not
     * override it.
     */
    public String queryCardInfo1() {
        return null;
    }

    public abstract String readTansaction();

    public abstract String read();

    public abstract String updatePipeState();

    public abstract String queryPipeState();

    public abstract String obuApply(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String obuApplyPreActive(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String obuVehicleInfo(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String obuSecondActive(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String obuSecondActiveFast(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String checkETC(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String load(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract String aCardPostPone(XLResponseHandlerInterface respHandler);

    public abstract String cardUnLock(XLResponseHandlerInterface respHandler);

    public abstract String cardValidChange(String dataMgr, XLResponseHandlerInterface respHandler);

    public abstract void disConnect();

    public abstract boolean isConnected();

    /**
     * Reads the balance from the first four bytes of a successful response via Util.toInt. A
     * failed status or a response shorter than four bytes yields -1 instead, so callers treat -1
     * as meaning no balance.
     */
    protected int parseBalance(Iso7816.Response res) {

    if (res.isOkey() && res.size() >= 4) {

      byte[] data = res.getBytes();
      return Util.toInt(data, 0, 4);
    }

    return -1;
  }

    public abstract int getTagID();

    public abstract void setSeekCardTime(int seekCardTime);

    public abstract int seekCard(int seekCardTime, XLResponseHandlerInterface mRespHandler);

    public abstract void setLandiTag(String cardNo);

    public abstract void setJLQRTag(JLQiruiSDK jlQiruiSDK);

    public abstract void setArtcTag(ArtcBleManager artcBleManager);

    public abstract void setWQTag(ObuSdk obuSdk);

    /**
     * Takes both WJBleAPI and WJBleAPIQL. The latter is the wrapper around CardService whose
     * getInstance keeps one shared object.
     */
    public abstract void setWJTag(WJBleAPI wjBleAPI, WJBleAPIQL wjBleAPIQL);

    public abstract void setWJQZTag(WJBleAPIQL wjBleAPIQL);

    public abstract void setJLTag(OBUManager obuManager);

    public abstract void setCGTag(ObuBleHandler obuSdk);

    public abstract void setGVQZTag(GvObuInterface gvobuInterface);

    public abstract void setShowLinTag(ShowLinxOBU showLinxOBU);

    public abstract void setQFTag(ShanDongImpl obu);

    /**
     * Declared to throw MyException, so a caller handling a failed load must catch or pass on that
     * exception as well as check the int result.
     */
    public abstract int handleLoadFailed(CardBean cardBean, String mediaNo, int balanceLoadBegin, int result, String desc, String signMac, String pin, XLResponseHandlerInterface mRespHandler) throws MyException;

}
