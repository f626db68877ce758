/*
 * Holds a length, a count and several small fixed-size byte fields, with no methods.
 */
package aldaria.etc.obu.protocol;

public class RouteReply {
    int length;
    int count;
    byte kind;
    byte[] code = new byte[2];
    byte[] area = new byte[2];
    byte[] balance = new byte[4];
    byte[] flag = new byte[3];
    byte[] cardSerial = new byte[6];
    byte[] plate = new byte[3];
    byte[] time = new byte[4];

};
