/*
 * Turns the JSON text of an API reply into a code, a message and a data value typed as object,
 * array or unknown, with fixed error codes when parsing fails. All parsing happens in
 * Builder.build; the private constructor only copies the builder's fields. One static
 * TokenExpireEvent is shared by every build. A "0003" reply posts it as a sticky EventBus event
 * once, and a "0000" reply clears it so that the next "0003" posts again.
 */
package com.pelrimex.sdk.common.http.api;

import android.text.TextUtils;

import com.pelrimex.sdk.common.event.TokenExpireEvent;
import com.pelrimex.sdk.etc.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    // 数据不存在为此类型
    public static final int TYPE_UNKNOWN = 0;
    // data对应值为json对象为此类型
    public static final int TYPE_JSONOBJECT = 1;
    // data对应值为json数组为此类型
    public static final int TYPE_JSONARRAY = 2;

    // 存储code属性信息
    private String code;
    // 存储message属性信息
    private String message;
    // 存储data属性里的object信息
    private Object data;
    // data属性的数值类型
    private int data_type;

    // 用于重新登录的状态
    private static TokenExpireEvent sTokenExpireEvent = null;

    public String getCode() { return this.code; }
    public String getDesc() { return this.message; }
    public int getDataType() { return this.data_type; }
    public Object getData() { return this.data; }

    /**
     * 判断是否返回成功状态
     * @return
     */
    public boolean isOKay() { return code.equals("0000"); }

    /**
     * 判断data是否为Json对象
     * @return
     */
    public boolean isJsonObject() { return data_type == TYPE_JSONOBJECT; }

    /**
     * 判断data是否为Json数组
     * @return
     */
    public boolean isJsonArray() { return data_type == TYPE_JSONARRAY; }

    private ApiResponse(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.data = builder.data;
        this.data_type = builder.data_type;
    }

    static public class Builder {
        /**
         * Code used when the reply has no "code" key.
         */
        private static final String DEFAULT_CODE = "999999";

        private String response;
        private String code;
        private String message;
        private Object data;
        private int data_type = TYPE_UNKNOWN;

        public Builder response(String response) {
            this.response = response;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder desc(String desc) {
            this.message = desc;
            return this;
        }

        public Builder datatype(int type) {
            this.data_type = type;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public ApiResponse build() {
            // At least one of response or code must be non-empty. With only code set, the values
            // given to code, desc, datatype and data are used unchanged. Every path leaves code
            // non-null, which isOKay relies on.
            if (TextUtils.isEmpty(response) && TextUtils.isEmpty(code)) {
                throw new IllegalArgumentException("Argument is null");
            } else if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A non-empty response wins: the parsed code and message replace any values
                    // set through code or desc.
                    code = jsonObject.optString("code", DEFAULT_CODE);
                    message = jsonObject.optString("message", "");

                    if (code.equals("0003")) {
                        if (sTokenExpireEvent == null) {
                            sTokenExpireEvent = new TokenExpireEvent(code, message);
                            EventBus.getDefault().postSticky(sTokenExpireEvent);
                        }
                    } else if (code.equals("0000")) {
                        if (sTokenExpireEvent != null) {
                            sTokenExpireEvent = null;
                        }
                    }

                    // opt returns null only for a missing key. A JSON null or a scalar, such as
                    // {"data":5}, lands in the last branch, giving TYPE_UNKNOWN and null data.
                    Object obj = jsonObject.opt("data");
                    if (obj != null) {
                        if (obj instanceof JSONObject) {
                            data = obj;
                            data_type = TYPE_JSONOBJECT;
                        } else if (obj instanceof JSONArray) {
                            data = obj;
                            data_type = TYPE_JSONARRAY;
                        } else {
                            data_type = TYPE_UNKNOWN;
                            data = null;

                            // These reads have no fallbacks, so on this path a missing code
                            // becomes "" rather than DEFAULT_CODE.
                            code = jsonObject.optString("code");
                            message = jsonObject.optString("message");
                        }
                    } else {
                        // Only logged: data and data_type keep whatever the builder held, which is
                        // null and TYPE_UNKNOWN by default.
                        LogUtil.error("has no key \"data\"");
                    }
                } catch (JSONException e) {
                    // json解析异常
                    e.printStackTrace();
                    LogUtil.error("api解析响应异常");

                    // Malformed JSON maps to code "900" with a fixed message; data_type is left as
                    // it was.
                    code = "900";
                    message = "结果数据非法，请稍后重试";
                    data = null;
                } catch (Exception e) {
                    // 其他未知异常
                    e.printStackTrace();

                    // Any other exception maps to "901" with the exception's message, which may be
                    // null.
                    code = "901";
                    message = e.getMessage();
                    data = null;
                }
            }

            return new ApiResponse(this);
        }
    }
}
