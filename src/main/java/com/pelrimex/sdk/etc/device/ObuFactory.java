/*
 * Stores a device tag in shared preferences through init, and create maps it to a driver: only a
 * tag containing WJ, in any letter case, yields the WJObu singleton, otherwise null.
 */
package com.pelrimex.sdk.etc.device;

import android.text.TextUtils;

import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

public class ObuFactory {

    private static final String OBU_DEV_TAG = "OBU_DEV_TAG";

    private ObuFactory(){

    }

    public static void init(String devTag){
        SDkSharedPrefUtil.putString(OBU_DEV_TAG, devTag);
    }

    public static BaseObu create(){
        BaseObu baseObu = null;
        String obuTag = SDkSharedPrefUtil.getString(OBU_DEV_TAG);
        if(!TextUtils.isEmpty(obuTag)){
            if(obuTag.toUpperCase().contains("WJ")){
                baseObu = WJObu.getInstance();
            }

        }

        return baseObu;
    }
}
