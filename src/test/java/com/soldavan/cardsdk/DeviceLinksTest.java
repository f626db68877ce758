/*
 * Binds CardManager's tag to one device link after another: vendor OBU SDKs, Genvict at two
 * versions, RF card readers, a USB reader and a Bluetooth device. Each link wraps an ObuDevice
 * holding a card, and assertCard checks that the same card reads back. authorisedTag sets the key
 * and random on the bound tag, so reads run without the issuer server. select() sends a raw SELECT
 * over the bound link, and the failure test checks its status words: EEEE with no card, 6A82
 * without the application and 9999 when the link throws.
 */
package com.soldavan.cardsdk;

import static com.soldavan.cardsdk.CardReadTest.assertCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import showlinx.etc.obu.showlinxobu.ShowLinxOBU;
import standin.EtcCard;
import standin.ObuDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    private final CardSDK sdk = CardSDK.getInstance();

    @Before
    public void setUp() {
        sdk.initContext(RuntimeEnvironment.getApplication());
    }

    /** The bound tag as the device auth with the issuer leaves it: key and random handed to it. */
    private static Iso7816.Tag authorisedTag() {
        // getTag returns the tag of the link bound last, so this must follow a CardManager set
        // call.
        Iso7816.Tag tag = CardManager.getTag();
        tag.setDevType(true);
        tag.setDevVerKey("0011223344556677");
        tag.setRandom("12345678");
        return tag;
    }

    private String readAfterAuth() {
        authorisedTag();
        return sdk.offlineReadCard();
    }

    @Test
    public void readsOverObuVendorLinks() throws Exception {
        // The singleton managers get their device by field before binding, whereas the other links
        // take it in their constructor.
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
        // the read task stopped closes the device: started again, it authenticates anew
        sdk.stopICReadTask();
        // Restarting the task needs a fresh auth after the stop closed the device, and the task
        // result must still show the plate.
        String task = OnlineObuJobsTest.run(h -> sdk.startICReadTask(0, 5000, h));
        assertTrue(task, task.contains("vlp=鲁A12345"));
        CardManager.setJuLiQRTag(new JLQiruiSDK(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setQianFangTag(new ShanDongImpl(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setShowLinTag(new ShowLinxOBU(new ObuDevice()));
        assertCard(readAfterAuth());
        CardManager.setWoQiTag(new ObuSdk(new ObuDevice()));
        assertCard(readAfterAuth());
    }

    /** The bound link's raw answer to a SELECT of the card application, once authenticated. */
    static String select() throws Exception {
        Iso7816.Tag tag = authorisedTag();
        // Type "0" is set after connecting and before the command is sent. The answer comes back
        // as hex text, so status words compare as strings.
        tag.connect();
        tag.setType("0");
        return EtcCard.hexOf(tag.transceive(EtcCard.hex("00A40000021001")));
    }

    @Test
    public void vendorLinkFailuresComeBackAsStatusWords() throws Exception {
        ObuDevice noCard = new ObuDevice();
        // The same cardless device behind four different links must give EEEE on each.
        noCard.card = null;
        CardManager.setJuLiTag(new OBUManager(noCard));
        assertEquals("EEEE", select());
        CardManager.setJuLiQRTag(new JLQiruiSDK(noCard));
        assertEquals("EEEE", select());
        CardManager.setQianFangTag(new ShanDongImpl(noCard));
        assertEquals("EEEE", select());
        CardManager.setWoQiTag(new ObuSdk(noCard));
        assertEquals("EEEE", select());

        ObuDevice foreign = new ObuDevice();
        foreign.card.binaries.remove("1001");
        CardManager.setGVQZTag(new GvObuInterface(foreign));
        assertEquals("6A82", select());
        // a link that breaks off mid-command still answers
        CardManager.setGVQZTag(new GvObuInterface(new ObuDevice() {
            @Override
            public byte[] apdu(int type, byte[] apdu) {
                throw new IllegalStateException("link lost");
            }
        }));
        // Run on its own thread with a 10 s limit, so a link that hangs fails the test instead of
        // blocking it.
        assertEquals("9999", Executors.newSingleThreadExecutor().submit(DeviceLinksTest::select).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void readsOverGenvictOldAndNew() throws Exception {
        // The same read is checked with verId "150" and then "210".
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
        // Landi's built-in reader with no card gives -5034. With a fresh device holding a card it
        // reads normally.
        RFCardReader.getInstance().device.card = null;
        sdk.initLandiRFDevice("built-in");
        assertEquals(-5034, new org.json.JSONObject(readAfterAuth()).getInt("result"));
        RFCardReader.getInstance().device = new ObuDevice();
        assertCard(readAfterAuth());
        // The reader is opened on a Robolectric-created UsbDevice, and initUsbDev returns 0 when
        // it accepts the pair.
        Reader reader = new Reader(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        reader.open(usb);
        assertEquals(0, sdk.initUsbDev(usb, reader));
        assertCard(readAfterAuth());
        BluetoothDevice zf = ShadowBluetoothDevice.newInstance("5A:46:00:00:00:01");
        // Binds a plain Bluetooth device at this address, which must read the same card.
        sdk.initBluetoothDev(zf);
        assertCard(readAfterAuth());
    }
}
