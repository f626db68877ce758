/*
 * Turns a JSON request string into a LaunchRequest, reading func, both callback ids and an
 * optional params object. optString yields an empty string for a missing key. Invalid JSON is
 * caught, and the request is returned with only the fields set before the failure.
 */
package app.miniprogram.bridge;

import app.launch.model.LaunchParams;
import app.launch.model.LaunchRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParser {

    public static LaunchRequest parse(String request) {
        LaunchRequest launchRequest = new LaunchRequest();
        try {
            JSONObject jsonObject = new JSONObject(request);
            launchRequest.setFunc(jsonObject.optString("func"));
            launchRequest.setSuccessCallBackId(jsonObject.optString("successCallBackID"));
            launchRequest.setFailureCallBackId(jsonObject.optString("failureCallBackID"));
            // params stays null when the key is missing or is not an object, and launchMiniProgram
            // then stops without any callback.
            JSONObject params = jsonObject.optJSONObject("params");
            if (params != null) {
                LaunchParams launchParams = new LaunchParams();
                launchParams.setUserName(params.optString("userName"));
                launchParams.setMiniProgramType(params.optString("miniProgramType"));
                launchParams.setPath(params.optString("path"));
                launchRequest.setParams(launchParams);
            }
        } catch (JSONException e) {
        }
        return launchRequest;
    }
}
