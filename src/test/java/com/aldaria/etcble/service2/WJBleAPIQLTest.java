/*
 * Tests WJBleAPIQL against WjObuStandIn. setUp resets the static scan state and installs the
 * device without connecting. That lets each test choose how to connect (by scan, address, name or
 * device object) or see what happens with no link. Results come back as ServiceStatus, with code 0
 * for success and the tested codes for failures. tearDown closes the link and removes the device.
 */
package com.aldaria.etcble.service2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.aldaria.etcble.state.BleCommonVariable2;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import standin.WjObuStandIn;

@RunWith(RobolectricTestRunner.class)
public class WJBleAPIQLTest {

    private WjObuStandIn obu;
    private WJBleAPIQL api;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process: its own adapter, no scan filter
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        obu = WjObuStandIn.install(app, "WJ-OBU-01", "11:22:33:44:55:66");
        api = WJBleAPIQL.getInstance(app);
    }

    @After
    public void tearDown() {
        api.closeDev();
        obu.remove();
    }

    private static void assertOk(ServiceStatus status) {
        assertEquals(status.toString(), 0, status.getServiceCode());
    }

    @Test
    public void connectsByScanAndCloses() {
        DeviceInfo info = new DeviceInfo();
        assertOk(api.contDev(info));
        // The address comes back as the installed one without colons.
        assertEquals("112233445566", info.getBleAddress());
        assertEquals("WJ-OBU-01", info.getBleName());
        // A second contDev on a live link reports "Is Connected". After closeDev, getActState_LW
        // fails with 14001.
        assertEquals("Is Connected", api.contDev(info).getServiceInfo());
        assertEquals("disconnect success", api.closeDev().getServiceInfo());
        assertEquals(14001, api.getActState_LW().getServiceCode());
    }

    @Test
    public void connectsByAddressOrNameAndByDevice() {
        // Connecting by address alone or by name alone both put the device name in the info. Both
        // empty gives 10001, obu.device gives "connectDevice success!" and a null device gives
        // 20001.
        assertEquals("WJ-OBU-01", api.contDev("112233445566", "").getServiceInfo());
        assertOk(api.closeDev());
        assertEquals("WJ-OBU-01", api.contDev("", "WJ-OBU-01").getServiceInfo());
        assertOk(api.closeDev());
        assertEquals(10001, api.contDev("", "").getServiceCode());
        assertEquals("connectDevice success!", api.contDev(obu.device).getServiceInfo());
        assertEquals(20001, api.contDev((android.bluetooth.BluetoothDevice) null).getServiceCode());
    }

    @Test
    public void readsDeviceInfoAndBothActStates() {
        DeviceInfo info = new DeviceInfo();
        assertOk(api.contDev(info));
        assertOk(api.getDeviceInfo(0, info));
        // getDeviceInfo(0, info) fills the OBU serial.
        assertEquals("3701234567890123", info.getObusn());
        assertEquals("cb01", api.getActState_LW().getServiceInfo());
        assertEquals("d201", api.getActState().getServiceInfo());
        // With the plunger released and byte 26 of file 0x01 under 3F00 zeroed, both states end in
        // 00 instead of 01. getActState_LW keeps the cb prefix and getActState keeps d2.
        obu.plungerPressed = false;
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        assertEquals("cb00", api.getActState_LW().getServiceInfo());
        assertEquals("d200", api.getActState().getServiceInfo());
        assertOk(api.initDevice());
    }

    @Test
    public void passesApdusToCardAndEsam() {
        assertOk(api.contDev(new DeviceInfo()));
        // Each item is a one-byte index, a one-byte length, then that many bytes, and replies are
        // framed the same way. Here item 01 carries 7 bytes and item 02 carries 5. The reply
        // starts 01029000, then item 02 brings a length and 8 random hex characters, so its 9000
        // starts at index 8 + 4 + 8 = 20.
        ServiceStatus card = api.sendApdu(0, "010700A4000002100102050084000004");
        assertOk(card);
        assertEquals("01029000", card.getServiceInfo().substring(0, 8));
        assertEquals("9000", card.getServiceInfo().substring(20));
        assertEquals("01029000", api.sendApdu(1, "010700A40000023F00").getServiceInfo());
        ServiceStatus esam = api.sendApdu(2, "01050084000004");
        // 16 characters means index, length and 8 random characters (2 + 2 + 8 = 12) before the
        // 9000.
        assertEquals(16, esam.getServiceInfo().length());
        assertEquals("9000", esam.getServiceInfo().substring(12));
        assertEquals("0102", api.transCommand("010700A40000023F00", "A3", "00").getServiceInfo().substring(0, 4));
        // fifteen items make a command of two big packets
        String items = "", replies = "";
        for (int i = 1; i <= 15; i++) {
            items += String.format("%02X0700A40000023F00", i);
            // Replies are expected with a lowercase index, so item 10 answers "0a029000". Each of
            // the 15 items is 9 bytes, 135 in all.
            replies += String.format("%02x029000", i);
        }
        assertEquals(replies, api.sendApdu(0, items).getServiceInfo());
    }

    @Test
    public void reportsFailures() {
        // With no link the code is -1. Connected, selecting 2001 gives -5, and with the card
        // removed a select gives -4. Once the device is gone, contDev fails with 10003.
        assertEquals(-1, api.sendApdu(0, "010700A40000023F00").getServiceCode());
        assertOk(api.contDev(new DeviceInfo()));
        assertEquals(-5, api.sendApdu(0, "010700A40000022001").getServiceCode());
        obu.card = null;
        assertEquals(-4, api.sendApdu(0, "010700A40000023F00").getServiceCode());
        assertOk(api.closeDev());
        obu.remove();
        assertEquals(10003, api.contDev(new DeviceInfo()).getServiceCode());
    }
}
