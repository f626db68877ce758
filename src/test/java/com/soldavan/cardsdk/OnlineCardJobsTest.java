/*
 * Drives the shared CardSDK singleton's card, order and device jobs against an in-process
 * IssuerServer, with EtcCard objects presented either as tags through NfcCardStandIn and
 * onNewIntent or inside the WjObuStandIn OBU reached through WJBleAPIQL. Because the SDK instance
 * and the Bluetooth statics outlive a test, setUp resets the scan variables, starts a fresh server
 * and points the SDK at the URL it returns. tearDown closes and removes any connected OBU, clears
 * the NFC card and stops the server. Asynchronous jobs go through OnlineObuJobsTest.run, and each
 * test then checks the result code, the card's balance or files, and what the server recorded in
 * requests and confirms.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.soldavan.cardsdk.bean.EtcCardBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import aldaria.etc.obu.bean.DeviceInfo;
import standin.EtcCard;
import standin.IssuerServer;
import standin.NfcCardStandIn;
import standin.WjObuStandIn;

/** The card SDK's online card jobs over an NFC card or the stand-in WJ OBU and the issuer-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcCardStandIn.class)
public class OnlineCardJobsTest {

    /**
     * loadJson embeds this number and pendingLoads is keyed by it, so a load matches the paid
     * amount only while both agree; changing its tail, as the -5010 check does, makes the request
     * name another card.
     */
    private static final String CARD_NO = "37012301000012345678";

    /**
     * The singleton carries state from test to test, which is why setUp calls initContext and
     * setServerUrl again every time.
     */
    private final CardSDK sdk = CardSDK.getInstance();
    private Application app;
    private IssuerServer server;
    private WjObuStandIn obu;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static adapter and both scan filters keeps an earlier test's Bluetooth
        // setup from reaching this one.
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        server = new IssuerServer("etc-obu-app", "EtcObuAppKey-0123456789AB");
        sdk.initContext(app);
        // start returns the base URL of the new server, and the SDK is pointed at it here, so each
        // test talks only to its own server.
        sdk.setServerUrl(server.start());
    }

    @After
    public void tearDown() {
        // obu is only set once connectObu has run, so tests that never use the OBU skip the close
        // and remove.
        if (obu != null) {
            WJBleAPIQL.getInstance(app).closeDev();
            obu.remove();
        }
        // The presented card is held in a static, so it is cleared to leave the next test with no
        // card in the field.
        NfcCardStandIn.card = null;
        server.stop();
    }

    /**
     * Delivers the card as the platform would, as an intent whose EXTRA_TAG is the tag built by
     * NfcCardStandIn.present, so the SDK takes it as its current card channel.
     */
    private void presentOverNfc(EtcCard card) {
        Intent intent = new Intent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, NfcCardStandIn.present(card));
        sdk.onNewIntent(intent);
    }

    /**
     * Installs the OBU under a fixed name and address and registers its serial with the server, so
     * the server accepts its requests. It then expects service code 0 from contDev and hands the
     * connected API to the SDK; setting the obu field is what lets tearDown close it.
     */
    private WjObuStandIn connectObu() {
        obu = WjObuStandIn.install(app, "WJ-OBU-06", "66:77:88:99:AA:BB");
        server.registerObu(obu.obuSn);
        WJBleAPIQL api = WJBleAPIQL.getInstance(app);
        assertEquals(0, api.contDev(new DeviceInfo()).getServiceCode());
        sdk.initBluetoothDev(api);
        return obu;
    }

    /** Runs an asynchronous job and returns its result JSON. */
    private static JSONObject run(OnlineObuJobsTest.Job job) throws Exception {
        String result = OnlineObuJobsTest.run(job);
        // A failure arrives as "failed " (seven characters) plus the JSON, so both outcomes parse
        // alike, e.g. "failed {\"result\":-5018}" becomes {"result":-5018}.
        return new JSONObject(result.startsWith("failed ") ? result.substring(7) : result);
    }

    private static String loadJson(int amount) {
        // The amount is sent as a string, e.g. 5000 gives "loadamount":"5000", and the wastesn
        // reappears after an S in the server's confirm.
        return "{\"device_sn\":\"WJ0000A1B2C3D4E5\",\"user_id\":\"U1\",\"wastesn\":\"20261217000000000001\",\"cardno\":\""
                + CARD_NO + "\",\"loadamount\":\"" + amount + "\"}";
    }

    @Test
    public void cardLoadRaisesTheBalanceAndConfirms() throws Exception {
        EtcCard card = EtcCard.userCard("鲁A12345", 10000);
        presentOverNfc(card);
        assertEquals(0, sdk.getPubKey());
        // Without a pending amount on the server for this card number the load has nothing to
        // apply; 10000 plus 5000 gives the 15000 checked below.
        server.pendingLoads.put(CARD_NO, 5000);
        JSONObject done = run(h -> sdk.cardLoad(loadJson(5000), 30, h));
        assertEquals(done.toString(), 0, done.getInt("result"));
        assertEquals(15000, card.balance);
        assertEquals(1, server.confirms.size());
        // The confirm line is S with the waste serial, then flag 0, then eight uppercase hex
        // digits.
        assertTrue(server.confirms.get(0), server.confirms.get(0).matches("S20261217000000000001 0 [0-9A-F]{8}"));

        // the bean form, over the OBU's card
        WjObuStandIn wj = connectObu();
        // wj.card goes from 10000 to 12000 on this 2000 load, so the bean load reaches the OBU's
        // card; the NFC card is checked again below and still holds 15000.
        EtcCardBean bean = new EtcCardBean();
        bean.setCardNo(CARD_NO);
        bean.setLoadAmount("2000");
        server.pendingLoads.put(CARD_NO, 2000);
        assertEquals(0, run(h -> sdk.cardLoad(bean, 30, h)).getInt("result"));
        assertEquals(12000, wj.card.balance);

        // refused: nothing written
        server.refusals.put("etc.bcard.store.apply", "100011");
        // With the apply method refused, the result is -5018 and the NFC card keeps the 15000 left
        // by the first load.
        JSONObject refused = run(h -> sdk.cardLoad(loadJson(100), 30, h));
        assertEquals(-5018, refused.getInt("result"));
        assertEquals(15000, card.balance);
        // another card than the one paid for
        assertEquals(-5010, run(h -> sdk.cardLoad(loadJson(100).replace("5678", "0000"), 30, h)).getInt("result"));
    }

    /**
     * A card whose CREDIT FOR LOAD goes wrong: taken away after the write (another card, or none,
     * in the field meanwhile), or failing it.
     */
    private static final class FaultyCard extends EtcCard {
        /**
         * The wrapped card holds the real files and balance; every APDU that does not take the
         * faulty path below is passed on to it.
         */
        final EtcCard card = EtcCard.userCard("鲁A12345", 10000);
        /**
         * When false, the credit is answered with an error status and never reaches the wrapped
         * card.
         */
        final boolean credits;
        /**
         * What is in the field while the card is away; left null, no card is present at all.
         */
        EtcCard meanwhile;
        /**
         * Milliseconds on SystemClock.uptimeMillis before the wrapped card is put back.
         */
        long away = 1500;

        FaultyCard(boolean credits) {
            this.credits = credits;
        }

        @Override
        public synchronized byte[] transceive(byte[] apdu) {
            // Only an APDU with instruction byte 0x52 sent while this object is still the current
            // card takes the faulty path.
            if ((apdu[1] & 0xFF) != 0x52 || NfcCardStandIn.card != this) {
                return card.transceive(apdu);
            }
            if (!credits) {
                // The wrapped card is not touched, so its balance stays at 10000, as the failing
                // case checks.
                return new byte[]{0x65, (byte) 0x81};
            }
            // The credit is applied before the card goes away, so the balance has risen even
            // though the SDK gets no proper reply.
            card.transceive(apdu);
            // taken away before the reply; put back once the SDK's countdown has run on that long
            NfcCardStandIn.card = meanwhile;
            long back = android.os.SystemClock.uptimeMillis() + away;
            // The background thread polls every 10 ms, at most 3000 times (about 30 s), until
            // uptime passes back. It then restores the wrapped card itself, not this object, so
            // later APDUs go straight to it.
            new Thread(() -> {
                for (int i = 0; i < 3000 && android.os.SystemClock.uptimeMillis() < back; i++) {
                    java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
                }
                NfcCardStandIn.card = card;
            }).start();
            // An empty reply stands for a response that never arrived.
            return new byte[0];
        }
    }

    @Test
    public void cardLoadRecoversWhenTheCreditGoesWrong() throws Exception {
        assertEquals(0, sdk.getPubKey());
        server.pendingLoads.put(CARD_NO, 5000);
        FaultyCard pulled = new FaultyCard(true);
        presentOverNfc(pulled);
        JSONObject done = run(h -> sdk.cardLoad(loadJson(5000), 30, h));
        assertEquals(done.toString(), 0, done.getInt("result"));
        assertEquals(15000, pulled.card.balance);
        // After recovery the confirm carries flag 1 and eight hex digits other than 11111111.
        assertTrue(server.confirms.toString(), server.confirms.get(0).matches("S\\d+ 1 [0-9A-F]{8}")
                && !server.confirms.get(0).endsWith("11111111"));

        // a card of another issuer in the field meanwhile: the countdown still waits for the right one
        server.pendingLoads.put(CARD_NO, 5000);
        FaultyCard swapped = new FaultyCard(true);
        // The card in the field meanwhile has a zero balance and lacks file 1001. It stays for
        // 3000 ms instead of the default 1500, yet the load still succeeds and the wrapped card
        // reaches 15000.
        swapped.meanwhile = EtcCard.userCard("鲁A12345", 0);
        swapped.meanwhile.binaries.remove("1001");
        swapped.away = 3000;
        presentOverNfc(swapped);
        assertEquals(0, run(h -> sdk.cardLoad(loadJson(5000), 30, h)).getInt("result"));
        assertEquals(15000, swapped.card.balance);

        server.pendingLoads.put(CARD_NO, 5000);
        FaultyCard failing = new FaultyCard(false);
        presentOverNfc(failing);
        JSONObject failed = run(h -> sdk.cardLoad(loadJson(5000), 30, h));
        // A refused credit gives 9406 and a balance still at 10000. It is the third confirm of
        // this test, the first two coming from the earlier loads, and it ends in FFFFFFFF.
        assertEquals(failed.toString(), 9406, failed.getInt("result"));
        assertEquals(10000, failing.card.balance);
        assertTrue(server.confirms.get(2), server.confirms.get(2).endsWith(" FFFFFFFF"));
    }

    @Test
    public void checkEtcAndVehicleInfoCompareCardObuAndServer() throws Exception {
        WjObuStandIn wj = connectObu();
        assertEquals(0, sdk.getPubKey());
        // A local check sends etc.obu.vehicle.verify, while the online check below sends the .v2
        // method.
        JSONObject local = run(h -> sdk.checkETC("{\"obu_type\":\"WJ\",\"check_type\":\"local\"}", 30, h));
        assertEquals(local.toString(), 0, local.getInt("result"));
        assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).startsWith("etc.obu.vehicle.verify "));
        JSONObject info = run(h -> sdk.checkVehicleInfo("{\"obu_type\":\"WJ\"}", 30, h));
        assertEquals(info.toString(), 0, info.getInt("result"));
        assertTrue(info.toString(), info.toString().contains("鲁A12345"));

        // an OBU issued to another vehicle
        System.arraycopy("鲁B99999    ".getBytes("GBK"), 0, wj.esam.binaries.get("DF01").get(0x01), 0, 12);
        JSONObject online = run(h -> sdk.checkETC("{\"obu_type\":\"WJ\",\"check_type\":\"online\"}", 30, h));
        assertEquals(online.toString(), 1, online.getInt("result"));
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("etc.obu.vehicle.verify.v2 "));

        // A second OBU is registered under a plate, so a lookup by that plate returns its serial,
        // while an unknown plate gives a reply containing 130002.
        server.registerObu("3701000000000009").plate = "鲁B99999";
        JSONObject byPlate = new JSONObject(sdk.getVehicleInfo("鲁B99999", "0"));
        assertTrue(byPlate.toString(), byPlate.toString().contains("3701000000000009"));
        assertTrue(sdk.getVehicleInfo("鲁C00000", "0").contains("130002"));
    }

    @Test
    public void cardMaintenanceWritesWhatTheServerSends() throws Exception {
        EtcCard card = EtcCard.userCard("鲁A12345", 10000);
        presentOverNfc(card);
        assertEquals(0, sdk.getPubKey());
        JSONObject postponed = run(h -> sdk.cardPostPone(30, h));
        assertEquals(postponed.toString(), 0, postponed.getInt("result"));
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // Bytes 20 to 27 of record 0x15 in file 1001, read as hex, must be today's yyyyMMdd
        // followed by the same day with the year plus ten.
        assertEquals(today + (Integer.parseInt(today.substring(0, 4)) + 10) + today.substring(4), EtcCard.hexOf(java.util.Arrays.copyOfRange(card.binaries.get("1001").get(0x15), 20, 28)));
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("etc.acard.postpone.confirm"));

        JSONObject changed = run(h -> sdk.cardValidChange("{\"enable_date\":\"20261201\",\"expire_date\":\"20361201\"}", 30, h));
        assertEquals(changed.toString(), 0, changed.getInt("result"));
        // After a validity change those eight bytes read as enable_date followed by expire_date.
        assertEquals("2026120120361201", EtcCard.hexOf(java.util.Arrays.copyOfRange(card.binaries.get("1001").get(0x15), 20, 28)));
        // a card refusing the write: the confirm tells the server so
        presentOverNfc(new EtcCard() {
            @Override
            public synchronized byte[] transceive(byte[] apdu) {
                return (apdu[1] & 0xFF) == 0xD6 ? new byte[]{0x65, (byte) 0x81} : card.transceive(apdu);
            }
        });
        assertEquals(1, run(h -> sdk.cardValidChange("{\"enable_date\":\"20271201\",\"expire_date\":\"20371201\"}", 30, h)).getInt("result"));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("\"write_flag\":\"1\""));
        // The working card is presented again for the unlock below.
        presentOverNfc(card);

        // With no PIN tries left, a successful unlock brings the count back to 3.
        card.pinTries = 0;
        JSONObject unlocked = run(h -> sdk.cardUnLock(30, h));
        assertEquals(unlocked.toString(), 0, unlocked.getInt("result"));
        assertEquals(3, card.pinTries);

        // refused by the server: the card is left as it is
        server.refusals.put("etc.acard.postpone", "300001");
        assertTrue(run(h -> sdk.cardPostPone(30, h)).getInt("result") != 0);
        // With no card in the field and a one-second limit, the unlock must fail.
        NfcCardStandIn.card = null;
        assertTrue(run(h -> sdk.cardUnLock(1, h)).getInt("result") != 0);
    }

    @Test
    public void aTagWithoutIsoDepLeavesNoCardChannel() throws Exception {
        presentOverNfc(EtcCard.userCard("鲁A12345", 10000));
        // A tag offering only NFC_A replaces the valid card presented just before it. Every job
        // below then returns -5034, and getDeviceAuth returns -6 for type 1 and -5007 for type 2.
        sdk.onNewIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{1, 2, 3, 4},
                new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0)));
        assertEquals(-5034, run(h -> sdk.cardValidChange("{\"enable_date\":\"20261201\"}", 30, h)).getInt("result"));
        assertEquals(-5034, run(h -> sdk.cardPostPone(30, h)).getInt("result"));
        assertEquals(-5034, run(h -> sdk.obuSecondActiveFast("{\"obu_id\":\"1\"}", 30, h)).getInt("result"));
        assertEquals(-5034, run(h -> sdk.obuPreActive("{\"obu_id\":\"1\"}", 30, h)).getInt("result"));
        // the issuer's device check has nothing to hand its key to
        server.registerObu("3701000000000009");
        assertEquals(-6, sdk.getDeviceAuth("1", "3701000000000009"));
        assertEquals(-5007, sdk.getDeviceAuth("2", "3701000000000009"));
    }

    @Test
    public void onlineCardServicesAnswerFromTheIssuer() throws Exception {
        assertEquals(0, new JSONObject(sdk.checkUpdate(1, 1)).getInt("result"));
        server.pendingLoads.put(CARD_NO, 3000);
        // onLineQuery succeeds for a card with a pending load; a refusal of
        // ltkbusiness/cardmessage with 000000 turns it into -5007.
        JSONObject query = new JSONObject(sdk.onLineQuery(CARD_NO));
        assertEquals(query.toString(), 0, query.getInt("result"));
        server.refusals.put("ltkbusiness/cardmessage", "000000");
        assertEquals(-5007, new JSONObject(sdk.onLineQuery(CARD_NO)).getInt("result"));
        server.refusals.clear();
        EtcCardBean bean = new EtcCardBean();
        bean.setCardNo(CARD_NO);
        // queryLoadAmount fills the bean from the server's pending amount, 3000 here, and returns
        // nonzero for a card number with nothing pending.
        assertEquals(0, sdk.queryLoadAmount(bean));
        assertEquals("3000", bean.getLoadAmount());
        bean.setCardNo("37012301000099999999");
        assertTrue(sdk.queryLoadAmount(bean) != 0);

        JSONObject reverse = new JSONObject(sdk.loadReverse(CARD_NO, "0000010000", "0000000001"));
        assertEquals(reverse.toString(), 0, reverse.getInt("result"));
        // The same reversal with O1 in place of the card number returns -5.
        assertEquals(-5, new JSONObject(sdk.loadReverse("O1", "0000010000", "0000000001")).getInt("result"));

        assertEquals(0, sdk.getPubKey());
        String consume = sdk.cardConsume("0011AABB", "0001", 100, "09", "20261217", 0, 0, "00000001", "0");
        assertTrue(consume, consume.contains("\"0001\""));
        String sent = server.requests.get(server.requests.size() - 1);
        // The request must carry the amount as the number 100 and the type as the string "09".
        assertTrue(sent, sent.contains("\"tans_amount\":100") && sent.contains("\"tans_type\":\"09\""));
        server.pendingLoads.put(CARD_NO, 700);
        assertTrue(sdk.getBCardQuery(CARD_NO, "10000").contains("700"));
        assertEquals(0, new JSONObject(sdk.cardLose("QR1", CARD_NO)).getInt("result"));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("\"card_no\":\"" + CARD_NO));
        server.refusals.put("etc.ltk.lose.back", "300002");
        assertTrue(new JSONObject(sdk.cardLose("QR1", CARD_NO)).getInt("result") != 0);
    }

    @Test
    public void ordersArePaidAndQueried() throws Exception {
        assertEquals(0, new JSONObject(sdk.checkUpdate(1, 1)).getInt("result"));
        // The certificate check fails until the reader is added to server.readers without colons,
        // while the call passes the colon form.
        assertTrue(new JSONObject(sdk.XLCheckCertSync("A1:B2:C3:D4:E5:F6", "u1", "")).getInt("result") != 0);
        server.readers.add("A1B2C3D4E5F6");
        assertEquals(0, new JSONObject(sdk.XLCheckCertSync("A1:B2:C3:D4:E5:F6", "u1", "")).getInt("result"));

        java.util.Map<String, Object> order = sdk.submitOrderSync("{\"PayMoney\":\"10000\"}");
        assertEquals(order.toString(), 0, order.get("result"));
        String orderId = (String) order.get("order_id");
        // An order of 100 is refused with -5032 where 10000 was accepted.
        assertEquals(-5032, sdk.submitOrderSync("{\"PayMoney\":\"100\"}").get("result"));
        java.util.Map<String, Object> paid = sdk.toRechargeSync("{\"orderno\":\"" + orderId + "\"}");
        assertEquals(paid.toString(), 0, paid.get("result"));
        java.util.Map<String, Object> state = sdk.CheckRechargeStatusSync("{\"orderno\":\"" + orderId + "\"}");
        assertEquals(state.toString(), 0, state.get("result"));
        assertTrue(state.toString(), state.toString().contains("SUCCESS"));
        assertEquals(0, new JSONObject(sdk.querySingleOrderSync(orderId)).getInt("result"));
        assertTrue(new JSONObject(sdk.querySingleOrderSync("PO99999999")).getInt("result") != 0);
        assertTrue(sdk.getPosParams("A1B2C3D4E5F6").contains("A1B2C3D4E5F6"));

        List<String> failed = new ArrayList<>();
        // Only failures are collected, each as its action id followed by the JSON.
        sdk.registerActionCallBack(new IActionCallback() {
            @Override
            public void onSuccess(int actionId, String json) {
            }

            @Override
            public void onFailed(int actionId, String json) {
                failed.add(actionId + json);
            }
        });
        // Malformed JSON is rejected at once with -3.
        assertEquals(-3, sdk.submitOrderAsync("{"));
        assertEquals(0, sdk.submitOrderAsync("{\"PayMoney\":\"10000\"}"));
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s, until a
        // failure callback arrives; exactly one is expected for the two calls.
        for (int i = 0; i < 100 && failed.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, failed.size());
    }

    @Test
    public void deviceVerificationAndStartUpChecks() throws Exception {
        assertEquals(0, new JSONObject(sdk.checkUpdate(1, 1)).getInt("result"));
        WjObuStandIn wj = connectObu();
        // The registered OBU gives 0, an all-zero serial 16, and an empty serial -9.
        assertEquals(0, sdk.verifyDevOnline(wj.obuSn, "WJ", "SN1", "1.0", "66:77:88:99:AA:BB"));
        assertEquals(16, sdk.verifyDevOnline("0000000000000000", "WJ", "SN1", "1.0", ""));
        assertEquals(-9, sdk.verifyDevOnline("", "WJ", "SN1", "1.0", ""));
        // With the server stopped checkUpdate must fail; start then returns a URL that is set
        // again before the next calls.
        server.stop();
        assertTrue(new JSONObject(sdk.checkUpdate(1, 1)).getInt("result") != 0);
        sdk.setServerUrl(server.start());

        assertTrue(sdk.XLNetRequestEx(1, "native/echo", "{\"a\":1}").contains("\"echo\""));
        // an unregistered reader: the monitor checks the certificate again until it is stopped
        sdk.StartInitMonitor(app, "A1B2C3D4E5F6", "X", "local");
        // Waits up to about 5 s for the first boxverify request.
        for (int i = 0; i < 100 && server.requests.stream().noneMatch(r -> r.contains("boxverify")); i++) {
            Thread.sleep(50);
        }
        sdk.StopInitMonitor();
        // After stopping, 5.5 s pass, and the count must still be one, so no further check was
        // sent once the monitor was stopped.
        Thread.sleep(5500);
        assertEquals(server.requests.toString(), 1, server.requests.stream().filter(r -> r.contains("boxverify")).count());
        // started again: it checks once more
        server.readers.add("A1B2C3D4E5F6");
        sdk.StartInitMonitor(app, "A1B2C3D4E5F6", "X", "local");
        // After the reader is registered and the monitor restarted, the wait ends when a second
        // boxverify request arrives.
        for (int i = 0; i < 100 && server.requests.stream().filter(r -> r.contains("boxverify")).count() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, server.requests.stream().filter(r -> r.contains("boxverify")).count());
    }

    @Test
    public void verifyAppLogsTheSigningDigest() throws Exception {
        android.content.pm.PackageInfo info = Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // The signature's hex text 3082 is the two bytes 0x30 and 0x82. initContext must log a
        // message ending in their MD5 digest in uppercase hex.
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("3082")};
        sdk.initContext(app);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(
                com.soldavan.cardsdk.utils.Md5.getMessageDigest(new byte[]{0x30, (byte) 0x82}).toUpperCase())));
    }
}
