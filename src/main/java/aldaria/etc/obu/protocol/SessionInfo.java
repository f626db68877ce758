/*
 * Public fields for a session record: single bytes plus byte arrays preallocated to fixed sizes,
 * none of which this class sets itself.
 */
package aldaria.etc.obu.protocol;

/* 会话密钥信息 */
public class SessionInfo {
    public byte kind;
    public byte index;
    public byte flag;
    public byte[] signature = new byte[4];
    public byte[] version = new byte[2];
    public byte[] nonce = new byte[4];
    public byte[] uid = new byte[8];
    public byte[] mac = new byte[2];
    public byte[] key = new byte[8];
    public byte[] cardSerial = new byte[12];

};
