/*
 * A flat holder of part count and length, a two-byte sw and a long series of single bytes and
 * fixed-size byte arrays. It has no methods and no access modifiers, so only code in this package
 * fills these fields, which stay zero until then.
 */
package aldaria.etc.obu.protocol;

public class StatusReport {
    int partCount;
    int partLength;

    byte[] sw = new byte[2];
    byte[] obuStatus = new byte[4];
    byte[] serial = new byte[2];
    byte[] overdraft = new byte[2];
    byte timestamp;
    byte[] version = new byte[8];
    byte flags;
    byte[] obuId = new byte[12];
    byte[] signature = new byte[2];
    byte[] encryptedFlag = new byte[4];
    byte terminalSerial;
    byte[] time = new byte[4];
    byte[] area = new byte[2];
    byte[] route = new byte[2];
    byte[] status = new byte[8];
    byte level;
    byte flag;
    byte[] cardId = new byte[12];
    byte[] vehicleNo = new byte[2];
    byte[] axles = new byte[4];
    byte balance;
    byte errorCode;
    byte[] reserved = new byte[2];

};
