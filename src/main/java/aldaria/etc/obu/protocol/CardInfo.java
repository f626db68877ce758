package aldaria.etc.obu.protocol;

public class CardInfo {

    byte type;
    byte state;
    byte[] id = new byte[16];
    byte[] version = new byte[2];
    byte[] mac = new byte[6];

}
