/*
 * Holds a message as plain fields and fixed-size byte buffers, with no behaviour of its own.
 */
package aldaria.etc.obu.protocol;

public class AppMessage {
    int length;
    byte[] data = new byte[1024];
    int count;
    byte[] code = new byte[2];
    byte[] payload = new byte[20];
    byte[] signature = new byte[32];

    byte type;
    byte status;
    byte level;

}
