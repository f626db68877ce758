package aldaria.etc.obu.protocol;

public class FrameBuffer {
    public byte kind;
    public byte flag;

    public byte status;
    public byte[] payload = new byte[1024];
    public int length;

}
