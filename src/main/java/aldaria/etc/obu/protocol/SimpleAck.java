package aldaria.etc.obu.protocol;

public class SimpleAck {

    int length;
    int count;
    byte[] code = new byte[2];

};
