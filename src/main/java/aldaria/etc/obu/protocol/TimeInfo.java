/*
 * Holds a part count and length, a two-byte sw and a four-byte timestamp buffer.
 */
package aldaria.etc.obu.protocol;

public class TimeInfo {
    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte[] timestamp = new byte[4];
}
