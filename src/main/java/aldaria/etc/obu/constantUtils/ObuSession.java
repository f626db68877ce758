/*
 * Keeps one protocol session's working state in static fields shared by every caller: counters and
 * a frame array for assembling large packets, 1024-byte receive and send buffers, a list of
 * pending commands, pre-built protocol objects, two semaphores and status flags. Nothing here is
 * per-instance, so every user sees and changes the same data and only one session's state can
 * exist at a time.
 */
package aldaria.etc.obu.constantUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import aldaria.etc.obu.protocol.AppMessage;
import aldaria.etc.obu.protocol.BlockChunk;
import aldaria.etc.obu.protocol.CardInfo;
import aldaria.etc.obu.protocol.DeviceStatus;
import aldaria.etc.obu.protocol.FileChunk;
import aldaria.etc.obu.protocol.FrameBuffer;
import aldaria.etc.obu.protocol.KeyBlock;
import aldaria.etc.obu.protocol.MessageHeader;
import aldaria.etc.obu.protocol.ObuInfo;
import aldaria.etc.obu.protocol.ObuRecord;
import aldaria.etc.obu.protocol.ResponseBlock;
import aldaria.etc.obu.protocol.RouteInfo;
import aldaria.etc.obu.protocol.SimpleAck;
import aldaria.etc.obu.protocol.StatusReport;
import aldaria.etc.obu.protocol.TimeInfo;
import aldaria.etc.obu.protocol.UpdateBlock;

public class ObuSession {

    /**
     * With no initializer, these two and largePacketTotal start at 0.
     */
    public static int largePacketLength;
    public static int largePacketIndex;

    public static int largePacketTotal;// 大包总数
    /**
     * Not final, so the limit of 15 can be changed at runtime.
     */
    public static int maxRetries = 15; // 重试最大次数
    public static final int DEFAULT_FLAG = 0;
    /**
     * The received large-packet count, the received length and the large-packet fill all start at
     * DEFAULT_FLAG (0).
     */
    public static int largePacketsReceived = DEFAULT_FLAG;// 已收大包数
    public static int receivedLength = DEFAULT_FLAG;// 接收总长度

    /**
     * 接收大包数组
     */
    public static byte[][] rawFrames = new byte[30][100];


    public static int largePacketFill = DEFAULT_FLAG;// 当前大包已收长度

    /**
     * 收发数据总buffer（byte数组）
     */
    public static byte[] receiveBuffer = new byte[1024];
    public static byte[] sendBuffer = new byte[1024];
    public static volatile boolean frameReceived = false;

    /**
     * 命令配置
     */
    public static List pendingCommands = new ArrayList<>();

    /**
     * 状态机
     */
    public static FrameBuffer frame = new FrameBuffer();
    /**
     * These objects are each created once when the class loads, so whatever is written into their
     * fields stays until it is overwritten.
     */
    public static MessageHeader statusReply = new MessageHeader();
    public static ObuRecord cardBlock = new ObuRecord();

    /**
     * 类实例
     */
    public static UpdateBlock recordHeader = new UpdateBlock();
    public static ObuInfo signatureBlock = new ObuInfo();
    public static TimeInfo tBlock = new TimeInfo();
    public static SimpleAck issuerInfo = new SimpleAck();
    public static RouteInfo cardStatus = new RouteInfo();
    public static DeviceStatus licenseBlock = new DeviceStatus();
    public static AppMessage rawBlockX = new AppMessage();
    public static ResponseBlock rawBlockY = new ResponseBlock();
    public static FileChunk rawBlockZ = new FileChunk();
    public static BlockChunk rawBlockA = new BlockChunk();
    public static KeyBlock rawBlockB = new KeyBlock();
    public static CardInfo cardInfo = new CardInfo();
    public static StatusReport operatorInfo = new StatusReport();
    /**
     * 信号量
     */
    public static Semaphore writeSemaphore = new Semaphore(0);//写信号量
    public static Semaphore readSemaphore = new Semaphore(0);//读信号量
    /**
     * Starts true, while frameReceived starts false.
     */
    public static volatile boolean listenerEnabled = true;
    /**
     * Starts at 0; isReady below has no initializer, so it starts false.
     */
    public static int state = 0;//工作状态码
    public static volatile boolean isReady;

}
