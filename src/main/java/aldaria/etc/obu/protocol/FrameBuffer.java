/*
 * Public frame fields with a 1024-byte payload buffer and a length, with no methods.
 */
package aldaria.etc.obu.protocol;

public class FrameBuffer {
    public byte frameType;
    public byte frameIndex;

    public byte responseCode;
    public byte[] payload = new byte[1024];
    public int length;

}
