/*
 * Pairs a length with a 512-byte data buffer and has no methods.
 */
package aldaria.etc.obu.protocol;

/* 文件信息 */
public class FileChunk {
    int length;
    byte[] data = new byte[512];

};
