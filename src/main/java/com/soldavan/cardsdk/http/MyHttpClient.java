/*
 * Sends HTTP POST requests for the card SDK through one shared instance and wraps them in several
 * encryption schemes. doPost and doHeaderPost do the transport: each builds a fresh
 * DefaultHttpClient with 60-second timeouts, returns the body of a 200 response with its lines
 * joined together, and turns any other status into an IOException. doHeaderPost also adds identity
 * headers and an HMAC-MD5 signature built from values kept in SharedPrefUtil, so the app id and
 * key must be stored there before it runs. The safe-post methods encrypt the outgoing text, call
 * one of these two methods, and decrypt the reply with the matching scheme.
 */
package com.soldavan.cardsdk.http;

import android.text.TextUtils;
import android.util.Log;

import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.utils.Base64;
import com.soldavan.cardsdk.utils.Ciphertext;
import com.soldavan.cardsdk.utils.EncryptUtils;
import com.soldavan.cardsdk.utils.HMacMD5;
import com.soldavan.cardsdk.utils.RSAUtils;
import com.soldavan.cardsdk.utils.Sdk3DES;
import com.soldavan.cardsdk.utils.SharedPrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class MyHttpClient {

    private DefaultHttpClient httpClient = null;

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout of every request
     * built here.
     */
    private static int TIMEOUT = 60000;

    private static Logger logger = Logger.getLogger(MyHttpClient.class);

    public static MyHttpClient instance() {
        return mClient;
    }

    /**
     * Created eagerly when the class loads, so instance() returns this object even though it is
     * declared above this field.
     */
    private static MyHttpClient mClient = new MyHttpClient();

    private MyHttpClient() {
    }

    public String doPost(String strURL) throws IOException, Exception {
        HttpPost httpPost = null;
        InputStream is = null;
        BufferedReader bufferedReader = null;
        // each call has its own client: the instance is shared by every caller
        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
        httpClient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);

        httpPost = new HttpPost(strURL);
        try {
            HttpResponse response = httpClient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, ends
            // in an IOException.
            if (code == 200) {
                HttpEntity httpEntity = response.getEntity();
                is = httpEntity.getContent();
                bufferedReader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder buffer = new StringBuilder();
                String line = "";
                // readLine strips line terminators, so a body of "ab\ncd" comes back as "abcd".
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } else {
                // The request is aborted here and the reference cleared, so the IOException catch
                // below sees null and does not abort it a second time; that catch still logs its
                // own message before rethrowing.
                httpPost.abort();
                httpPost = null;
                logger.e("连接异常 code=" + code);
                throw new IOException();
            }
        } catch (IOException e) {
            if (null != httpPost) {
                httpPost.abort();
            }
            logger.e("连接异常0");
            throw e;
        } catch (Exception ex) {
            if (null != httpPost) {
                httpPost.abort();
            }
            logger.e("连接异常1");
            throw ex;
        } finally {
            // Runs on success and failure alike. The reader and the stream are closed in separate
            // try blocks, so a failure closing the first still lets the second be tried.
            logger.i("http post 连接结束，回收端口");

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public String doHeaderPost(String strURL, List<BasicNameValuePair> params)
            throws IOException, Exception {
        HttpPost httpPost = null;
        InputStream is = null;
        BufferedReader bufferedReader = null;
        // each call has its own client: the instance is shared by every caller
        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
        httpClient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);

        // Read once, so the timestamp header and the signed text carry the same value; a second
        // call to currentTimeMillis could return a different one.
        String timestamp = String.valueOf(System.currentTimeMillis());
        httpPost = new HttpPost(strURL);
        httpPost.addHeader("os", "1");
        httpPost.addHeader("appid", SharedPrefUtil.getString("cardSdkId"));
        httpPost.addHeader("packages", CardSDK.getInstance().getPackageName());
        // The device id is made on first use from a random UUID with its hyphens removed, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000. It is
        // then stored so that later requests reuse it.
        if (TextUtils.isEmpty(SharedPrefUtil.getString("uuid"))) {
            String uuid = UUID.randomUUID().toString();
            uuid = uuid.replace("-", "");
            SharedPrefUtil.putString("uuid", uuid);
            httpPost.addHeader("deviceid", SharedPrefUtil.getString("uuid"));
        } else {
            httpPost.addHeader("deviceid", SharedPrefUtil.getString("uuid"));

        }
        httpPost.addHeader("timestamp", timestamp);
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        // sign: HMAC-MD5 over Base64 of os, appid, package, device id, timestamp and app key
        StringBuffer strTemp = new StringBuffer();
        // The leading 1 matches the os header. The pieces follow the header order with no
        // separators, and the app key is appended last.
        strTemp.append("1");
        try {
            strTemp.append(SharedPrefUtil.getString("cardSdkId"));
        } catch (Exception e) {
            Log.e("cardSdk:", "请配置appid");
            throw e;
        }
        strTemp.append(CardSDK.getInstance().getPackageName());
        strTemp.append(SharedPrefUtil.getString("uuid"));
        strTemp.append(timestamp);
        try {
            strTemp.append(SharedPrefUtil.getString("cardSdkKey"));
        } catch (Exception e) {
            Log.e("cardSdk:", "请配置appkey");
            throw e;
        }
        // The app key is used twice: as the last part of the signed text and as the HMAC key.
        String sign = HMacMD5.encryptHMAC2String(
                new String(Base64.encode(strTemp.toString().getBytes())),
                SharedPrefUtil.getString("cardSdkKey"));

        httpPost.addHeader("sign", sign);

        // With null params the POST carries only headers and no form body, which is how
        // doSDKSafeGetPubKey calls it.
        if (params != null) {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        }

        try {
            HttpResponse response = httpClient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                HttpEntity httpEntity = response.getEntity();
                is = httpEntity.getContent();
                bufferedReader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder buffer = new StringBuilder();
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } else {
                httpPost.abort();
                httpPost = null;
                logger.e("连接异常 code=" + code);
                throw new IOException();
            }
        } catch (IOException e) {
            if (null != httpPost) {
                httpPost.abort();
            }
            logger.e("连接异常0");
            throw e;
        } catch (Exception ex) {
            if (null != httpPost) {
                httpPost.abort();
            }
            logger.e("连接异常1" + ex.getLocalizedMessage() + "===" + ex.toString());
            throw ex;
        } finally {
            logger.i("http post 连接结束，回收端口");

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Encrypts values with Ciphertext, appends the result to the URL as the msg query parameter,
     * and posts it through doPost with no body. The reply is then decrypted with Ciphertext, and a
     * failure in either step is logged and rethrown.
     */
    public String doSDKSafePost(String strURL, String values)
            throws IOException, Exception {
        try {
            values = Ciphertext.encrypt(values);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        }
        strURL = strURL + "?msg=" + values;


        String strResult = doPost(strURL);
        try {
            strResult = Ciphertext.decrypt(strResult);

        } catch (Exception e) {
            e.printStackTrace();
            String errmsg = "解析Post返回值异常:" + e.getMessage();
            logger.e("%s", errmsg);
            throw e;
        }


        return strResult;
    }

    /**
     * Same flow as doSDKSafePost, but the encrypted text goes in the data query parameter.
     */
    public String doSDKSafePostData(String strURL, String datas)
            throws IOException, Exception {
        try {
            datas = Ciphertext.encrypt(datas);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        }
        strURL = strURL + "?data=" + datas;

        String strResult = doPost(strURL);
        try {
            strResult = Ciphertext.decrypt(strResult);

        } catch (Exception e) {
            e.printStackTrace();
            String errmsg = "解析Post返回值异常:" + e.getMessage();
            logger.e("%s", errmsg);
            throw e;
        }


        return strResult;
    }

    /**
     * Makes a signed header post with no form body. The literal APP_PUBKEY_INVALID is passed back
     * unchanged as a status, and any other reply is decrypted with 3DES in ECB mode using the
     * stored app key.
     */
    public String doSDKSafeGetPubKey(String strURL) throws IOException,
            Exception {

        String strResult;
        String pubKeyInvalid = "APP_PUBKEY_INVALID";
        String key = SharedPrefUtil.getString("cardSdkKey");
        try {
            strResult = doHeaderPost(strURL, null);
        } catch (Exception e) {
            String errmsg = "解密返回值异常:" + e.getMessage();
            throw e;
        }
        try {
            if (!strResult.equals(pubKeyInvalid)) {

                strResult = Sdk3DES.decryptThreeDESECB(strResult,
                        key);

            } else {
                strResult = pubKeyInvalid;
            }
        } catch (Exception e) {
            String errmsg = "解密返回值异常:" + e.getMessage();
            Log.e("httpclient req e:%s", e.toString());
            throw e;
        }

        return strResult;
    }

    /**
     * Uses hybrid encryption. A fresh 24-character alphanumeric string is RSA-encrypted with pk
     * and sent as key, and its bytes serve as the 3DES key for values. The characters are ASCII,
     * so UTF-8 gives exactly 24 bytes, the length of a three-key 3DES key.
     */
    public String doSDKSafePostHeaderData(String strURL,
                                          String pk, String values)
            throws IOException, Exception {
        String dataxor = null;
        String dataRsa = null;
        byte[] tmp3 = null;
        byte[] desKey = null;
        String randomStr = EncryptUtils.getRandomAlphaNum(24);
        try {
            dataRsa = RSAUtils.encrypt(randomStr, pk);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            desKey = randomStr.getBytes("UTF-8");
            tmp3 = EncryptUtils.encrypt3DES2Base64(values.getBytes("UTF-8"),
                    desKey);
            dataxor = new String(tmp3);
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The form carries versions=2.0 alongside the encrypted data and the wrapped key, and
        // doHeaderPost adds the signed headers.
        params.add(new BasicNameValuePair("versions", "2.0"));
        params.add(new BasicNameValuePair("data", dataxor));
        params.add(new BasicNameValuePair("key", dataRsa));
        String strResult = doHeaderPost(strURL, params);
        // The reply is Base64-decoded and then 3DES-decrypted with the same random key, so it is
        // expected to be encrypted under the key sent in this request.
        byte[] value = EncryptUtils.decryptBase64_3DES(strResult.getBytes("UTF-8"), desKey);

        return new String(value);
    }

}
