package aldaria.etc.obu.protocol;

public class MessageHeader {
    int size;
    byte[] checksum = new byte[2];
    int sequence;

}
