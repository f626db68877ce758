/*
 * A flat holder of part count and length, a two-byte sw and a long run of fixed-size byte fields.
 * It has no methods and every array is allocated at construction, so all fields stay zero until
 * code in this package fills them.
 */
package aldaria.etc.obu.protocol;

public class RouteInfo {
    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte status;
    byte issueState;
    byte cardType;
    byte[] versionCode = new byte[2];
    byte[] networkCode = new byte[2];
    byte userType;
    byte[] serialNumber = new byte[4];
    byte vehicleClass;
    byte vehicleUse;
    byte[] plateNumber = new byte[9];
    byte[] plateSuffix = new byte[3];
    byte mode;
    byte[] contractNumber = new byte[12];
    byte[] validity = new byte[4];
    byte[] area = new byte[2];
    byte[] plate = new byte[3];
    byte kind;
    byte[] balance = new byte[4];
    byte[] cardSerial = new byte[6];
    byte[] time = new byte[4];
    byte[] flag = new byte[3];

}
