/*
 * Turns outgoing command bytes into BLE writes and rebuilds incoming replies, keeping all receive
 * state in the static fields of ObuSession. sendLargePacket first clears the receive state, then
 * cuts the data into numbered large packets, each with a 4-byte header and an XOR BCC, and hands
 * each one to sendSmallPacket, which writes it in pieces of at most 20 bytes. Incoming
 * notifications go through onDataReceived to receiveFrame. receiveFrame stores each large packet
 * in a row of rawFrames, checks its BCC and joins the payloads into receiveBuffer, and
 * onDataReceived then sets frameReceived. parseResponse then decodes receiveBuffer into
 * ObuSession.frame. isReady marks whether a new frame may start.
 */
package aldaria.etc.obu.ble;

import android.os.Build;

import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.constantUtils.ObuSession;
import aldaria.etc.obu.service.WJBleAPI;
import aldaria.etc.obu.service.wjOBU;
import aldaria.etc.obu.util.BleConstants;
import aldaria.etc.obu.util.LogUtil2;

/**
 * Handles data processing for BLE communication:
 * - Packet splitting and sending
 * - Frame receiving
 * - Response parsing
 */
public class BleDataProcessor {

    /**
     * Parse the assembled response in the receive buffer
     */
    public static int parseResponse() {
        // A reply with fewer than 9 assembled bytes returns -1 before any field of frame is
        // written.
        if (ObuSession.receivedLength < 9) {
            LogUtil2.logError("WJVariables.RxLen < 9");
            return -1;
        }

        ObuSession.frame.frameType = ObuSession.receiveBuffer[0];
        ObuSession.frame.responseCode = ObuSession.receiveBuffer[1];
        // A nonzero response code returns -2, which is distinct from the -1 used for format
        // errors; in that case frame.length and frame.payload keep their values from the previous
        // parse.
        if (ObuSession.frame.responseCode != 0) {
            LogUtil2.logError("响应code：" + ObuSession.frame.responseCode + " :有误");
            return -2;
        }

        switch (ObuSession.frame.frameType) {
            case (byte) 0x90:
            case (byte) 0x91:
            case (byte) 0x93:
            case (byte) 0x94:
                // The length is little-endian in bytes 2 and 3. For example, 0x10 at index 2 and
                // 0x01 at index 3 give 0x0110 = 272 payload bytes, copied from index 4.
                ObuSession.frame.length = ((ObuSession.receiveBuffer[3] & 0xFF) << 8) +
                        (ObuSession.receiveBuffer[2] & 0xFF);
                // This check makes a bad length return -1 instead of overflowing receiveBuffer or
                // the frame payload in the copy below.
                if (!fitsBuffers(4, ObuSession.frame.length)) {
                    LogUtil2.logError("响应数据长度：" + ObuSession.frame.length + " :有误");
                    return -1;
                }
                System.arraycopy(ObuSession.receiveBuffer, 4, ObuSession.frame.payload, 0, ObuSession.frame.length);
                break;
            case (byte) 0x97:
            case (byte) 0x9f:
                ObuSession.frame.length = ((ObuSession.receiveBuffer[3] & 0xFF) << 8) +
                        (ObuSession.receiveBuffer[2] & 0xFF);
                if (!fitsBuffers(4, ObuSession.frame.length)) {
                    LogUtil2.logError("响应数据长度：" + ObuSession.frame.length + " :有误");
                    return -1;
                }
                System.arraycopy(ObuSession.receiveBuffer, 4, ObuSession.frame.payload, 0, ObuSession.frame.length);
                break;
            case (byte) 0x92:
            case (byte) 0x95:
                // These two types carry a one-byte frameIndex at index 2, so the length moves to
                // bytes 3 and 4 and the payload starts at index 5.
                ObuSession.frame.frameIndex = ObuSession.receiveBuffer[2];
                ObuSession.frame.length = ((ObuSession.receiveBuffer[4] & 0xFF) << 8) +
                        (ObuSession.receiveBuffer[3] & 0xFF);
                if (!fitsBuffers(5, ObuSession.frame.length)) {
                    LogUtil2.logError("响应数据长度：" + ObuSession.frame.length + " :有误");
                    return -1;
                }
                System.arraycopy(ObuSession.receiveBuffer, 5, ObuSession.frame.payload, 0, ObuSession.frame.length);
                break;
            default:
                LogUtil2.logError("响应FrameType：" + ObuSession.frame.frameType + " :有误");
                return -1;
        }
        LogUtil2.logInfo("当前：" + ObuSession.frame.frameType + " :接受数据长度：" + ObuSession.frame.length);
        return 0;
    }

    /**
     * Handle incoming data from Bluetooth
     */
    public static void onDataReceived(byte[] data, int length) {
        // A reset happens on every notification that arrives while no frame is in progress. While
        // a frame is being collected, isReady is false, so the rows already gathered survive.
        LogUtil2.logInfo("BuleDoDataConstants.isFirstPake: " + ObuSession.isReady);
        if (ObuSession.isReady) {
            resetReceiveState();
        }
        int ret = -1;
        // Data is handled only while getStatus() is 0. Otherwise ret stays -1 and frameReceived is
        // left alone.
        if (BleConstants.getStatus() == 0) {
            ret = receiveFrame(data, length);
        }
        // frameReceived is set only when a whole frame has been assembled and its BCC checks passed.
        if (ret == 0) {
            // A result of 1 (more packets needed), 2 (tamper report) or -1 (error) leaves
            // frameReceived unchanged.
            ObuSession.frameReceived = true;
        }
    }

    /**
     * Receive and assemble a frame from multiple packets
     */
    private static int receiveFrame(byte[] data, int length) {
        // Returns -1 on bad input or a discarded frame, 1 while more large packets are needed, 2
        // for a tamper report and 0 when receiveBuffer holds a complete frame.
        int i;

        if (data == null || length <= 0 || length > data.length) {
            LogUtil2.logError("接收数据长度有误：" + length);
            return -1;
        }

        // Header of the first large packet of a frame
        if (length >= 4 && data[0] == 0x50 && (data[1] & 0xFF) == 0x80 && ObuSession.isReady) {
            if (length > ObuSession.rawFrames[0].length) {
                return discardFrame("首包数据长度有误：" + length);
            }
            // Because isReady is cleared here, a second first header that arrives mid-frame fails
            // this branch's test and is appended as ordinary data.
            ObuSession.isReady = false;
            ObuSession.receivedLength = 0;
            ObuSession.largePacketFill = length;
            // The packet count is taken from byte 2 alone, as a signed byte.
            ObuSession.largePacketTotal = data[2];
            ObuSession.largePacketLength = data[3] & 0xFF;
            ObuSession.largePacketIndex = 0;
            System.arraycopy(data, 0, ObuSession.rawFrames[ObuSession.largePacketIndex], 0, length);
            LogUtil2.logInfo("接收到首包帧头数据，共：" + ObuSession.largePacketTotal +
                             " 大包，头包数据长：" + ObuSession.largePacketLength);
        }
        // Header of a following large packet
        else if (length >= 4 && data[0] == 0x50 && data[1] == 0x00 && ObuSession.largePacketFill == (5 + BleConstants.getPacketSize())) {
            // A following header is accepted only after the previous large packet reached full
            // size, which is 5 + getPacketSize() bytes. Its sequence number is 1-based: number 2
            // goes to row 1, because the first header always fills row 0.
            int index = data[2] - 1;
            if (index < 0 || index >= ObuSession.rawFrames.length
                    || length > ObuSession.rawFrames[index].length) {
                return discardFrame("大包序号或长度有误：" + data[2] + " " + length);
            }
            ObuSession.largePacketFill = length;
            ObuSession.largePacketIndex = index;
            ObuSession.largePacketLength = data[3] & 0xFF;
            System.arraycopy(data, 0, ObuSession.rawFrames[ObuSession.largePacketIndex], 0, length);
            LogUtil2.logInfo("当前接受第：" + ObuSession.largePacketTotal + " 大包，当前包数据长：" + ObuSession.largePacketLength);
        }
        else {
            LogUtil2.logInfo("WJVariables.BleCurrentRevLargeindex:" + ObuSession.largePacketFill);
            // A fragment that arrives with no header before it (fill 0) is dropped, and isReady is
            // restored.
            if (ObuSession.largePacketFill <= 0) {
                ObuSession.isReady = true;
                LogUtil2.logInfo("WJDoDataConstants.BleCurrentRevLargeindex == 0");
                return -1;
            }
            // largePacketFill counts the bytes of the current large packet held so far, header
            // included, so the new bytes are appended right after them.
            if (ObuSession.largePacketFill + length > ObuSession.rawFrames[ObuSession.largePacketIndex].length) {
                return discardFrame("大包数据超长：" + (ObuSession.largePacketFill + length));
            }
            // Copy data at the correct position based on largePacketFill
            for (i = 0; i < length; i++) {
                ObuSession.rawFrames[ObuSession.largePacketIndex][ObuSession.largePacketFill + i] = data[i];
            }
            ObuSession.largePacketFill += length;
        }

        // A large packet is complete after 4 header bytes, largePacketLength payload bytes and 1 BCC
        // byte. For a 10-byte payload that is 15 bytes: the BCC covers bytes 0 to 13 and is
        // compared with the byte at index 14.
        if (ObuSession.largePacketFill >= (ObuSession.largePacketLength + 5)) {
            // Accumulate total received data length
            ObuSession.receivedLength = ObuSession.receivedLength + (ObuSession.largePacketLength + 5);
            // The count rises once per completed large packet, before its BCC is checked.
            ObuSession.largePacketsReceived++;
            LogUtil2.logInfo("BuleDoDataConstants.BleCurrentRevLargeLen=" + ObuSession.largePacketLength);

            // BCC check over header and payload
            byte bcc = 0;
            for (int j = 0; j < (ObuSession.largePacketLength + 4); j++) {
                bcc ^= ObuSession.rawFrames[ObuSession.largePacketIndex][j];
            }
            // When the fill equals largePacketLength + 5 exactly, the byte at largePacketFill - 1
            // is the trailing BCC byte.
            if (bcc != ObuSession.rawFrames[ObuSession.largePacketIndex][ObuSession.largePacketFill - 1]) {
                return discardFrame("BCC校验错误： " + bcc + " " +
                        ObuSession.rawFrames[ObuSession.largePacketIndex][ObuSession.largePacketFill - 1]);
            }
            LogUtil2.logInfo("Bcc校验Ok ：" + bcc + " 当接受总长度： " + ObuSession.receivedLength);
        }

        // Not all large packets of the frame have been received yet
        if (ObuSession.largePacketsReceived != ObuSession.largePacketTotal || ObuSession.largePacketTotal == 0) {
            // A total of 0 means no first header has set it, so the frame is always reported as
            // incomplete.
            return 1;
        }

        // isReady is set before assembly, so a discard below still leaves the receiver open to a
        // new first header.
        ObuSession.isReady = true;
        if (ObuSession.largePacketsReceived > ObuSession.rawFrames.length) {
            return discardFrame("大包数量有误：" + ObuSession.largePacketsReceived);
        }
        // Row i's payload lands at offset i * getPacketSize(). For example, with a packet size of
        // 20, row 2 fills receiveBuffer from index 40.
        for (i = 0; i < ObuSession.largePacketsReceived; i++) {
            int elementAmount = ObuSession.rawFrames[i][3] & 0xFF;
            if (elementAmount + 4 > ObuSession.rawFrames[i].length
                    || i * BleConstants.getPacketSize() + elementAmount > ObuSession.receiveBuffer.length) {
                return discardFrame("大包数据长度有误：" + elementAmount);
            }
            for (int k = 0; k < elementAmount; k++) {
                ObuSession.receiveBuffer[i * BleConstants.getPacketSize() + k] = ObuSession.rawFrames[i][k + 4];
            }
        }

        LogUtil2.logInfo("共接收数据：" + ObuSession.largePacketsReceived + "包，长度：" + ObuSession.receivedLength);

        // A tamper report is recognised by 0xc6 at index 4 followed by 0x02 at index 5 of the
        // joined payload.
        if ((ObuSession.receiveBuffer[4] & 0xFF) == 0xc6) {
            if ((ObuSession.receiveBuffer[5] & 0xFF) == 0x02) {
                LogUtil2.logError("监听到防拆弹起：" + ObuSession.listenerEnabled);
                if (ObuSession.listenerEnabled) {
                    // The wjOBU listener is tried first, and the WJBleAPI listener is used only
                    // when the first is null. Neither is called while listenerEnabled is false.
                    if (wjOBU.obuActionListener != null) {
                        wjOBU.obuActionListener.onPlungerUp();
                    } else if (WJBleAPI.obuActionListener != null) {
                        WJBleAPI.obuActionListener.onPlungerUp();
                    }
                }
                // an unsolicited tamper report answers no command
                return 2;
            }
        }
        return 0;
    }

    /**
     * Restores isReady so that the next first header starts over. The rows keep their bytes until
     * resetReceiveState runs.
     */
    private static int discardFrame(String message) {
        LogUtil2.logError(message);
        ObuSession.isReady = true;
        return -1;
    }

    /**
     * Checks both the source range in receiveBuffer and the capacity of the destination payload.
     */
    private static boolean fitsBuffers(int offset, int len) {
        return offset + len <= ObuSession.receiveBuffer.length
                && len <= ObuSession.frame.payload.length;
    }

    private static void resetReceiveState() {
        ObuSession.largePacketTotal = 0;
        ObuSession.largePacketsReceived = 0;
        ObuSession.largePacketFill = 0;
        ObuSession.largePacketLength = 0;
        ObuSession.isReady = true;
        // This assumes at least 30 rows of getPacketSize() bytes in rawFrames and 1024 bytes in
        // each buffer. receivedLength is not cleared here. A first header sets it instead.
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < BleConstants.getPacketSize(); j++) {
                ObuSession.rawFrames[i][j] = -1;
            }
        }
        // Filling with -1 keeps bytes of an earlier reply from showing through a shorter one.
        for (int h = 0; h < 1024; h++) {
            ObuSession.receiveBuffer[h] = -1;
            ObuSession.frame.payload[h] = -1;
        }
    }

    /**
     * Returns 0 after the last piece, -2 if obuLink is null, or the first nonzero result of
     * writeRxCharacteristic.
     */
    private static int sendSmallPacket(byte[] packet, int amount) {
        int j = 0;
        int curSubIndex = 1;

        byte[] data = new byte[amount];
        System.arraycopy(packet, 0, data, 0, amount);

        // The loop bound is amount / maxRetries rounded up, so a remainder adds one more pass.
        int subTotal = amount / ObuSession.maxRetries;
        int subBalance = amount % ObuSession.maxRetries;
        if (subBalance != 0) {
            subTotal++;
        }
        while (curSubIndex <= subTotal) {

            // Each write is preceded by a pause: 500 ms for the models listed in isSpecialModel,
            // 50 ms otherwise.
            boolean isSpecial = isSpecialModel();

            if (isSpecial) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Each write carries at most 20 bytes
            int packAmount;
            // For example, a 45-byte packet goes out as pieces of 20, 20 and 5 bytes.
            if (amount < 20 + j) {
                packAmount = amount - j;
            } else {
                packAmount = 20;
            }
            int n = j + packAmount;
            byte sendData[] = new byte[packAmount];
            System.arraycopy(data, j, sendData, 0, packAmount);
            curSubIndex++;
            j = n;
            if (LogUtil2.isBleReady() && packAmount > 0) {
                if (BleCommonVariable.obuLink == null) {
                    LogUtil2.logError("WJVariables.mService == null");
                    return -2;
                }
                // A failed write returns at once, and the remaining pieces are not sent.
                int writeRet = BleCommonVariable.obuLink.writeRxCharacteristic(sendData);
                if (writeRet != 0) {
                    return writeRet;
                }
            } else {
                LogUtil2.logError("Error::Do getCheck() return false!");
            }
            // The loop ends here as soon as every byte is sent, even if the loop bound allows more
            // passes.
            if (amount - j <= 0) {
                LogUtil2.logInfo("小包发送完毕：" + (amount - j));
                break;
            }
        }
        return 0;
    }

    public static int sendLargePacket(byte[] data, int length) {
        // Reset state
        resetReceiveState();

        // The buffer holds 4 header bytes, one chunk and 1 BCC byte, so chunkSize must not exceed
        // 251.
        byte[] packBuffer = new byte[256];
        int chunkSize = BleConstants.chunkSize;
        int curByte = 0;
        // The packet count is length / chunkSize rounded up. For example, 250 bytes with a
        // chunkSize of 100 give 3 packets of 100, 100 and 50 bytes.
        int totalCount = length / chunkSize;
        if (length % chunkSize != 0) {
            totalCount++;
        }

        // One extra pass so that an empty payload still sends a header packet
        for (int seq = 1; seq <= totalCount + 1; seq++) {
            packBuffer[0] = 0x50;
            // Only the first packet is flagged with 0x80 and carries the total count. Later
            // packets carry their own sequence number, starting at 2.
            if (curByte == 0) {
                packBuffer[1] = (byte) (0x80 + (totalCount >> 8));
                packBuffer[2] = (byte) (totalCount & 0xFF);
            } else {
                packBuffer[1] = (byte) (seq >> 8);
                packBuffer[2] = (byte) (seq & 0xFF);
            }
            int dataLen;
            if (curByte + chunkSize > length) {
                dataLen = length - curByte;
            } else {
                dataLen = chunkSize;
            }
            // The length is stored in a single byte. The receiver reads it with & 0xFF, so it
            // allows up to 255.
            packBuffer[3] = (byte) dataLen;
            System.arraycopy(data, curByte, packBuffer, 4, dataLen);
            curByte = curByte + dataLen;
            int totalLen = 4 + dataLen;
            byte bcc = 0;
            for (int j = 0; j < totalLen; j++) {
                bcc ^= packBuffer[j];
            }
            packBuffer[totalLen] = bcc;
            totalLen++;

            int sendResult = sendSmallPacket(packBuffer, totalLen);

            if (sendResult == 0) {
                int remain = length - curByte;
                // In the 250-byte example, remain reaches 0 after the third packet, so the method
                // returns before the extra pass runs.
                if (remain <= 0) {
                    LogUtil2.logInfo("大包发送完毕：" + remain);
                    return sendResult;
                }
                LogUtil2.logInfo("CurNum=" + seq + " cmdNum:" + totalCount);
            } else {
                LogUtil2.logError("smallPackSend():" + sendResult);
                return -1;
            }
        }
        return 0;
    }

    /**
     * Compares the device model without regard to case against five fixed model names. It is
     * called once for every piece sent.
     */
    private static boolean isSpecialModel() {
        String model = Build.MODEL;
        LogUtil2.logInfo("当前设备：" + model);
        return (model.toLowerCase().equalsIgnoreCase("GT-N7100")
                || model.toLowerCase().equalsIgnoreCase("GT-N7102")
                || model.toLowerCase().equalsIgnoreCase("GT-N7108")
                || model.toLowerCase().equalsIgnoreCase("GT-N7105")
                || model.toLowerCase().equalsIgnoreCase("GT-N719"));
    }
}
