/*
 * Tests CardService over WjObuStandIn installed on the Robolectric application. setUp clears the
 * static adapter and scan filters in BleCommonVariable2, installs the device and connects through
 * WJBleAPIQL. Each test then calls the CardService singleton and checks its ServiceStatus codes,
 * the filled data objects and the card state on obu. tearDown closes the link before removing the
 * device, so the next test installs and connects afresh.
 */
package com.aldaria.etcble.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.aldaria.etcble.data.AppRecord;
import com.aldaria.etcble.data.CardBasicInfo;
import com.aldaria.etcble.data.CardExtraInfo;
import com.aldaria.etcble.data.CardInfo;
import com.aldaria.etcble.data.CreditMacResult;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import aldaria.etc.obu.bean.CardTransactionRecord;
import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import standin.EtcCard;
import standin.WjObuStandIn;

@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {

    private WjObuStandIn obu;
    private WJBleAPIQL api;
    private final CardService service = CardService.getInstance();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process: its own adapter, no scan filter
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        obu = WjObuStandIn.install(app, "WJ-OBU-02", "22:33:44:55:66:77");
        api = WJBleAPIQL.getInstance(app);
        // Every test relies on this connect, and a nonzero code fails in setUp before any test
        // body runs.
        assertOk(api.contDev(new DeviceInfo()));
    }

    @After
    public void tearDown() {
        api.closeDev();
        obu.remove();
    }

    private static void assertOk(ServiceStatus status) {
        // The whole status is the failure message, so a failing code shows alongside its info.
        assertEquals(status.toString(), 0, status.getServiceCode());
    }

    @Test
    public void readsCardInformationWithBalance() {
        CardInfo info = new CardInfo();
        assertOk(service.getCardInformation2(info));
        assertEquals("37012301000012345678", info.getCardNo());
        // The user id is compared after trim, so trailing padding in the field does not affect the
        // check.
        assertEquals("鲁A12345", info.getUserId().trim());
        assertEquals(10000, info.getBalance());
        assertEquals("40", info.getCardVersion());
    }

    @Test
    public void readsOwnerRecordAndSystemInfo() {
        CardBasicInfo owner = new CardBasicInfo();
        assertOk(service.readCardOwnerRecord2(owner));
        assertEquals("张三", owner.getName());
        assertEquals("370101199001011234", owner.getEnglishName());
        CardExtraInfo sys = new CardExtraInfo();
        assertOk(service.getSysInfo2(sys));
        assertEquals("1122334455667788", sys.getDate());
        assertEquals("01", sys.getFlag());
    }

    @Test
    public void loadsCardThenListsTransactionAndConsumeRecords() {
        CreditMacResult mac = new CreditMacResult();
        // The first load step uses amount 500, terminal 010203040506 and PIN 123456. It fills mac
        // with the trade serial and the ex info used below to derive the session key.
        assertOk(service.loadCreditGetMac("", 500, "010203040506", "123456", "02", "01", mac));
        // the issuer's side: MAC2 under the session key of the card's random and online serial
        byte[] key = EtcCard.sessionKey(EtcCard.LOAD_KEY, EtcCard.hex(mac.getTradeSerial()),
                Integer.parseInt(mac.getExInfo(), 16));
        String dateTime = "20261217120000";
        // The MAC2 input is 000001F4 (500 in hex), then 02, then the terminal 010203040506, then
        // dateTime. loadCreditWriteCard2 takes dateTime followed by the MAC2 hex.
        byte[] mac2 = EtcCard.mac(key, EtcCard.hex("000001F402010203040506" + dateTime));
        assertOk(service.loadCreditWriteCard2(dateTime + EtcCard.hexOf(mac2)));
        // The balance goes from 10000 to 10000 + 500 = 10500.
        assertEquals(10500, obu.card.balance);

        List records = new ArrayList();
        // With PIN 123456 and a limit of 20, the single record matches the load: amount 500, type
        // 02, the terminal, and dateTime split into an 8-digit date and a 6-digit time.
        assertOk(service.readCardTransactionRecord2("123456", 20, records));
        assertEquals(1, records.size());
        CardTransactionRecord record = (CardTransactionRecord) records.get(0);
        assertEquals("500", record.transAmount);
        assertEquals("02", record.transType);
        assertEquals("010203040506", record.terminalNo);
        assertEquals("20261217", record.transDate);
        assertEquals("120000", record.transTime);

        List consume = new ArrayList();
        assertOk(service.readCardConsumeRecord2(1, consume));
        assertEquals("aa", ((AppRecord) consume.get(0)).getAppType());
    }

    @Test
    public void refusesWrongPinAndWrongMac2() {
        // A PIN of 654321 instead of 123456 gets 15003 on the first step.
        assertEquals(15003, service.loadCreditGetMac("", 1, "010203040506", "654321", "02", "01",
                new CreditMacResult()).getServiceCode());
        assertOk(service.loadCreditGetMac("", 1, "010203040506", "123456", "02", "01", new CreditMacResult()));
        // After a good first step, a MAC2 of all zeros gets 16002 and the balance stays 10000. The
        // two-character input "00" gets 16001.
        assertEquals(16002, service.loadCreditWriteCard2("2026121712000000000000").getServiceCode());
        assertEquals(10000, obu.card.balance);
        assertEquals(16001, service.loadCreditWriteCard2("00").getServiceCode());
    }

    @Test
    public void readsEsamRandomAndIssuesObu() {
        ServiceStatus random = service.getESAMRandom2();
        assertOk(random);
        // The ESAM random comes back as 8 hex characters.
        assertEquals(8, random.getServiceInfo().length());
        // obuIssue2 refuses "0011" with 17001 and accepts "0084000004".
        assertEquals(17001, service.obuIssue2("0011").getServiceCode());
        assertOk(service.obuIssue2("0084000004"));
    }
}
