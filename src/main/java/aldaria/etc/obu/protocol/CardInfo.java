/*
 * Holds two single bytes and three fixed-size byte arrays, with no methods.
 */
package aldaria.etc.obu.protocol;

public class CardInfo {

    byte tagCcValue;
    byte tagC2Value;
    byte[] tagC0Data = new byte[16];
    byte[] tagC1Data = new byte[2];
    byte[] tagC5Data = new byte[6];

}
