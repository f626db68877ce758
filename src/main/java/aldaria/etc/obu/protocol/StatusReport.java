package aldaria.etc.obu.protocol;

public class StatusReport {
    int length;
    int count;

    byte[] code = new byte[2];
    byte[] time = new byte[4];
    byte[] area = new byte[2];
    byte[] route = new byte[2];
    byte[] status = new byte[8];
    byte level;
    byte flag;
    byte[] cardId = new byte[12];
    byte[] vehicleNo = new byte[2];
    byte[] axles = new byte[4];
    byte balance;
    byte errorCode;
    byte[] reserved = new byte[2];

};
