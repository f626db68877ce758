/*
 * Holds a part count, a part length and a two-byte sw, with no methods.
 */
package aldaria.etc.obu.protocol;

public class MessageHeader {
    int partCount;
    byte[] sw = new byte[2];
    int partLength;

}
