package aldaria.etc.obu.protocol;

public class TimeInfo {
    int length;
    int count;
    byte[] code = new byte[2];
    byte[] timestamp = new byte[4];
}
