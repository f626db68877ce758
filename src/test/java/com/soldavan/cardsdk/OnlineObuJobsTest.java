/*
 * Runs the SDK's OBU jobs (device auth, OBU check, activation, pre-activation and second
 * activation) against a WjObuStandIn connected before every test and an IssuerServer that records
 * requests and can refuse or drop methods. setUp starts the server, points the SDK at it, installs
 * and registers the OBU, connects it through WJBleAPIQL and hands that API to the SDK, and
 * tearDown undoes this in reverse. The static run helper, also used by OnlineCardJobsTest, turns
 * an asynchronous job into its first result string by pumping the main looper. Tests then check
 * result codes, the ESAM and card bytes, obu.activation() and the server's records.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.utils.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import aldaria.etc.obu.bean.DeviceInfo;
import standin.EtcCard;
import standin.IssuerServer;
import standin.WjObuStandIn;

/** The card SDK's online OBU jobs over the stand-in WJ OBU and the issuer-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineObuJobsTest {

    private final CardSDK sdk = CardSDK.getInstance();
    private IssuerServer server;
    private WjObuStandIn obu;
    /**
     * The same WJBleAPIQL instance is connected in setUp, given to the SDK and closed in tearDown.
     */
    private WJBleAPIQL api;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process: its own adapter, no scan filter
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        server = new IssuerServer("etc-obu-app", "EtcObuAppKey-0123456789AB");
        sdk.initContext(app);
        sdk.setServerUrl(server.start());
        // The OBU's serial is registered so the server accepts its requests; contDev must report
        // service code 0 before the API is handed to the SDK.
        obu = WjObuStandIn.install(app, "WJ-OBU-06", "66:77:88:99:AA:BB");
        server.registerObu(obu.obuSn);
        api = WJBleAPIQL.getInstance(app);
        assertEquals(0, api.contDev(new DeviceInfo()).getServiceCode());
        sdk.initBluetoothDev(api);
    }

    @After
    public void tearDown() {
        // The API is closed before the OBU is removed and the server stopped.
        api.closeDev();
        obu.remove();
        server.stop();
    }

    /** Runs an asynchronous job and returns its result JSON (failures prefixed "failed "). */
    static String run(Job job) throws Exception {
        // Only the first callback is returned; a failure is stored as "failed " plus the response
        // so callers can tell the two apart.
        List<Object> results = new ArrayList<>();
        job.start(new CardSDKAsyncResponseHandler() {
            @Override
            public void onSuccess(Object response) {
                results.add(response);
            }

            @Override
            public void onFailure(Object response) {
                results.add("failed " + response);
            }

            @Override
            public void onProgress(int progress, String info) {
            }
        });
        // Up to 600 rounds of idling the main looper and sleeping 50 ms, about 30 s, so that
        // callbacks posted to that looper can run. If nothing arrives, get(0) throws and the test
        // fails.
        for (int i = 0; i < 600 && results.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return results.get(0).toString();
    }

    /**
     * A lambda receives the collecting handler and starts the SDK call with it.
     */
    interface Job {
        void start(CardSDKAsyncResponseHandler handler);
    }

    private static int result(String json) throws Exception {
        // Strips the seven-character "failed " prefix before reading result.
        return new JSONObject(json.startsWith("failed ") ? json.substring(7) : json).getInt("result");
    }

    private String obuCheck() throws Exception {
        return sdk.obuCheck("13800000000", "鲁B54321", "0", "", obu.obuSn);
    }

    private String activationJson() {
        return "{\"plate_no\":\"鲁B54321\",\"obu_id\":\"" + obu.obuSn + "\"}";
    }

    private byte[] esamFile() {
        // Record 0x01 of ESAM file 3F00. Tests set its byte 26 to 0 before an activation and then
        // read obu.activation().
        return obu.esam.binaries.get("3F00").get(0x01);
    }

    private static String plate(byte[] file, int offset) {
        // Twelve bytes from offset, decoded as GBK with the padding trimmed.
        return new String(Arrays.copyOfRange(file, offset, offset + 12), Charset.forName("GBK")).trim();
    }

    @Test
    public void deviceAuthGivesTheObuItsKeyAndReplaysPendingNotices() throws Exception {
        assertEquals(0, sdk.getDeviceAuth("1", obu.obuSn));
        assertTrue(server.requests.get(0).startsWith("etc.bcard.device.auth"));

        // a second-activation notice the server refused is kept and replayed
        server.refusals.put("etc.obu.again.notice", "500001");
        // With the notice refused, the second activation's result is ignored; what matters is that
        // the notice is kept.
        esamFile()[26] = 0;
        run(h -> sdk.obuSecondActive("{\"request_id\":\"R1\",\"obu_id\":\"" + obu.obuSn + "\"}", 30, h));
        // so is a load confirm the network lost
        CardBean load = new CardBean();
        load.setAppWasteSN("W1");
        load.setFlag("0");
        // A load confirm with waste serial W1 is saved directly, as if the network had lost it.
        SDKBussinessApi.instance().saveLoadRequest(load);
        // both are kept while the server still refuses the one and never gets the other
        server.unreachable.add("etc.bcard.store.confirm");
        // Device auth still answers 0 while one kept request is refused and the other unreachable.
        assertEquals(0, sdk.getDeviceAuth("1", obu.obuSn));
        server.refusals.clear();
        server.unreachable.clear();
        server.requests.clear();
        // Once the server accepts again, the next device auth sends the kept notice first and the
        // load confirm second.
        assertEquals(0, sdk.getDeviceAuth("1", obu.obuSn));
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("etc.obu.again.notice")
                && server.requests.get(0).contains("R1"));
        assertTrue(server.requests.toString(), server.requests.get(1).startsWith("etc.bcard.store.confirm")
                && server.requests.get(1).contains("W1"));

        // An unknown serial gives 100001 and an empty one -9.
        assertEquals(100001, sdk.getDeviceAuth("1", "9999999999999999"));
        assertEquals(-9, sdk.getDeviceAuth("1", ""));
    }

    @Test
    public void obuCheckStoresTheIssueOrder() throws Exception {
        JSONObject check = new JSONObject(obuCheck());
        assertEquals(check.toString(), 0, check.getInt("result"));
        // A successful check leaves the order id under obuOrderId, and the server's order for it
        // holds the plate.
        String orderId = SharedPrefUtil.getString("obuOrderId");
        assertEquals("鲁B54321", server.orders.get(orderId).plate);

        // An empty serial gives -5, an unregistered one 130001, and a refused check -5007.
        assertEquals(-5, result(sdk.obuCheck("13800000000", "鲁B54321", "0", "", "")));
        assertEquals(130001, result(sdk.obuCheck("13800000000", "鲁B54321", "0", "", "0000000000000001")));
        server.refusals.put("etc.sdk.obu.check", "000000");
        assertEquals(-5007, result(obuCheck()));
    }

    @Test
    public void obuActiveIssuesCardAndObuAndActivates() throws Exception {
        // The card starts with an empty plate; activation must write the plate into file 1001
        // record 0x15 at offset 28 and into ESAM DF01 at offset 0.
        obu.card = EtcCard.userCard("", 10000);
        esamFile()[26] = 0;
        assertEquals(0, result(obuCheck()));
        String done = run(h -> sdk.obuActive(activationJson(), 30, h));
        assertEquals(done, 0, result(done));
        assertEquals("鲁B54321", plate(obu.card.binaries.get("1001").get(0x15), 28));
        assertEquals("鲁B54321", plate(obu.esam.binaries.get("DF01").get(0x01), 0));
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // Bytes 18 to 21 of the ESAM file, four bytes read as eight hex digits, must equal today's
        // yyyyMMdd.
        assertEquals(today, EtcCard.hexOf(Arrays.copyOfRange(esamFile(), 18, 22)));
        assertEquals(1, obu.activation());
        assertTrue(server.obus.get(obu.obuSn).issued);
        assertEquals("0", server.obus.get(obu.obuSn).activationStatus);
    }

    @Test
    public void obuActiveSkipsAnIssuedCardAndStopsOnRefusal() throws Exception {
        // With this card number already issued, activation succeeds without an issue confirm and
        // still sets activation to 1.
        server.issuedCards.add("37012301000012345678");
        esamFile()[26] = 0;
        assertEquals(0, result(obuCheck()));
        assertEquals(0, result(run(h -> sdk.obuActive(activationJson(), 30, h))));
        assertTrue(server.requests.toString(), server.requests.stream().noneMatch(r -> r.startsWith("etc.acard.issue.confirm")));
        assertEquals(1, obu.activation());

        assertEquals(0, result(obuCheck()));
        server.refusals.put("etc.issue.order.register", "110009");
        // A refused order registration passes its code, 110009, through as the result.
        assertEquals(110009, result(run(h -> sdk.obuActive(activationJson(), 30, h))));
    }

    @Test
    public void pendingActivationNoticeAnswersAlreadyActivated() throws Exception {
        assertEquals(0, result(obuCheck()));
        String orderId = SharedPrefUtil.getString("obuOrderId");
        server.refusals.put("etc.sdk.obu.activate.notice", "500002");
        run(h -> sdk.obuActive(activationJson(), 30, h));
        server.refusals.clear();
        // After the activation notice was refused, a check with the stored order id as its first
        // argument answers 130007.
        assertEquals(130007, result(sdk.obuCheck(orderId, "鲁B54321", "0", "", obu.obuSn)));
    }

    @Test
    public void obuPreActiveLeavesTheObuPreActivated() throws Exception {
        esamFile()[26] = 0;
        assertEquals(0, result(obuCheck()));
        String done = run(h -> sdk.obuPreActive(activationJson(), 30, h));
        assertEquals(done, 0, result(done));
        // Pre-activation leaves activation() at 2, where full activation gives 1.
        assertEquals(2, obu.activation());
    }

    @Test
    public void secondActivationReactivatesOrReturnsTheAudit() throws Exception {
        assertEquals(0, sdk.getDeviceAuth("1", obu.obuSn));
        esamFile()[26] = 0;
        // The fast path needs no request id; both it and the normal second activation with R2 set
        // activation back to 1.
        String fast = run(h -> sdk.obuSecondActiveFast("{\"obu_id\":\"" + obu.obuSn + "\"}", 30, h));
        assertEquals(fast, 0, result(fast));
        assertEquals(1, obu.activation());

        esamFile()[26] = 0;
        assertEquals(0, result(run(h -> sdk.obuSecondActive("{\"request_id\":\"R2\",\"obu_id\":\"" + obu.obuSn + "\"}", 30, h))));
        assertEquals(1, obu.activation());

        esamFile()[26] = 0;
        // With R3 pending audit, the job returns the server's audit text in desc and activation
        // stays 0.
        server.auditPending.put("R3", "资料审核中");
        String audit = run(h -> sdk.obuSecondActive("{\"request_id\":\"R3\",\"obu_id\":\"" + obu.obuSn + "\"}", 30, h));
        assertEquals(audit, "资料审核中", new JSONObject(audit).getString("desc"));
        assertEquals(0, obu.activation());
    }
}
