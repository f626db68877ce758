package aldaria.etc.obu.protocol;

public class TimeInfo {
    int major;
    int minor;
    byte[] pad = new byte[2];
    byte[] timestamp = new byte[4];
}
