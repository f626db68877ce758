package aldaria.etc.obu.protocol;

public class RouteInfo {
    int length;
    int count;
    byte[] code = new byte[2];
    byte[] area = new byte[2];
    byte[] plate = new byte[3];
    byte kind;
    byte[] balance = new byte[4];
    byte[] cardSerial = new byte[6];
    byte[] time = new byte[4];
    byte[] flag = new byte[3];

}
