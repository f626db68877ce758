package aldaria.etc.obu.protocol;

/* 更新数据 */
public class UpdateBlock {
    int length;
    byte[] data = new byte[512];

};
