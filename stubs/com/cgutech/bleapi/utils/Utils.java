/*
 * Stand-in for the CG SDK's hex helper, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.bleapi.utils;

import standin.EtcCard;

public class Utils {

    public static byte[] hexStringTobytes(String hex) {
        return EtcCard.hex(hex);
    }
}
