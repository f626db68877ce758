/*
 * Pairs a length with a 512-byte data buffer and has no methods.
 */
package aldaria.etc.obu.protocol;

/* 块信息 */
public class BlockChunk {
    int length;
    byte[] data = new byte[512];

};
