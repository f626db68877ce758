/*
 * Provides a second shared HTTP client built on HttpURLConnection, with a 10-second connect
 * timeout and a 20-second read timeout. doPost sends a POST to the given URL and returns the body
 * of a 200 response with its line breaks removed, throwing an IOException for any other status.
 * doSDKSafePost wraps doPost with Ciphertext encryption of the msg query parameter and decryption
 * of the reply. SDKHttpPostEx hands the request to CardSDK instead of using this class's own
 * transport.
 */
package com.soldavan.cardsdk.http;

import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.utils.Ciphertext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttpClientUrlConn {

    private HttpURLConnection conn = null;

    private static int TIMEOUT = 10 * 1000;
    private static int READ_TIMEOUT = 20 * 1000;

    private static Logger logger = Logger
            .getLogger(MyHttpClientUrlConn.class);

    public static MyHttpClientUrlConn instance() {
        return mClient;
    }

    /**
     * Created eagerly at class load, so instance() returns this object to every caller.
     */
    private static MyHttpClientUrlConn mClient = new MyHttpClientUrlConn();

    private MyHttpClientUrlConn() {

    }

    public String doPost(String strURL) throws IOException, Exception {
        URL url = new URL(strURL);
        // each call has its own connection: the instance is shared by every caller
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");


        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setUseCaches(false);

        // getResponseCode is the call that sends the request and blocks for the status line, so
        // the timeouts above must be set before it.
        int ResponseCode = conn.getResponseCode();

        if (ResponseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = conn.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));

            StringBuilder buffer = new StringBuilder();
            String line = "";
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                inputStream.close();
                throw e;
            } finally {
                // The stream is closed and the connection disconnected whether reading succeeded
                // or not.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    conn.disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            return buffer.toString();
        } else {
            logger.e("连接异常 code=" + ResponseCode);
            conn.disconnect();
        }
        // Reached only on a non-200 status, after the connection has been disconnected.
        throw new IOException();
    }

    public String doSDKSafePost(String strURL, String values)
            throws IOException, Exception {
        // A null or empty input returns an empty string without sending any request.
        if (values == null || values.equals("")) {
            logger.e("Http网络请求参数为空");
            return "";
        }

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

            strResult = "解析Post返回值异常:" + e.getMessage();
            logger.e("%s", strResult);
            throw e;
        }


        return strResult;
    }

    /**
     * Checks both inputs and returns an empty string with no request when either is null or empty.
     * Otherwise it delegates to CardSDK's XLNetRequestEx and turns a null or empty result into a
     * MyException.
     */
    public String SDKHttpPostEx(int businessId,
                                String strURL, String values) throws IOException, MyException, Exception {
        if (values == null || values.equals("")) {
            logger.e("Http网络请求参数为空");
            return "";
        }

        if (strURL == null || strURL.equals("")) {
            logger.e("业务空间为空");
            return "";
        }

        String strResult = CardSDK.instance().XLNetRequestEx(
                businessId, strURL, values);
        if (strResult == null || strResult.equals("")) {
            throw new MyException("Jni执行网络请求失败");
        }

        return strResult;
    }
}
