/*
 * Pairs a length with a 1024-byte data buffer and has no methods.
 */
package aldaria.etc.obu.protocol;

/* 响应数据 */
public class ResponseBlock {
    int length;
    byte[] data = new byte[1024];

};
