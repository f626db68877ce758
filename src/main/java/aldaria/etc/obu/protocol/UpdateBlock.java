/*
 * Holds a 512-byte data buffer with its length, plus part fields and several small fixed-size byte
 * arrays.
 */
package aldaria.etc.obu.protocol;

/* 更新数据 */
public class UpdateBlock {
    int length;
    byte[] data = new byte[512];
    int partCount;
    int partLength;
    byte[] sw = new byte[2];
    byte[] prefix = new byte[4];
    byte[] recordType = new byte[2];
    byte[] originalLength = new byte[4];
    byte[] compressedLength = new byte[4];

};
