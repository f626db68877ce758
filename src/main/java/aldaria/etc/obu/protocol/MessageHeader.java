package aldaria.etc.obu.protocol;

public class MessageHeader {
    int major;
    byte[] pad = new byte[2];
    int minor;

}
