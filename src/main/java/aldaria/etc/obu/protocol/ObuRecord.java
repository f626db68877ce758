/*
 * A plain record of byte fields with no methods. Most fields are public, but cardSerial,
 * partLength, partCount, mode, version, reserved and flags have no modifier, so only this package
 * can reach them. Each array is allocated at its fixed size up front.
 */
package aldaria.etc.obu.protocol;

public class ObuRecord {
    public byte[] obuId = new byte[8];
    public byte channel;
    public byte[] sw = new byte[2];

    public byte[] serial = new byte[8];
    public byte serialType;
    public byte vehicleType;
    byte[] cardSerial = new byte[4];

    public byte[] vehicleClass = new byte[2];
    int partLength;
    int partCount;

    public byte[] userId = new byte[4];
    public byte[] timestamp = new byte[4];

    public byte[] signature = new byte[12];
    public byte level;
    byte mode;
    byte version;

    public byte priority;
    byte[] reserved = new byte[2];
    int flags;

}
