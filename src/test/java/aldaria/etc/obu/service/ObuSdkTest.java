/*
 * Robolectric tests that drive WJBleAPI and wjOBU against an OBU installed by WjObuStandIn before
 * each test and removed after it. WJBleAPI calls return a ServiceStatus, where code 0 means
 * success. wjOBU calls return 0 or fill a map. After the calls, the tests read the device's own
 * state (pipeState, lights, ESAM and card files) to confirm what each call did.
 */
package aldaria.etc.obu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import aldaria.etc.obu.bean.CardTransactionRecord;
import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import aldaria.etc.obu.constantUtils.BleCommonVariable;
import standin.EtcCard;
import standin.WjObuStandIn;

@RunWith(RobolectricTestRunner.class)
public class ObuSdkTest {

    private WjObuStandIn obu;
    private WJBleAPI api;
    private wjOBU obuApi;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process with its own adapter
        BleCommonVariable.bluetoothAdapter = null;
        obu = WjObuStandIn.install(app, "WJ-OBU-03", "33:44:55:66:77:88");
        api = WJBleAPI.getInstance(app);
        obuApi = wjOBU.getInstance(app);
    }

    @After
    public void tearDown() {
        // The connection is closed before the device is removed, so no open link outlives the
        // test.
        api.closeDev();
        obu.remove();
    }

    private static void assertOk(ServiceStatus status) {
        // The whole status text is the failure message, so a failing check shows both the code and
        // the info.
        assertEquals(status.toString(), 0, status.getServiceCode());
    }

    @Test
    public void connectsByDeviceNameOrScanAndCloses() {
        DeviceInfo info = new DeviceInfo();
        assertOk(api.contDev(obu.device, info));
        // The address is the installed MAC without its colons: 33:44:55:66:77:88 becomes
        // 334455667788.
        assertEquals("334455667788", info.getBleAddress());
        // A second connect while already connected reports "Is Connected" and does not reconnect.
        assertEquals("Is Connected", api.contDev(info).getServiceInfo());
        assertEquals("disconnect success", api.closeDev().getServiceInfo());
        assertEquals("connect seccess", api.contDev("WJ-OBU-03", info).getServiceInfo());
        assertOk(api.closeDev());
        // With no device or name given, the connection is made by scanning.
        assertOk(api.contDev(info));
        assertOk(api.closeDev());
        Map<String, String> map = new HashMap<>();
        // The wjOBU connect by name reports the same MAC through the map.
        assertEquals(0, obuApi.ContDev("WJ-OBU-03", map));
        assertEquals("334455667788", map.get("mac"));
        assertEquals(0, obuApi.CloseDev());
    }

    @Test
    public void readsDeviceInfoAndActState() {
        Map<String, String> map = new HashMap<>();
        assertEquals(0, obuApi.ContDev(map));
        assertEquals("3701234567890123", map.get("obuid"));
        assertEquals("V1.2.3", map.get("ver"));
        DeviceInfo info = new DeviceInfo();
        assertOk(api.getDeviceInfo(0, info));
        assertEquals("3701234567890123", info.getObusn());
        assertEquals("11223344", info.getMAC());
        assertEquals("1", info.getIssueState());
        assertEquals("1", api.getActState().getServiceInfo());
        // Setting byte 26 of ESAM file 0x01 under 3F00 to zero changes the activation state from
        // 1, read just before, to 0.
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        assertEquals(0, obuApi.GetActState());
        assertEquals(0, api.initDevice().getServiceCode());
    }

    @Test
    public void updatesPipeLightsAndAuthenticates() {
        assertOk(api.contDev(new DeviceInfo()));
        assertOk(api.upNewPipe(1));
        assertEquals(1, obu.pipeState);
        assertEquals(0, obuApi.UpNewPipe(2));
        assertEquals(2, obu.pipeState);
        assertOk(api.lightAct(1, 3));
        assertEquals(0, obuApi.LightAct(0, 1));
        assertEquals(List.of("C203", "C101"), obu.lights);
        assertOk(api.authObu("1122334455667788", 16, "AABBCCDD"));
        // A key of 4 hex characters fails with 50001 when 16 is given as its length.
        assertEquals(50001, api.authObu("1122", 16, "AABBCCDD").getServiceCode());
        // Light mode 2 is rejected with 70001, while modes 0 and 1 pass.
        assertEquals(70001, api.lightAct(2, 1).getServiceCode());
    }

    /** The card SDK asks for the device info on its own thread while its caller authenticates. */
    @Test
    public void commandsFromTwoThreadsKeepTheirOwnReplies() throws Exception {
        assertOk(api.contDev(new DeviceInfo()));
        // Ten rounds give the two threads different interleavings. join comes before the check, so
        // the info is complete when it is read.
        for (int i = 0; i < 10; i++) {
            DeviceInfo info = new DeviceInfo();
            Thread macRequest = new Thread(() -> api.getDeviceInfo(0, info));
            macRequest.start();
            assertOk(api.authObu("12345678", 8, "00112233"));
            macRequest.join();
            assertEquals("3701234567890123", info.getObusn());
        }
    }

    @Test
    public void passesApdusAndReadsTransactionRecords() {
        assertOk(api.contDev(new DeviceInfo()));
        assertEquals("01029000", api.sendApdu(0, "010700A40000023F00").getServiceInfo());
        // The reply on channel 1 has 12 hex characters of data ahead of the status word.
        assertEquals("9000", api.sendApdu(1, "01050084000004").getServiceInfo().substring(12));
        Map<String, String> reply = new HashMap<>();
        assertEquals(0, obuApi.SendApdu(0, "010700A40000021001", reply));
        assertEquals("9000", reply.get("sw"));
        // Channels 0 and 1 work, while channel 2 fails with 90001.
        assertEquals(90001, api.sendApdu(2, "010700A40000023F00").getServiceCode());

        // Adds a record at the front of the card's record list 0x18 in file 1001, so reading one
        // record returns it.
        obu.card.records.get("1001").get(0x18).add(0, EtcCard.hex("0007000000000001F40201020304050620261217120000"));
        List records = new ArrayList();
        assertOk(api.readCardTransactionRecord("123456", 1, records));
        CardTransactionRecord record = (CardTransactionRecord) records.get(0);
        assertEquals("0007", record.onlineSn);
        assertEquals("02", record.transType);
        assertEquals("20261217", record.transDate);
        // Asking for 51 records fails with 50002, and a PIN other than 123456 fails with 50007.
        assertEquals(50002, api.readCardTransactionRecord("123456", 51, records).getServiceCode());
        assertEquals(50007, api.readCardTransactionRecord("654321", 1, records).getServiceCode());
    }

    @Test
    public void hearsTamperOnlyWhileListening() throws Exception {
        assertOk(api.contDev(new DeviceInfo()));
        CountDownLatch heard = new CountDownLatch(1);
        api.startObuActionListener(heard::countDown);
        obu.pullPlunger();
        assertTrue(heard.await(3, TimeUnit.SECONDS));
        CountDownLatch again = new CountDownLatch(1);
        obuApi.startObuActionListener(again::countDown);
        // Once stopped, a pulled plunger must not reach the listener within 1 s.
        obuApi.stopObuActionListener();
        obu.pullPlunger();
        assertTrue(!again.await(1, TimeUnit.SECONDS));
        // After the plunger has been pulled, the activation state reads 0.
        assertEquals("0", api.getActState().getServiceInfo());
    }

    @Test
    public void reportsFailures() {
        // Before any connection, WJBleAPI reports 60001 and wjOBU reports -1.
        assertEquals(60001, api.getActState().getServiceCode());
        assertEquals(-1, obuApi.GetActState());
        assertEquals(10001, api.contDev((android.bluetooth.BluetoothDevice) null, new DeviceInfo()).getServiceCode());
        assertEquals(10001, api.contDev("", new DeviceInfo()).getServiceCode());
        obu.remove();
        // With the device removed, connecting by scan fails with 10003.
        assertEquals(10003, api.contDev(new DeviceInfo()).getServiceCode());
    }
}
