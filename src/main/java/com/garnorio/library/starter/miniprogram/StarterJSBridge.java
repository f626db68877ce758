/*
 * Connects a WebView page to native code; the only request it acts on is launchWXMiniProgram.
 * addJavascriptInterface must run first so the bridge keeps the WebView and the page gets a
 * window.MiniProgramStarter object. onPageStarted then injects a script whose
 * EventHandler.postMessage sends calls to that object as JSON. The Java postMessage parses that
 * JSON and hands matching requests to WebViewBridge.
 */
package com.garnorio.library.starter.miniprogram;

import app.launch.model.LaunchRequest;
import app.miniprogram.bridge.RequestParser;
import app.miniprogram.bridge.WebViewBridge;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class StarterJSBridge {

    /**
     * Set only by addJavascriptInterface; postMessage ignores every request while it is null.
     */
    public WebView mWebView;

    @SuppressLint("AddJavascriptInterface")
    public void addJavascriptInterface(WebView webView) {
        Log.e("BRIDGE", "addJavascriptInterface:" + webView);
        if (webView != null) {
            mWebView = webView;
            // The name must stay "MiniProgramStarter", since the injected script calls
            // window.MiniProgramStarter.postMessage.
            webView.addJavascriptInterface(this, "MiniProgramStarter");
        }
    }

    /**
     * Runs on each page start because a newly loaded page begins without the injected EventHandler
     * and BridgeEvent objects.
     */
    public void onPageStarted(WebView webView) {
        Log.e("BRIDGE", "onPageStarted:" + webView);
        if (webView != null) {
            // EventHandler.postMessage registers each given callback under an ID of funcName plus
            // "_successCallBack" or "_failureCallBack", adding it only if that ID has no listener
            // yet, so the first callback for a function stays in use until removeAllCallBacks
            // empties the map. The message carries only the IDs of callbacks actually passed, e.g.
            // postMessage('launchWXMiniProgram', p, ok) sends func, params and successCallBackID
            // 'launchWXMiniProgram_successCallBack'.
            WebViewBridge.evaluateScript(webView,
                    "var EventHandler ={\n    postMessage:function(funcName,params,successCallBack,failureCallBack){\n        var message;\n        var successCallBackID = funcName + '_' + 'successCallBack';\n        var failureCallBackID = funcName + '_' + 'failureCallBack';\n        if (successCallBack){\n            if(!BridgeEvent._listeners[successCallBackID]){\n                BridgeEvent.addEvent(successCallBackID, function(data){\n                    successCallBack(data);\n                });\n            }\n        }\n        if (failureCallBack){\n            if(!BridgeEvent._listeners[failureCallBackID]){\n                BridgeEvent.addEvent(failureCallBackID, function(data){\n                    failureCallBack(data);\n                });\n            }\n        }\n        if(successCallBack && failureCallBack){\n            message = {'func':funcName,'params':params,'successCallBackID':successCallBackID,'failureCallBackID':failureCallBackID};\n            \n        }else if(successCallBack && !failureCallBack){\n            message = {'func':funcName,'params':params,'successCallBackID':successCallBackID};\n        }else if(failureCallBack && !successCallBack){\n            message = {'func':funcName,'params':params,'failureCallBackID':failureCallBackID};\n        }\n        else{\n            message = {'func':funcName,'params':params};\n            \n        }\n        window.MiniProgramStarter.postMessage(JSON.stringify(message));\n    },\n    callBack:function(callBackID,data){\n        BridgeEvent.fireEvent(callBackID,data);\n    },\n    removeAllCallBacks:function(data){\n        BridgeEvent._listeners ={};\n    }\n};\nvar BridgeEvent = {\n    \n    _listeners: {},\n        \n        \n    addEvent: function(type, fn) {\n        if (typeof this._listeners[type] === \"undefined\") {\n            this._listeners[type] = [];\n        }\n        if (typeof fn === \"function\") {\n            this._listeners[type].push(fn);\n        }\n        \n        return this;\n    },\n        \n        \n    fireEvent: function(type,param) {\n        var arrayEvent = this._listeners[type];\n        if (arrayEvent instanceof Array) {\n            for (var i=0, length=arrayEvent.length; i<length; i+=1) {\n                if (typeof arrayEvent[i] === \"function\") {\n                    arrayEvent[i](param);\n                }\n            }\n        }\n        \n        return this;\n    },\n        \n    removeEvent: function(type, fn) {\n        var arrayEvent = this._listeners[type];\n        if (typeof type === \"string\" && arrayEvent instanceof Array) {\n            if (typeof fn === \"function\") {\n                for (var i=0, length=arrayEvent.length; i<length; i+=1){\n                    if (arrayEvent[i] === fn){\n                        this._listeners[type].splice(i, 1);\n                        break;\n                    }\n                }\n            } else {\n                delete this._listeners[type];\n            }\n        }\n        \n        return this;\n    }\n};");
        }
    }

    /**
     * Called from page JavaScript with the string built by EventHandler.postMessage; the request
     * is dropped if no WebView is attached or the string is null or empty.
     */
    @JavascriptInterface
    public void postMessage(String requestJson) {
        Log.e("BRIDGE", "postMessage:" + requestJson);
        if (mWebView != null && !TextUtils.isEmpty(requestJson)) {
            LaunchRequest launchRequest = RequestParser.parse(requestJson);
            String funcType = launchRequest.getFunc();
            // Any other func value is parsed and then ignored.
            if ("launchWXMiniProgram".equals(funcType)) {
                WebViewBridge.launchMiniProgram(mWebView, launchRequest);
            }
        }
    }
}
