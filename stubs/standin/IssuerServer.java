/*
 * Stand-in for the ETC card issuer's server, which cannot be had here: an HTTP server on the
 * loopback address speaking the card SDK's transports (the public-key request and the biz_id
 * envelope of /xl-api/etc/sdk/api). It keeps its own state (registered OBUs, issue orders, issued
 * cards, notices) and computes every reply from the request and that state; the card and ESAM
 * commands it hands out carry MACs under the EtcCard keys, so the card and the OBU accept them.
 * Started by the tests and the start command, never by the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IssuerServer {

    /** An OBU the issuer knows: its serial, the plate it is issued to, and its state. */
    public static class Obu {
        public String plate;
        public boolean issued;
        public String activationStatus = "";
    }

    /** An issue order: the vehicle and the OBU it issues. */
    public static class Order {
        public String plate;
        public String plateColor;
        public String obuId;
        public String cardNo;
        public boolean registered;
    }

    /** The activation portal page (H5) the app opens: it calls the app's EtcApp interface. */
    public static final String PORTAL = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>ETC激活</title></head><body>"
            + "<h3>ETC OBU 激活</h3>"
            + "<p>手机号 <input id=\"phone\" value=\"13800000000\"></p>"
            + "<p>车牌号 <input id=\"plate\" value=\"鲁B54321\"></p>"
            + "<p>品牌 <select id=\"brand\"><option value=\"0\">0</option><option value=\"1\">1</option>"
            + "<option value=\"2\">2</option></select> <label><input type=\"checkbox\" id=\"pre\">预激活</label></p>"
            + "<button onclick=\"EtcApp.firstActivate(phone.value, plate.value, brand.value, pre.checked)\">首次激活</button> "
            + "<button onclick=\"EtcApp.installObu(brand.value)\">安装激活</button> "
            + "<button onclick=\"EventHandler.postMessage('launchWXMiniProgram', {userName: 'gh_etc_service', path: ''},"
            + " function (d) {}, function (e) { alert(e); })\">ETC服务小程序</button>"
            + "</body></html>";

    /** The SafePost transport key (shared with the card SDK's Ciphertext). */
    private static final byte[] TRANSPORT_KEY = "SdkSafePostTransportKey1".getBytes(StandardCharsets.UTF_8);

    private final String appId;
    private final String appKey;
    private final KeyPair keyPair;
    private HttpServer http;
    private int orderCount;

    public final Map<String, Obu> obus = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** Card numbers issued, and the second-activation requests awaiting audit (id, text). */
    public final List<String> issuedCards = new ArrayList<>();
    public final Map<String, String> auditPending = new HashMap<>();
    /** Every request received: biz_id and params. */
    public final List<String> requests = new ArrayList<>();
    /** Amounts paid online and waiting to be loaded onto each card (fen), by card number. */
    public final Map<String, Integer> pendingLoads = new HashMap<>();
    /** The plate and holder each online payment was made for, by card number. */
    public final Map<String, String[]> holders = new HashMap<>();
    /**
     * Loads granted and not yet proven (store_sn: card number and the TAC the card gives for it),
     * and the confirms received (store_sn, flag, tac).
     */
    public final Map<String, String[]> loads = new LinkedHashMap<>();
    public final List<String> confirms = new ArrayList<>();
    /** Payment orders (order number, state) and registered card readers. */
    public final Map<String, String> payOrders = new LinkedHashMap<>();
    public final List<String> readers = new ArrayList<>();
    /** biz_id refused with this code, for a refusal of the server's own (e.g. maintenance). */
    public final Map<String, String> refusals = new HashMap<>();
    /** biz_id whose requests fail on the server's side (HTTP 500), as when it is out of reach. */
    public final Set<String> unreachable = new HashSet<>();

    public IssuerServer(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free loopback port; the base URL the app is pointed at. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/xl-api/etc/sdk/api/pubkey", this::pubKey);
        http.createContext("/xl-api/etc/sdk/api", this::api);
        http.createContext("/h5/sdk/activate/", exchange -> reply(exchange, PORTAL));
        for (String api : new String[]{"/ltkbusiness/", "/ios/", "/selfpos/", "/upmporder/"}) {
            http.createContext(api, this::safePost);
        }
        http.createContext("/ltkuser/boxverify", this::native_);
        http.createContext("/native/", this::native_);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** An OBU of the issuer's stock. */
    public Obu registerObu(String serial) {
        Obu obu = new Obu();
        obus.put(serial, obu);
        return obu;
    }

    // ---- transports ----

    private boolean signed(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("appid");
        String text = "1" + id + exchange.getRequestHeaders().getFirst("packages")
                + exchange.getRequestHeaders().getFirst("deviceid")
                + exchange.getRequestHeaders().getFirst("timestamp") + appKey;
        String expected = hmacMd5(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), appKey);
        return appId.equals(id) && expected.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("sign"));
    }

    private void pubKey(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            reply(exchange, "APP_PUBKEY_INVALID");
            return;
        }
        try {
            JSONObject json = new JSONObject().put("code", "000000").put("message", "OK")
                    .put("data", new JSONObject().put("pubkey",
                            Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())));
            byte[] key = Arrays.copyOf(appKey.getBytes(StandardCharsets.UTF_8), 24);
            reply(exchange, Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
                    json.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        try {
            Map<String, String> form = form(read(exchange.getRequestBody()));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(form.get("key")));
            JSONObject envelope = new JSONObject(new String(des(Cipher.DECRYPT_MODE, key,
                    Base64.getDecoder().decode(form.get("data"))), StandardCharsets.UTF_8));
            String bizId = envelope.getString("biz_id");
            JSONObject params = envelope.getJSONObject("params");
            JSONObject answer;
            synchronized (this) {
                requests.add(bizId + " " + params);
                if (unreachable.contains(bizId)) {
                    throw new IOException(bizId + " unreachable");
                }
                answer = refusals.containsKey(bizId) ? result(refusals.get(bizId), "refused", null)
                        : handle(bizId, params);
            }
            reply(exchange, Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
                    answer.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    // ---- business ----

    private JSONObject handle(String bizId, JSONObject p) throws Exception {
        switch (bizId) {
            case "etc.bcard.device.auth":
                if (!obus.containsKey(p.optString("device_sn"))) {
                    return result("100001", "设备未登记", null);
                }
                return ok(new JSONObject().put("token", UUID.randomUUID().toString().replace("-", ""))
                        .put("mac", deviceKey(p.getString("device_sn"))));
            case "etc.sdk.obu.check": {
                Obu obu = obus.get(p.optString("obu_id"));
                if (obu == null) {
                    return result("130001", "OBU未登记", null);
                }
                Order order = new Order();
                order.plate = p.optString("plate_no");
                order.plateColor = p.optString("plate_color");
                order.obuId = p.optString("obu_id");
                String orderId = String.format("IO%08d", ++orderCount);
                orders.put(orderId, order);
                return ok(new JSONObject().put("mac", deviceKey(order.obuId)).put("order_id", orderId));
            }
            case "etc.issue.order.register":
            case "etc.issue.vehicle.verify":
            case "etc.vehicle.info.collect": {
                Order order = orders.get(p.optString("order_id"));
                if (order == null) {
                    return result("110001", "订单不存在", null);
                }
                order.registered = true;
                return ok(new JSONObject());
            }
            case "etc.acard.issue.apply2": {
                Order order = orders.get(p.optString("order_id"));
                if (order == null) {
                    return result("110001", "订单不存在", null);
                }
                if (issuedCards.contains(p.optString("card_no"))) {
                    return result("000002", "卡片已发行", null);
                }
                order.cardNo = p.optString("card_no");
                // the vehicle part of the issuer file: plate, user type, plate colour, class
                byte[] data = EtcCard.concat(Arrays.copyOf(gbk(order.plate), 12),
                        new byte[]{0, (byte) parseInt(order.plateColor), 1});
                return ok(new JSONObject().put("apdu", update(0x95, 0x1C, data, p.getString("random")))
                        .put("issue_sn", "IS" + p.optString("order_id")));
            }
            case "etc.acard.issue.confirm":
                if ("0".equals(p.optString("issue_result"))) {
                    issuedCards.add(p.optString("card_no"));
                }
                return ok(new JSONObject());
            case "etc.obu.issue.apply": {
                Order order = orders.get(p.optString("order_id"));
                Obu obu = obus.get(p.optString("obu_id"));
                if (order == null || obu == null) {
                    return result("130001", "OBU未登记", null);
                }
                if (obu.issued) {
                    return result("000002", "OBU已发行", null);
                }
                // system information: sign and expire dates, valid from today for ten years
                return ok(new JSONObject().put("apdu", update(0x81, 0x12, EtcCard.hex(tenYearsFromToday()), p.getString("random"))));
            }
            case "etc.obu.issue.date": {
                Order order = orders.get(p.optString("order_id"));
                if (order == null) {
                    return result("110001", "订单不存在", null);
                }
                // the vehicle information file of DF01: plate and colour
                byte[] data = EtcCard.concat(Arrays.copyOf(gbk(order.plate), 12), new byte[]{0, (byte) parseInt(order.plateColor)});
                return ok(new JSONObject().put("apdu", update(0x81, 0x00, data, p.getString("random"))));
            }
            case "etc.obu.issue.notice": {
                Order order = orders.get(p.optString("order_id"));
                if (order == null) {
                    return result("110001", "订单不存在", null);
                }
                if ("0".equals(p.optString("write_flag"))) {
                    Obu obu = obus.get(order.obuId);
                    obu.issued = true;
                    obu.plate = order.plate;
                }
                return ok(new JSONObject());
            }
            case "etc.sdk.obu.activate":
            case "etc.sdk.obu.preactivate":
            case "etc.obu.again.active.fast": {
                if (!obus.containsKey(p.optString("obu_id"))) {
                    return result("130001", "OBU未登记", null);
                }
                int state = bizId.equals("etc.sdk.obu.preactivate") ? 2 : 1;
                return ok(new JSONObject().put("apdu", update(0x81, 0x1A, new byte[]{(byte) state}, p.getString("random"))));
            }
            case "etc.obu.again.active": {
                if (!obus.containsKey(p.optString("obu_id"))) {
                    return result("130001", "OBU未登记", null);
                }
                String audit = auditPending.get(p.optString("request_id"));
                if (audit != null) {
                    return ok(new JSONObject().put("status", "4").put("audit_desc", audit));
                }
                return ok(new JSONObject().put("status", "2").put("audit_desc", "审核通过")
                        .put("apdu", update(0x81, 0x1A, new byte[]{1}, p.getString("random"))));
            }
            case "etc.sdk.obu.activate.notice":
            case "etc.obu.again.notice": {
                Obu obu = obus.get(p.optString("obu_id"));
                if (obu != null) {
                    obu.activationStatus = p.optString("status");
                }
                return result("000000", "OK", null);
            }
            case "etc.bcard.store.apply":
                return storeApply(p);
            case "etc.bcard.store.confirm": {
                confirms.add(p.optString("store_sn") + " " + p.optString("flag") + " " + p.optString("tac"));
                // the TAC of the credit proves the load: the payment is used up
                String[] load = loads.get(p.optString("store_sn"));
                if (load != null && load[1].equalsIgnoreCase(p.optString("tac"))) {
                    pendingLoads.remove(load[0]);
                    loads.remove(p.optString("store_sn"));
                }
                return ok(new JSONObject());
            }
            case "etc.obu.vehicle.verify":
            case "etc.obu.vehicle.verify.v2": {
                byte[] vehicle = secret(p.optString("secret_info"));
                boolean same = p.optString("plate_no").equals(plateOf(vehicle)) && parseInt(p.optString("plate_color")) == vehicle[13];
                return ok(new JSONObject().put("card_id", p.optString("card_id")).put("obu_id", p.optString("obu_sn"))
                        .put("result", same ? 0 : 1).put("result_desc", same ? "车辆信息一致" : "车辆信息不符"));
            }
            case "etc.obu.vehicle.info": {
                String obuSn = p.optString("obu_sn");
                if (obuSn.matches("[0-9A-Fa-f]{32}")) {
                    byte[] vehicle = secret(p.optString("secret_info"));
                    return ok(new JSONObject().put("plate_no", plateOf(vehicle)).put("plate_color", String.valueOf(vehicle[13])));
                }
                // a vehicle looked up by its plate
                for (Map.Entry<String, Obu> entry : obus.entrySet()) {
                    if (obuSn.equals(entry.getValue().plate)) {
                        return ok(new JSONObject().put("plate_no", obuSn).put("obu_id", entry.getKey()));
                    }
                }
                return result("130002", "车辆未登记", null);
            }
            case "etc.acard.postpone": {
                // valid from today for ten more years
                return ok(new JSONObject().put("apdu", update(0x95, 0x14, EtcCard.hex(tenYearsFromToday()), p.getString("random")).substring(10))
                        .put("list_no", "L" + p.optString("card_no")).put("waste_sn", "W" + System.currentTimeMillis()));
            }
            case "etc.card.valid.change":
                return ok(new JSONObject().put("apdu", update(0x95, 0x14,
                        EtcCard.hex(p.optString("enable_date") + p.optString("expire_date")), p.getString("random")).substring(10))
                        .put("list_no", "L" + p.optString("card_id")));
            case "etc.ltk.pin.unlock": {
                byte[] header = EtcCard.hex("8424000004");
                byte[] mac = EtcCard.mac(EtcCard.MAINTAIN_KEY, EtcCard.concat(EtcCard.hex(p.getString("random")), header));
                return ok(new JSONObject().put("apdu", EtcCard.hexOf(EtcCard.concat(header, mac))));
            }
            case "etc.bcard.info.query":
                return ok(new JSONObject().put("card_no", p.optString("card_no"))
                        .put("pending_load", pendingLoads.getOrDefault(p.optString("card_no"), 0)));
            case "etc.acard.postpone.confirm":
            case "etc.card.valid.change.confirm":
            case "etc.ltk.lose.back":
                return ok(new JSONObject());
            case "etc.card.psam.consume":
                return ok(new JSONObject().put("card_serial_num", p.optString("card_serial_num")));
            default:
                return result("999999", "未知业务:" + bizId, null);
        }
    }

    /** A load: MAC1 checked and MAC2 computed under the session key of the card's load key. */
    private JSONObject storeApply(JSONObject p) throws Exception {
        String deviceSn = p.optString("device_sn");
        String terminal = ((deviceSn.length() > 12 ? deviceSn.substring(deviceSn.length() - 12) : deviceSn) + "000000000000").substring(0, 12);
        String random = p.optString("random");
        int onlineSn = Integer.parseInt(p.optString("online_sn"), 16);
        byte[] key = EtcCard.sessionKey(EtcCard.LOAD_KEY, EtcCard.hex(random.substring(random.length() - 8)), onlineSn);
        Integer pending = pendingLoads.get(p.optString("card_no"));
        if (pending == null || pending != Long.parseLong(p.optString("store_money"))) {
            return result("110001", "订单不存在", null);
        }
        byte[] amount = int4(pending);
        byte[] mac1 = EtcCard.mac(key, EtcCard.concat(int4(Long.parseLong(p.optString("balance"))), amount,
                new byte[]{2}, EtcCard.hex(terminal)));
        if (!EtcCard.hexOf(mac1).equalsIgnoreCase(p.optString("mac1"))) {
            return result("100011", "MAC1校验失败", null);
        }
        String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        byte[] mac2 = EtcCard.mac(key, EtcCard.concat(amount, new byte[]{2}, EtcCard.hex(terminal), EtcCard.hex(time)));
        String storeSn = "S" + p.optString("order_sn");
        // the record the card writes for the credit, and its TAC
        byte[] record = EtcCard.concat(new byte[]{(byte) (onlineSn >> 8), (byte) onlineSn, 0, 0, 0}, amount,
                new byte[]{2}, EtcCard.hex(terminal), EtcCard.hex(time));
        loads.put(storeSn, new String[]{p.optString("card_no"), EtcCard.hexOf(EtcCard.tac(record))});
        return ok(new JSONObject().put("store_sn", storeSn).put("mac2", EtcCard.hexOf(mac2)).put("store_time", time));
    }

    /** The OBU's encrypted vehicle information: the challenge (8 bytes), then the file. */
    private static byte[] secret(String hex) {
        byte[] plain = decrypt(EtcCard.hex(hex));
        return Arrays.copyOfRange(plain, 8, plain.length);
    }

    private static byte[] decrypt(byte[] cipher) {
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EtcCard.concat(EtcCard.MAINTAIN_KEY,
                    Arrays.copyOf(EtcCard.MAINTAIN_KEY, 8)), "DESede"));
            return des.doFinal(cipher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plateOf(byte[] vehicle) {
        return new String(Arrays.copyOf(vehicle, 12), Charset.forName("GBK")).trim();
    }

    private static byte[] int4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * The SafePost transport: ?msg= (or ?data=) carries the JSON under the transport wrapper,
     * for some APIs sealed once more with an RSA-wrapped session key; the reply is wrapped too.
     */
    private void safePost(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String wrapped = query.substring(query.indexOf('=') + 1);
            String text = new String(des(Cipher.DECRYPT_MODE, TRANSPORT_KEY, EtcCard.hex(wrapped)), StandardCharsets.UTF_8);
            byte[] session = null;
            if (!text.startsWith("{")) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                session = rsa.doFinal(EtcCard.hex(text.substring(0, 256)));
                text = new String(des(Cipher.DECRYPT_MODE, session, EtcCard.hex(text.substring(256))), StandardCharsets.UTF_8);
            }
            String api = exchange.getRequestURI().getPath().substring(1);
            JSONObject answer;
            synchronized (this) {
                requests.add(api + " " + text);
                answer = refusals.containsKey(api) ? new JSONObject().put("code", refusals.get(api)).put("errmsg", "refused")
                        : safePost(api, new JSONObject(text));
            }
            if (answer.has("cipher") && session != null) {
                answer.put("cipher", EtcCard.hexOf(des(Cipher.ENCRYPT_MODE, session,
                        answer.getString("cipher").getBytes(StandardCharsets.UTF_8))));
            }
            reply(exchange, EtcCard.hexOf(des(Cipher.ENCRYPT_MODE, TRANSPORT_KEY, answer.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private JSONObject safePost(String api, JSONObject p) throws Exception {
        JSONObject ok = new JSONObject().put("code", "000000").put("errmsg", "OK");
        switch (api) {
            case "ltkbusiness/appstart":
                return ok.put("pubkey", ((java.security.interfaces.RSAPublicKey) keyPair.getPublic()).getModulus().toString(16))
                        .put("paymerno", "M" + appId).put("paykey", Integer.toHexString(appKey.hashCode()));
            case "ios/devAuthen":
                if (!obus.containsKey(p.optString("devid"))) {
                    return new JSONObject().put("code", "100001").put("errmsg", "设备未登记");
                }
                return ok.put("data", new JSONObject().put("mac", deviceKey(p.getString("devid")))
                        .put("authendata", String.format("%016d", Math.abs(UUID.randomUUID().getLeastSignificantBits() % 10000000000000000L))));
            case "ltkbusiness/cardmessage": {
                String cardNo = p.optString("cardno");
                Integer amount = pendingLoads.get(cardNo);
                if (amount == null) {
                    return new JSONObject().put("code", "100003").put("errmsg", "无待圈存金额");
                }
                // the plate and holder paid for, else the plate the card was issued to
                String[] holder = holders.get(cardNo);
                if (holder == null) {
                    holder = new String[]{"", ""};
                    for (Order order : orders.values()) {
                        if (cardNo.equals(order.cardNo) && issuedCards.contains(cardNo)) {
                            holder[0] = order.plate;
                        }
                    }
                }
                return ok.put("cipher", new JSONObject().put("storemoney", String.valueOf(amount)).put("adjustmoney", "0")
                        .put("vlp", java.net.URLEncoder.encode(holder[0], "GBK"))
                        .put("username", java.net.URLEncoder.encode(holder[1], "UTF-8")).toString());
            }
            case "ltkbusiness/storeback":
                return ok.put("cipher", "reversed " + p.optString("cardno") + " " + p.optString("onlinesn"));
            case "upmporder/getnumber": {
                String orderNo = String.format("PO%08d", payOrders.size() + 1);
                payOrders.put(orderNo, "NOTPAY " + p.optString("PayMoney"));
                return ok.put("cipher", new JSONObject().put("orderno", orderNo).put("urlonlypay", "http://127.0.0.1/pay/" + orderNo).toString());
            }
            case "selfpos/selposordersub":
                if (!payOrders.containsKey(p.optString("orderno"))) {
                    return new JSONObject().put("code", "200001").put("errmsg", "订单不存在");
                }
                payOrders.put(p.optString("orderno"), "SUCCESS " + payOrders.get(p.optString("orderno")).split(" ")[1]);
                return ok;
            case "selfpos/selposorderchk":
            case "ltkbusiness/PaySysQry": {
                String orderNo = p.has("orderno") ? p.optString("orderno") : p.optString("wastesn");
                String state = payOrders.get(orderNo);
                if (state == null) {
                    return new JSONObject().put("code", "200001").put("errmsg", "订单不存在");
                }
                return ok.put("orderno", orderNo).put("tradestate", state.split(" ")[0]).put("reloadamt", state.split(" ")[1]);
            }
            case "selfpos/getparm":
                return ok.put("cardreaderno", p.optString("cardreaderno")).put("posid", p.optString("posid"));
            default:
                return new JSONObject().put("code", "999999").put("errmsg", "未知接口:" + api);
        }
    }

    /** The native requests: the certificate check of a card reader, and plain requests. */
    private void native_(HttpExchange exchange) throws IOException {
        try {
            JSONObject p = new JSONObject(read(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            JSONObject answer;
            synchronized (this) {
                requests.add(path + " " + p);
                if (path.endsWith("boxverify")) {
                    boolean known = readers.contains(p.optString("cardreaderno"));
                    answer = new JSONObject().put("result", known ? 0 : 1).put("desc", known ? "OK" : "读卡器未登记");
                } else {
                    answer = new JSONObject().put("result", 0).put("desc", "OK").put("echo", p);
                }
            }
            reply(exchange, answer.toString());
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** The device key the issuer gives a device: 3DES of its serial under the maintenance key. */
    public static String deviceKey(String serial) {
        byte[] block = Arrays.copyOf(serial.getBytes(StandardCharsets.UTF_8), 8);
        return EtcCard.hexOf(EtcCard.crypt("DESede", EtcCard.MAINTAIN_KEY, block));
    }

    /** UPDATE BINARY with MAC (04 D6 80|sfi offset): the MAC binds the card's random. */
    private static String update(int sfiByte, int offset, byte[] data, String random) {
        byte[] header = {0x04, (byte) 0xD6, (byte) sfiByte, (byte) offset, (byte) (data.length + 4)};
        byte[] mac = EtcCard.mac(EtcCard.MAINTAIN_KEY, EtcCard.concat(EtcCard.hex(random), header, data));
        return EtcCard.hexOf(EtcCard.concat(header, data, mac));
    }

    /** Today and the same day ten years on, yyyyMMdd each. */
    private static String tenYearsFromToday() {
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        return today + (Integer.parseInt(today.substring(0, 4)) + 10) + today.substring(4);
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return result("000000", "OK", data);
    }

    private static JSONObject result(String code, String message, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("message", message);
            return data == null ? json : json.put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] gbk(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }

    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private static String hmacMd5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return EtcCard.hexOf(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
