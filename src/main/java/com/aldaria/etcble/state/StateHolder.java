/*
 * Holds process-wide state as public static fields: counters and flags, fixed-size byte buffers,
 * and one shared instance of each handler and record type. All of them are created when the class
 * is first initialized, and nothing here synchronizes access to them. frameQueue's width comes
 * from BleConfig.getPayloadSize(), read once at that point, so a later change does not resize it.
 */
package com.aldaria.etcble.state;

import com.aldaria.etcble.data.AckHandler;
import com.aldaria.etcble.data.CacheHandler;
import com.aldaria.etcble.data.CommandSender;
import com.aldaria.etcble.data.DataFrame;
import com.aldaria.etcble.data.DataHandler;
import com.aldaria.etcble.data.EventHandler;
import com.aldaria.etcble.data.FileBuffer;
import com.aldaria.etcble.data.KeyHandler;
import com.aldaria.etcble.data.KeyInfo;
import com.aldaria.etcble.data.LogHandler;
import com.aldaria.etcble.data.MessageHandler;
import com.aldaria.etcble.data.QueueHandler;
import com.aldaria.etcble.data.RecordHandler;
import com.aldaria.etcble.data.ResultHandler;
import com.aldaria.etcble.data.SessionHandler;
import com.aldaria.etcble.data.StatusReader;
import com.aldaria.etcble.data.TimerHandler;
import com.aldaria.etcble.data.TollRecord;
import com.aldaria.etcble.util.BleConfig;

/** Static global buffers, counters and record instances. */
public class StateHolder {

	/**
	 * Public and non-final, so this 3000 ms default can be changed at runtime.
	 */
	public static long replyTimeoutMs = 3000;

	public static boolean headerShifted;

	public static int packetTotal;

	public static int packetsReceived;

	public static int blockSize = 20;

	/** 16 frames, each payload size + 20 bytes long. */
	public static byte[][] frameQueue = new byte[16][BleConfig.getPayloadSize() + 20];

	/** 1400-byte receive buffer. */
	public static byte[] rxBuffer = new byte[1400];

	/** Number of bytes of the current packet received so far. */
	public static int packetFill = 0;

	public static boolean ready = true;

	public static int packetIndex = 0;

	public static int packetLength = 0;

	public static int receivedLength = 0;

	/**
	 * The only volatile field here, so a write to it from one thread is seen by another without
	 * further synchronization.
	 */
	public static volatile boolean replyReceived = false;

	/**
	 * Each shared instance is created eagerly at class initialization and can be replaced by
	 * assignment, since none of these fields is final.
	 */
	public static AckHandler ackHandler = new AckHandler();
	public static CommandSender commandSender = new CommandSender();
	public static StatusReader statusReader = new StatusReader();
	public static KeyHandler keyHandler = new KeyHandler();
	public static RecordHandler recordHandler = new RecordHandler();
	public static DataHandler dataHandler = new DataHandler();
	public static TollRecord tollRecord = new TollRecord();
	public static DataFrame dataFrame = new DataFrame();
	public static KeyInfo keyInfo = new KeyInfo();
	public static MessageHandler messageHandler = new MessageHandler();
	public static SessionHandler sessionHandler = new SessionHandler();
	public static FileBuffer fileBuffer = new FileBuffer();
	public static CacheHandler cacheHandler = new CacheHandler();
	public static ResultHandler resultHandler = new ResultHandler();
	public static QueueHandler queueHandler = new QueueHandler();
	public static EventHandler eventHandler = new EventHandler();
	public static LogHandler logHandler = new LogHandler();
	public static TimerHandler timerHandler = new TimerHandler();
}
