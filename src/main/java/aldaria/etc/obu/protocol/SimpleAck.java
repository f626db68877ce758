/*
 * A package-private holder of part count and length, a two-byte sw and fixed-size byte fields,
 * with no behaviour.
 */
package aldaria.etc.obu.protocol;

public class SimpleAck {

    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte[] onlineSn = new byte[2];
    byte[] overdrawLimit = new byte[3];
    byte[] transAmount = new byte[4];
    byte transType;
    byte[] terminalNo = new byte[6];
    byte[] transDate = new byte[4];
    byte[] transTime = new byte[3];

};
