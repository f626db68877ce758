package com.soldavan.cardsdk;

import static com.soldavan.cardsdk.CardReadTest.assertCard;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.artc.development.mylibrary.main.ArtcBleManager;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.cgutech.blesdk.ObuBleHandler;
import com.ctfo.bdqf.etc.obulib.ShanDongImpl;
import com.genvict.ble.sdk.manager.impl.GvObuInterface;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.watchdata.obusdkshandong.interf.ObuSdk;
import com.zfmpos.command.ZFmPosCmd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import etc.obu.service.OBUManager;
import jl.obu.com.obu.area.qirui.JLQiruiSDK;
import showlinx.etc.obu.showlinxobu.ShowLinxOBU;
import standin.ObuDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    private final CardSDK sdk = CardSDK.getInstance();

    @Before
    public void setUp() {
        sdk.initContext(RuntimeEnvironment.getApplication());
    }

    /** As the device auth with the issuer leaves it: key and random handed to the bound tag. */
    private String readAfterAuth() {
        Iso7816.Tag tag = CardManager.getTag();
        tag.setDevType(true);
        tag.setDevVerKey("0011223344556677");
        tag.setRandom("12345678");
        return sdk.offlineReadCard();
    }

    @Test
    public void readsOverObuVendorLinks() throws Exception {
        ArtcBleManager.shareManager().device = new ObuDevice();
        CardManager.setBluetoothDev(ArtcBleManager.shareManager());
        assertCard(readAfterAuth());
        ObuBleHandler.getInstance().device = new ObuDevice();
        CardManager.setBluetoothDev(ObuBleHandler.getInstance());
        assertCard(readAfterAuth());
        CardManager.setGVQZTag(new GvObuInterface(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setJuLiTag(new OBUManager(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setJuLiQRTag(new JLQiruiSDK(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setQianFangTag(new ShanDongImpl(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setShowLinTag(new ShowLinxOBU(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setWoQiTag(new ObuSdk(new ObuDevice()));
        assertCard(readAfterAuth());
    }

    @Test
    public void readsOverGenvictOldAndNew() throws Exception {
        for (String version : new String[]{"150", "210"}) {
            ObuInterface obu = new ObuInterface(new ObuDevice());
            obu.verId = version;
            CardManager.setBluetoothDev(obu);
            assertCard(readAfterAuth());
        }
    }

    @Test
    public void readsOverReaders() throws Exception {
        sdk.setCentermRFCardDev(AidlRFCard.bind(new ObuDevice()));
        assertCard(readAfterAuth());
        RFCardReader.getInstance().device = new ObuDevice();
        RFCardReader.getInstance().device.card = null;
        sdk.initLandiRFDevice("built-in");
        assertEquals(-5034, new org.json.JSONObject(readAfterAuth()).getInt("result"));
        RFCardReader.getInstance().device = new ObuDevice();
        assertCard(readAfterAuth());
        Reader reader = new Reader(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        reader.open(usb);
        assertEquals(0, sdk.initUsbDev(usb, reader));
        assertCard(readAfterAuth());
        BluetoothDevice zf = ShadowBluetoothDevice.newInstance("5A:46:00:00:00:01");
        sdk.initBluetoothDev(zf);
        assertCard(readAfterAuth());
    }
}
