/*
 * A package-private holder of part count and length, a two-byte sw and several small fixed-size
 * byte arrays, with no behaviour.
 */
package aldaria.etc.obu.protocol;

public class ObuInfo {
    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte[] payload = new byte[4];
    byte[] plate = new byte[10];
    byte[] entryTime = new byte[4];
    byte[] exitTime = new byte[4];
    byte[] stationId = new byte[4];
    byte[] channel = new byte[2];
    byte[] operatorId = new byte[4];

};
