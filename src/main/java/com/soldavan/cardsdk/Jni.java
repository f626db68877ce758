package com.soldavan.cardsdk;

import com.soldavan.cardsdk.utils.EncryptUtils;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's network crypto and requests, in Java (its native library is absent). A request is
 * sealed under a fresh 24-character 3DES session key, and the key under the server's RSA modulus
 * (exponent 65537): the RSA block in hex, then the 3DES cipher in hex. The server answers under
 * the same session key.
 */
public class Jni {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean logEnabled;
    private static String localUri;
    private static BigInteger modulus;
    private static String sessionKey;

    public static void logEnable(int enable) {
        logEnabled = enable != 0;
    }

    public static String getVersion() {
        return "1.0";
    }

    public static void setLocalUri(String uri) {
        localUri = uri;
    }

    public static void setServModulus(String hexModulus) {
        modulus = new BigInteger(hexModulus, 16);
    }

    public static synchronized String EncryptNetReq(String plain, int len) {
        try {
            sessionKey = EncryptUtils.getRandomAlphaNum(24);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537))));
            byte[] sealedKey = rsa.doFinal(sessionKey.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(sealedKey).toUpperCase() + des(Cipher.ENCRYPT_MODE, sessionKey, plain);
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized String DecryptNetResp(String cipher, int len) {
        try {
            return des(Cipher.DECRYPT_MODE, sessionKey, cipher);
        } catch (Exception e) {
            return "";
        }
    }

    /** As EncryptNetReq, with the device's certificate number, its signature over random, and random. */
    public static String EncryptNetReqEx(String plain, int len, String certNo, String signHex, String random) {
        try {
            JSONObject sealed = new JSONObject();
            sealed.put("msg", EncryptNetReq(plain, len));
            sealed.put("cert", certNo);
            sealed.put("sign", signHex);
            sealed.put("random", random);
            return sealed.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The reply after its RSA block (256 hex), under the given session key. */
    public static String DecryptNetRespEx(String key, String cipher, int len) {
        try {
            return des(Cipher.DECRYPT_MODE, key, cipher.substring(256));
        } catch (Exception e) {
            return "";
        }
    }

    /** n random digits. */
    public static String getRandom(int n, String seed) {
        StringBuilder text = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            text.append(RANDOM.nextInt(10));
        }
        return text.toString();
    }

    public static String XLGetOnLineCert(String host, int port, String url, String json, int len) {
        return post(host, port, url, json);
    }

    public static String XLNetRequestEx(int type, String host, int port, String url, String params, int len) {
        return post(host, port, url, params);
    }

    /** 3DES (ECB, PKCS5): encrypts text to upper-case hex, or decrypts hex to text. */
    private static String des(int mode, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        }
        return new String(cipher.doFinal(Hex.decodeHex(text.toCharArray())), StandardCharsets.UTF_8);
    }

    /** Posts the JSON text to http://host:port + url (or to url when it is absolute); the reply body. */
    private static String post(String host, int port, String url, String json) {
        try {
            String address = url.startsWith("http") ? url : "http://" + host + ":" + port + url;
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
