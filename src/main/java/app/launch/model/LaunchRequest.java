/*
 * Holds one parsed request: the func name, an optional LaunchParams and the failure callback id.
 * The success callback id passes through its setter and is dropped, so the failure id is the only
 * callback id that can be read back.
 */
package app.launch.model;

public class LaunchRequest {
    public String func;
    public LaunchParams params;
    public String failureCallBackId;

    public String getFailureCallBackId() {
        return failureCallBackId;
    }

    public void setParams(LaunchParams params) {
        this.params = params;
    }

    public void setSuccessCallBackId(String successCallBackId) {
        // the success callback id is not kept
    }

    public void setFailureCallBackId(String failureCallBackId) {
        this.failureCallBackId = failureCallBackId;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public LaunchParams getParams() {
        return params;
    }
}
