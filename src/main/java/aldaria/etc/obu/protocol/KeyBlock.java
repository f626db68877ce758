/*
 * Holds a length, a 16-byte key and a 1024-byte data buffer, with no methods.
 */
package aldaria.etc.obu.protocol;

public class KeyBlock {
    int length;
    byte[] key = new byte[16];
    byte[] data = new byte[1024];

};
