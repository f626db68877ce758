/*
 * Reads an ETC user card through CardSDK over NFC, via the NfcCardStandIn shadow, and over two WJ
 * OBU Bluetooth APIs. Every card comes from EtcCard.userCard with one plate and balance 10000, and
 * assertCard checks the JSON result, card number, plate and balance. Other tests check the error
 * codes for a missing card, a locked PIN and a card without the 1001 application, read transaction
 * records, run the polling IC read task, and query and update the pipe-state byte. setUp resets
 * the static Bluetooth state both OBU APIs keep, because the SDK singleton and those statics
 * persist between tests.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.soldavan.cardsdk.bean.EtcCardBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.service.WJBleAPI;
import standin.EtcCard;
import standin.NfcCardStandIn;
import standin.WjObuStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcCardStandIn.class)
public class CardReadTest {

    private Application app;
    /**
     * Singleton shared by every test in the run, hence the resets in setUp.
     */
    private final CardSDK sdk = CardSDK.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sdk.initContext(app);
        // each test is a new process: its own adapter, no scan filter
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        // The older BleCommonVariable holds its own adapter, used by WJBleAPI, and is reset too.
        BleCommonVariable.bluetoothAdapter = null;
    }

    /**
     * Package-level so DeviceLinksTest can reuse it. The raw JSON is the failure message, so a
     * non-zero result shows the whole answer.
     */
    static void assertCard(String json) throws Exception {
        JSONObject read = new JSONObject(json);
        assertEquals(json, 0, read.getInt("result"));
        JSONObject data = read.getJSONObject("data");
        assertEquals("37012301000012345678", data.getString("cardfullno"));
        assertEquals("鲁A12345", data.getString("vlp"));
        assertEquals(10000, data.getInt("balance"));
    }

    /**
     * Hands the card to the SDK as an NFC tag intent, and later offline reads talk to this card.
     */
    private void presentOverNfc(EtcCard card) {
        Intent intent = new Intent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, NfcCardStandIn.present(card));
        sdk.onNewIntent(intent);
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 s, draining the main looper each round so callbacks
     * posted there are delivered.
     */
    private static void idleUntil(List<?> results) throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void readsCardOverNfc() throws Exception {
        presentOverNfc(EtcCard.userCard("鲁A12345", 10000));
        assertCard(sdk.offlineReadCard());
        EtcCardBean bean = new EtcCardBean();
        // readCard fills the given bean and returns 0 on success.
        assertEquals(0, sdk.readCard(bean));
        assertEquals("鲁A12345", bean.getVlp());
    }

    @Test
    public void nfcDispatchRunsTheReadAction() throws Exception {
        List<String> results = new ArrayList<>();
        sdk.registerActionCallBack(new IActionCallback() {
            @Override
            public void onSuccess(int actionId, String json) {
                // Each result is the action id followed by the JSON, or by "failed" and the JSON,
                // so the id prefixes the entry.
                results.add(actionId + json);
            }

            @Override
            public void onFailed(int actionId, String json) {
                results.add(actionId + "failed" + json);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent().putExtra(NfcAdapter.EXTRA_TAG, NfcCardStandIn.present(EtcCard.userCard("鲁A12345", 10000)))
                .putExtra("ACTION_ID", 1001);
        // The read runs off the calling thread and reports back through the callback, which is why
        // the test polls.
        sdk.onNFCInit(activity, intent);
        idleUntil(results);
        assertTrue(results.toString(), results.get(0).startsWith("1001{"));
        // "1001" is four characters, so substring(4) leaves only the JSON.
        assertCard(results.get(0).substring(4));
    }

    @Test
    public void reportsNoCardLockedPinAndForeignCard() throws Exception {
        presentOverNfc(EtcCard.userCard("鲁A12345", 10000));
        // Clearing the presented card after presenting it leaves the tag with nothing behind it,
        // and any non-zero result is accepted.
        NfcCardStandIn.card = null;
        assertTrue(new JSONObject(sdk.offlineReadCard()).getInt("result") != 0);

        EtcCard locked = EtcCard.userCard("鲁A12345", 10000);
        // No PIN tries left gives -5011, with the lock named in desc.
        locked.pinTries = 0;
        presentOverNfc(locked);
        JSONObject read = new JSONObject(sdk.offlineReadCard());
        assertEquals(-5011, read.getInt("result"));
        assertTrue(read.toString(), read.getString("desc").contains("PIN被锁定"));

        EtcCard foreign = EtcCard.userCard("鲁A12345", 10000);
        // Without the 1001 file the SELECT answers 6A82, reported as -5002 with that status in
        // data.
        foreign.binaries.remove("1001");
        presentOverNfc(foreign);
        read = new JSONObject(sdk.offlineReadCard());
        assertEquals(-5002, read.getInt("result"));
        assertEquals("6A82", read.getJSONObject("data").getString("status"));
    }

    @Test
    public void readsTransactionRecords() throws Exception {
        EtcCard card = EtcCard.userCard("鲁A12345", 10000);
        // One record appended to record file 0x18 under 1001 must come back as the only entry,
        // with pay_money 100.
        card.records.get("1001").get(0x18).add(EtcCard.hex("000200000000000064020102030405062026121712000000"));
        presentOverNfc(card);
        JSONObject read = new JSONObject(sdk.offlineReadTransaction());
        assertEquals(read.toString(), 0, read.getInt("result"));
        JSONArray records = read.getJSONArray("data");
        assertEquals(1, records.length());
        assertEquals(100, records.getJSONObject(0).getInt("pay_money"));
    }

    @Test
    public void readsCardOverWjObuAndPollsWithTheReadTask() throws Exception {
        WjObuStandIn obu = WjObuStandIn.install(app, "WJ-OBU-04", "44:55:66:77:88:99");
        WJBleAPIQL api = WJBleAPIQL.getInstance(app);
        try {
            // A service code of 0 means the connect succeeded. Only after that is the API handed
            // to the SDK.
            assertEquals(0, api.contDev(new DeviceInfo()).getServiceCode());
            sdk.initBluetoothDev(api);
            assertCard(sdk.offlineReadCard());

            List<Object> results = new ArrayList<>();
            CardSDKAsyncResponseHandler handler = new CardSDKAsyncResponseHandler() {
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
            };
            // The task delivers its result through the handler on the main looper, and a
            // successful read arrives as an EtcCardBean.
            sdk.startICReadTask(0, 5000, handler);
            idleUntil(results);
            assertEquals("鲁A12345", ((EtcCardBean) results.get(0)).getVlp());

            results.clear();
            obu.card = null;
            // With the card gone the raw SELECT answers EEEE, and the next task run reports
            // failure through onFailure.
            assertEquals("EEEE", DeviceLinksTest.select());
            sdk.startICReadTask(0, 5000, handler);
            idleUntil(results);
            assertTrue(results.toString(), results.get(0).toString().startsWith("failed"));
            // Stops polling before the device is closed in finally.
            sdk.stopICReadTask();
        } finally {
            // Runs even when an assertion fails, so the next test does not find the OBU still
            // connected or installed.
            api.closeDev();
            obu.remove();
        }
    }

    @Test
    public void readsCardAndPipeStateOverWjBzObu() throws Exception {
        WjObuStandIn obu = WjObuStandIn.install(app, "WJ-OBU-05", "55:66:77:88:99:AA");
        WJBleAPI api = WJBleAPI.getInstance(app);
        try {
            assertEquals(0, api.contDev(new DeviceInfo()).getServiceCode());
            // Binds WJBleAPI as the card link. The key and random are then set on the tag as
            // device auth would leave them.
            CardManager.setAldaRiaTag(api, null);
            Iso7816.Tag tag = CardManager.getTag();
            tag.setDevVerKey("0011223344556677");
            tag.setRandom("12345678");
            assertCard(sdk.offlineReadCard());

            // queryPipeState reports this byte as two hex digits, "02" here, and a successful
            // update changes it to "01".
            obu.esam.binaries.get("3F00").get(0x01)[26] = 0x02;
            assertEquals("02", new JSONObject(sdk.queryPipeState()).getString("data"));
            assertEquals(0, new JSONObject(sdk.updatePipeState()).getInt("result"));
            assertEquals("01", new JSONObject(sdk.queryPipeState()).getString("data"));
            // the card again, after the ESAM
            assertCard(sdk.offlineReadCard());
            // OnlineObuJobsTest.run passes a handler to the lambda and returns text, which must
            // include the bean's plate.
            String task = OnlineObuJobsTest.run(h -> sdk.startICReadTask(0, 5000, h));
            assertTrue(task, task.contains("vlp=鲁A12345"));
            obu.card = null;
            assertEquals("EEEE", DeviceLinksTest.select());
        } finally {
            api.closeDev();
            obu.remove();
        }
    }
}
