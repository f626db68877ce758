/*
 * A plain holder of a part count and length, a two-byte sw and many fixed-size byte fields. It has
 * no methods and no field has an access modifier, so only code in this package can fill and read
 * them.
 */
package aldaria.etc.obu.protocol;

public class DeviceStatus {
    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte recordType;
    byte recordFlag;
    byte[] firstBlock = new byte[20];
    byte[] secondBlock = new byte[32];
    byte trailer;
    byte[] area = new byte[2];
    byte[] station = new byte[2];
    byte[] time = new byte[4];
    byte[] plate = new byte[9];
    byte vehicle;
    byte kind;
    byte priority;
    byte mode;
    byte version;
    byte[] reserved = new byte[3];
    byte type;
    byte status;
    byte[] checksum = new byte[12];
    byte[] reserved2 = new byte[4];

}
