package aldaria.etc.obu.protocol;

public class ObuInfo {
    int length;
    int count;
    byte[] code = new byte[2];
    byte[] plate = new byte[10];
    byte[] entryTime = new byte[4];
    byte[] exitTime = new byte[4];
    byte[] stationId = new byte[4];
    byte[] channel = new byte[2];
    byte[] operatorId = new byte[4];

};
