/*
 * Frames hex command strings into BLE packets, sends them, and rebuilds the reply from the
 * notifications that come back, using static state in StateHolder shared by all methods.
 * sendCommand checks the input and adds a channel header. It then resets the receive state and
 * splits the bytes into legacy 0x50 packets or 0x33 packets, which buildAndSendFrame wraps in an
 * 0xFE frame; transmitBlocks writes every result out in small timed blocks. onDataReceived hands
 * each incoming chunk to a reassembler chosen by API type. The reassembler fills frameQueue rows,
 * checks each packet's BCC and copies the payloads into rxBuffer. When the reply is complete it
 * sets replyReceived, and parseReceivedResponse then decodes rxBuffer into ackHandler, so a reply
 * is read only after sendCommand has reset the state.
 */
package com.aldaria.etcble.frame;

import android.content.Intent;

import com.aldaria.etcble.state.BleCommonVariable2;
import com.aldaria.etcble.state.StateHolder;
import com.aldaria.etcble.util.BleConfig;
import com.aldaria.etcble.util.HexUtil;
import com.aldaria.etcble.util.LogUtil2;

/**
 * Has no instance state: every member is static and they share data only through StateHolder
 * fields, so two commands or two receive streams in flight at once would overwrite each other.
 */
public class BleFrameProcessor {

    // ── 发送入口 ────────────────────────────────────────────────────────────

    public static int sendCommand(String commandData, String pchar, String schar) {
        // When the config says the input is not TPDU, the string goes through unpackTpdu, which
        // turns numbered (seq, len, data) entries into count-prefixed (len, data) entries before
        // anything else is checked.
        if (!BleConfig.isTpduInput()) {
            commandData = unpackTpdu(commandData);
        }

        // The command must be a non-empty hex string of even length, because it is decoded two
        // characters per byte; otherwise the result is -1.
        if (commandData.equals("") || commandData == null || commandData.length() % 2 != 0) {
            LogUtil2.error("ERROR :: parameter is error!");
            return -1;
        }

        byte[] btCommand = null;

        // There are three channel cases. With no channels the hex is sent as raw bytes. A primary
        // channel alone (84 or A6) gets a 3-byte header from buildCommandBytes. A primary plus a
        // secondary channel (82, C2, A3, A0, A4 or AC) gets a 4-byte header from
        // buildExtendedCommand. An unknown primary returns -2 or -3, depending on the case.
        if (pchar.equals("") && schar.equals("")) {
            btCommand = HexUtil.hexToBytes(commandData);
        } else if (!pchar.equals("") && schar.equals("")) {
            if (pchar.equals("84") || pchar.equals("A6")) {
                btCommand = buildCommandBytes(commandData, pchar);
            } else {
                LogUtil2.error("ERROR :: the channel of parameter is undiscovered");
                return -2;
            }
        } else if (!pchar.equals("") && !schar.equals("")) {
            if (pchar.equals("82") || pchar.equals("C2") || pchar.equals("A3")
                    || pchar.equals("A0") || pchar.equals("A4") || pchar.equals("AC")) {
                btCommand = buildExtendedCommand(commandData, pchar, schar);
            } else {
                LogUtil2.error("ERROR :: the channel of parameter is undiscovered");
                return -3;
            }
        }

        // -4 covers a command that encodes to zero bytes.
        int length = btCommand.length;
        if (length <= 0) {
            LogUtil2.error("ERROR :: tempData.length is <= 0");
            return -4;
        }

        // The receive state is cleared before anything is sent, so a notification that arrives
        // during sending starts a new reply: ready is true and the counters are zero.
        resetRxState();

        // API type 0 uses the legacy 0x50 packet format; every other type uses 0x33 packets inside
        // 0xFE frames. The result is 0, or the first nonzero code returned by the BLE write.
        if (BleConfig.getApiType() == 0) {
            return sendPacketsLegacy(btCommand, length);
        } else {
            return sendPacketsNew(btCommand, length);
        }
    }

    // ── 接收入口 ────────────────────────────────────────────────────────────

    public static void onDataReceived(byte[] data, int len) {
        LogUtil2.info("BuleDoDataConstants.isFirstPake: " + StateHolder.ready);

        // Handler results: 0 means the reply is fully in rxBuffer, 1 means more chunks are
        // expected and -1 means the chunk was rejected.
        int ret = 0;

        // API type 0 goes to the legacy reassembler, type 3 to the whole-frame broadcaster and
        // every other type to the new-protocol reassembler.
        if (BleConfig.getApiType() == 0) {
            ret = handleRxPacketLegacy(data, len);
        } else if (BleConfig.getApiType() == 3) {
            handleRxPacket(data, len);
            ret = -1;
        } else {
            ret = handleRxPacketNew(data, len);
        }

        // 0 means a full reply is in rxBuffer. API type 3 broadcasts the frame itself, so it never
        // sets replyReceived.
        if (ret == 0) {
            // Only this line sets replyReceived; nothing in this class clears it.
            StateHolder.replyReceived = true;
        }
    }

    // ── 命令解析入口 ────────────────────────────────────────────────────────

    public static int parseReceivedResponse() {
        // Decodes the reply that onDataReceived put together in rxBuffer. Returns 0 on success, -1
        // if fewer than 7 bytes arrived, -2 for an unknown code, -3 for a nonzero status and -4
        // for a bad length.
        int pos = 0;
        if (StateHolder.receivedLength < 7) {
            LogUtil2.error("Error :: Do Ble_Service_Rx_resData() WJVariables.RxLen < 7 error");
            return -1;
        }

        // Byte 0 is the reply code and byte 1 the status. pos then points at byte 2, where the
        // fields for each code begin.
        StateHolder.ackHandler.code   = StateHolder.rxBuffer[pos++];
        StateHolder.ackHandler.status = StateHolder.rxBuffer[pos++];

        // The case labels are signed Java byte values; for example -112 is 0x90 and -66 is 0xBE.
        if (BleConfig.getApiType() == 0) {
            if (StateHolder.rxBuffer[1] != 0) {
                LogUtil2.error("CODE " + StateHolder.ackHandler.code + " is error!");
                return -3;
            }
            switch (StateHolder.ackHandler.code) {
                case -112:
                case -111:
                case -108:
                    // Reads a 16-bit little-endian length. For example, bytes 10 01 give 0x0110 =
                    // 272.
                    StateHolder.ackHandler.length = ((StateHolder.rxBuffer[pos + 1] & 0xFF) << 8) + (StateHolder.rxBuffer[pos + 0] & 0xFF);
                    pos += 2;
                    // 1400 matches the rxBuffer and ackHandler.data sizes that resetRxState fills.
                    if (StateHolder.ackHandler.length > 1400 || StateHolder.ackHandler.length < 0) return -4;
                    if (!copyAckData(pos)) return -4;
                    break;

                case -110:
                    // This code carries a one-byte index before its length field.
                    StateHolder.ackHandler.index = StateHolder.rxBuffer[pos++];
                    StateHolder.ackHandler.length = ((StateHolder.rxBuffer[pos + 1] & 0xFF) << 8) + (StateHolder.rxBuffer[pos + 0] & 0xFF);
                    pos += 2;
                    if (StateHolder.ackHandler.length > 1400 || StateHolder.ackHandler.length < 0) return -4;
                    // With TLV length on, the payload is copied only if it starts with 0x81.
                    // Otherwise ackHandler.length keeps the little-endian value and no data is
                    // copied.
                    if (BleConfig.isTlvLength()) {
                        if ((StateHolder.rxBuffer[pos] & 0xff) == 129) {
                            // 81 81 LL gives a one-byte length, and the data starts 3 bytes after
                            // the tag.
                            if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 129) {
                                StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff);
                                pos++;
                            } else if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 130) {
                                StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff) << 8;
                                StateHolder.ackHandler.length += (StateHolder.rxBuffer[pos + 3] & 0xff);
                                pos += 2;
                            } else {
                                // In any other form, 81 LL, the byte after the tag is the length
                                // and the data starts 2 bytes after the tag.
                                StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 1] & 0xff);
                            }
                            pos += 2;
                            if (!copyAckData(pos)) return -4;
                        }
                    } else {
                        if (!copyAckData(pos)) return -4;
                    }
                    break;

                default:
                    LogUtil2.error("未找到 " + StateHolder.ackHandler.code + " 类型");
                    return -2;
            }
        } else if (BleConfig.getApiType() == 1) {
            // API type 1 also requires status 0. Its codes use either a one-byte length or an
            // index, a little-endian length and a TLV header.
            if (StateHolder.rxBuffer[1] != 0) {
                LogUtil2.error("CODE " + StateHolder.ackHandler.code + " is error!");
                return -3;
            }
            switch (StateHolder.ackHandler.code) {
                case -66:
                case -78:
                case -75:
                    // A one-byte length cannot go past 255, so only copyAckData's bounds check
                    // applies here.
                    StateHolder.ackHandler.length = StateHolder.rxBuffer[pos + 0] & 0xFF;
                    pos++;
                    if (!copyAckData(pos)) return -4;
                    break;

                case -80:
                case -68:
                case -77:
                case -76:
                case -74:
                    StateHolder.ackHandler.index = StateHolder.rxBuffer[pos++];
                    StateHolder.ackHandler.length = ((StateHolder.rxBuffer[pos + 1] & 0xFF) << 8) + (StateHolder.rxBuffer[pos + 0] & 0xFF);
                    pos += 2;
                    if (StateHolder.ackHandler.length > 1400 || StateHolder.ackHandler.length < 0) return -4;
                    // Under API type 1 the 0x81 TLV header is parsed whatever isTlvLength says. If
                    // the header is not there, no data is copied but the result is still 0.
                    if ((StateHolder.rxBuffer[pos] & 0xff) == 129) {
                        if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 129) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff);
                            pos++;
                        } else if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 130) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff) << 8;
                            StateHolder.ackHandler.length += (StateHolder.rxBuffer[pos + 3] & 0xff);
                            pos += 2;
                        } else {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 1] & 0xff);
                        }
                        pos += 2;
                        if (!copyAckData(pos)) return -4;
                    }
                    break;

                default:
                    LogUtil2.error("未找到 " + StateHolder.ackHandler.code + " 类型");
                    return -2;
            }
        } else if (BleConfig.getApiType() == 2) {
            // API type 2 handles three codes: one with a fixed size, one with a plain length and
            // one with an index before its length.
            if (StateHolder.rxBuffer[1] != 0) {
                LogUtil2.error("CODE " + StateHolder.ackHandler.code + " is error!");
                return -3;
            }
            switch (StateHolder.ackHandler.code) {
                case -80:
                    // This code always carries exactly 73 data bytes, copied straight from offset
                    // 2 without copyAckData's check.
                    StateHolder.ackHandler.length = 73;
                    System.arraycopy(StateHolder.rxBuffer, pos, StateHolder.ackHandler.data, 0, 73);
                    break;

                case -75:
                    // Little-endian length with no index byte, followed by the same 0x81 TLV
                    // header parsing as the other codes.
                    StateHolder.ackHandler.length = ((StateHolder.rxBuffer[pos + 1] & 0xFF) << 8) + (StateHolder.rxBuffer[pos + 0] & 0xFF);
                    pos += 2;
                    if (StateHolder.ackHandler.length > 1400 || StateHolder.ackHandler.length < 0) return -4;
                    if ((StateHolder.rxBuffer[pos] & 0xff) == 129) {
                        if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 129) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff);
                            pos++;
                        } else if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 130) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff) << 8;
                            StateHolder.ackHandler.length += (StateHolder.rxBuffer[pos + 3] & 0xff);
                            pos += 2;
                        } else {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 1] & 0xff);
                        }
                        pos += 2;
                        if (!copyAckData(pos)) return -4;
                    }
                    break;

                case -78:
                    // An index byte, then a little-endian length, then the 0x81 TLV header.
                    StateHolder.ackHandler.index = StateHolder.rxBuffer[pos++];
                    StateHolder.ackHandler.length = ((StateHolder.rxBuffer[pos + 1] & 0xFF) << 8) + (StateHolder.rxBuffer[pos + 0] & 0xFF);
                    pos += 2;
                    if (StateHolder.ackHandler.length > 1400 || StateHolder.ackHandler.length < 0) return -4;
                    if ((StateHolder.rxBuffer[pos] & 0xff) == 129) {
                        if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 129) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff);
                            pos++;
                        } else if ((StateHolder.rxBuffer[pos + 1] & 0xff) == 130) {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 2] & 0xff) << 8;
                            StateHolder.ackHandler.length += (StateHolder.rxBuffer[pos + 3] & 0xff);
                            pos += 2;
                        } else {
                            StateHolder.ackHandler.length = (StateHolder.rxBuffer[pos + 1] & 0xff);
                        }
                        pos += 2;
                        if (!copyAckData(pos)) return -4;
                    }
                    break;

                default:
                    LogUtil2.error("未找到 " + StateHolder.ackHandler.code + " 类型");
                    return -2;
            }
        }

        // For API type 3, or any type not listed above, no switch runs: only code and status are
        // filled in and 0 is returned.
        LogUtil2.info("完成当前  " + StateHolder.ackHandler.code + " 通道数据处理,总长：" + StateHolder.ackHandler.length);
        return 0;
    }

    // ── APDU / TPDU 包装 ────────────────────────────────────────────────────

    public static String packApdu(String cmdAPDU) {
        // Turns count-prefixed entries into numbered ones. The input is n, then n pairs of (len,
        // data); the output is (i+1, len, data) for each i. For example, 02 02 AABB 01 CC becomes
        // 01 02 AABB 02 01 CC.
        byte[] cmd = HexUtil.hexToBytes(cmdAPDU);
        int n = cmd.length;
        // The scratch space holds at most 5 entries of up to 20 bytes each, and the output is
        // built in a 100-byte buffer.
        byte lj = 0, j = 1, n_apdu = 0, len_apdu = 0;
        byte[] ctemp = new byte[100];
        byte[] cmdAPDUBase = new byte[5];
        byte[][] cmdAPDUData = new byte[5][20];

        // The count is taken from the first byte, and the output loop relies on it; the parsing
        // loop just reads pairs until the input ends.
        n_apdu = cmd[0];
        while (j < n) {
            len_apdu = cmd[j++];
            cmdAPDUBase[lj++] = len_apdu;
            for (int i = 0; i < len_apdu; i++) {
                cmdAPDUData[lj - 1][i] = cmd[j++];
            }
        }

        // j is reused as the output position. Because it is a byte, the output must stay under 128
        // bytes.
        j = 0;
        for (int i = 0; i < n_apdu; i++) {
            ctemp[j++] = (byte) (i + 1);
            ctemp[j++] = cmdAPDUBase[i];
            for (int k = 0; k < cmdAPDUBase[i]; k++) {
                ctemp[j++] = cmdAPDUData[i][k];
            }
        }
        byte[] cmdAPDUtemp = new byte[j];
        System.arraycopy(ctemp, 0, cmdAPDUtemp, 0, j);
        String cmdAPDU_Str = HexUtil.bytesToHex(cmdAPDUtemp);
        LogUtil2.info("cmdAPDU_Str = " + cmdAPDU_Str);
        return cmdAPDU_Str;
    }

    private static String unpackTpdu(String cmdTPDU) {
        // The reverse of packApdu. Each (seq, len, data) triple is stored in slot seq-1, and the
        // output is the count, then (len, data) for slots 1 to count. For example, 01 02 AABB 02
        // 01 CC becomes 02 02 AABB 01 CC.
        byte[] cmdtemp = HexUtil.hexToBytes(cmdTPDU);
        int n = cmdtemp.length;
        byte len_apdu = 0, n_apdu = 0;
        int j = 0;
        byte[] ctemp = new byte[100];
        byte[] cmdTPDUBase = new byte[5];
        byte[][] cmdTPDUData = new byte[5][20];

        // The count is the sequence number of the last triple read, so the entry with the highest
        // number must come last. Sequence numbers must be 1 to 5, because there are five slots.
        while (j < n) {
            n_apdu = cmdtemp[j++];
            len_apdu = cmdtemp[j++];
            cmdTPDUBase[n_apdu - 1] = len_apdu;
            for (int i = 0; i < len_apdu; i++) {
                cmdTPDUData[n_apdu - 1][i] = cmdtemp[j++];
            }
        }

        j = 0;
        ctemp[j++] = n_apdu;
        for (int i = 0; i < n_apdu; i++) {
            ctemp[j++] = cmdTPDUBase[i];
            for (int k = 0; k < cmdTPDUBase[i]; k++) {
                ctemp[j++] = cmdTPDUData[i][k];
            }
        }
        byte[] cmdTPDUtemp = new byte[j];
        System.arraycopy(ctemp, 0, cmdTPDUtemp, 0, j);
        String cmdTPDU_Str = HexUtil.bytesToHex(cmdTPDUtemp);
        LogUtil2.info("cmdTPDU_Str = " + cmdTPDU_Str);
        return cmdTPDU_Str;
    }

    // ── 私有工具 ─────────────────────────────────────────────────────────────

    private static boolean isSlowDevice() {
        // Compares Build.MODEL, ignoring case, with the listed model strings. transmitBlocks calls
        // this before every block to choose a 500 ms or 50 ms pause.
        String MODEL = android.os.Build.MODEL;
        LogUtil2.info("当前设备：" + MODEL);
        return (MODEL.toLowerCase().equalsIgnoreCase("GT-N7100")
                || MODEL.toLowerCase().equalsIgnoreCase("GT-N7102")
                || MODEL.toLowerCase().equalsIgnoreCase("GT-N7108")
                || MODEL.toLowerCase().equalsIgnoreCase("GT-N7105")
                || MODEL.toLowerCase().equalsIgnoreCase("GT-N719"));
    }

    private static boolean fitsFrame(int index, int offset, int count) {
        // True only if frameQueue has a row at index and the range from offset to offset+count
        // lies inside that row. A count of zero is allowed even when offset sits at the end of the
        // row.
        return index >= 0 && index < StateHolder.frameQueue.length
                && offset >= 0 && count >= 0
                && offset + count <= StateHolder.frameQueue[index].length;
    }

    private static boolean copyAckData(int pos) {
        // Copies ackHandler.length bytes from rxBuffer[pos] into ackHandler.data. It refuses a
        // length that does not fit the destination or would read past rxBuffer, and callers then
        // return -4.
        if (StateHolder.ackHandler.length < 0
                || StateHolder.ackHandler.length > StateHolder.ackHandler.data.length
                || pos + StateHolder.ackHandler.length > StateHolder.rxBuffer.length) {
            LogUtil2.error("ERROR :: response length is out of range");
            return false;
        }
        System.arraycopy(StateHolder.rxBuffer, pos, StateHolder.ackHandler.data, 0, StateHolder.ackHandler.length);
        return true;
    }

    private static void resetRxState() {
        // Sets every counter to zero and ready to true, so the next header packet is accepted as
        // the first packet of a new reply.
        StateHolder.packetTotal = 0;
        StateHolder.packetsReceived = 0;
        StateHolder.packetFill  = 0;
        StateHolder.packetLength  = 0;
        StateHolder.ready     = true;
        // Fills 16 rows of packetSize+20 bytes with -1 (0xFF), so frameQueue must have at least
        // that shape.
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < BleConfig.getPacketSize() + 20; j++) {
                StateHolder.frameQueue[i][j] = -1;
            }
        }
        // Clears the first 1400 bytes of both buffers, so each must hold at least 1400.
        for (int i = 0; i < 1400; i++) {
            StateHolder.rxBuffer[i]       = -1;
            StateHolder.ackHandler.data[i] = -1;
        }
    }

    /**
     * 在数据前加上长度头：0x80 LL、0x80 0x81 LL 或 0x80 0x82 HH LL。
     */
    private static byte[] prependLength(String commandData) {
        // Worked sizes: a 10-byte body gets 80 0A, a 200-byte body gets 80 81 C8, and a 300-byte
        // body gets 80 82 01 2C.
        byte[] strlengtemp = new byte[6];
        byte[] btCommand = HexUtil.hexToBytes(commandData);
        int llen = btCommand.length;
        int j = 3;
        // j is the header length used by both copies below: 4 here, 3 by default for the 0x81
        // case, and 2 for a short body.
        if (llen >= 256) {
            strlengtemp[0] = (byte) 0x80;
            strlengtemp[1] = (byte) 0x82;
            strlengtemp[2] = (byte)((llen >> 8) & 0xff);
            strlengtemp[3] = (byte)(llen & 0xff);
            j = 4;
        } else if (llen >= 128 && llen < 256) {
            strlengtemp[0] = (byte) 0x80;
            strlengtemp[1] = (byte) 0x81;
            strlengtemp[2] = (byte)(llen & 0xff);
        } else {
            strlengtemp[0] = (byte) 0x80;
            strlengtemp[1] = (byte)(llen & 0xff);
            j = 2;
        }
        byte[] strtemp = new byte[llen + j];
        System.arraycopy(strlengtemp, 0, strtemp, 0, j);
        System.arraycopy(btCommand, 0, strtemp, j, llen);
        return strtemp;
    }

    private static byte[] buildCommandBytes(String commandData, String pchar) {
        // Adds the length prefix only when TLV length is off; when it is on, the hex is used as
        // is.
        byte[] body;
        if (!BleConfig.isTlvLength()) {
            body = prependLength(commandData);
        } else {
            body = HexUtil.hexToBytes(commandData);
        }
        int llen = body.length;
        byte[] channel = HexUtil.hexToBytes(pchar);
        // The header is the channel byte, then the body length as 16-bit little-endian. For
        // example, a 300-byte body on channel 84 starts 84 2C 01.
        byte[] btCommand = new byte[llen + 3];
        btCommand[0] = channel[0];
        btCommand[1] = (byte)(llen & 0xff);
        btCommand[2] = (byte)((llen >> 8) & 0xff);
        System.arraycopy(body, 0, btCommand, 3, llen);
        LogUtil2.info("ETC_CMD=" + HexUtil.bytesToHex(btCommand));
        return btCommand;
    }

    private static byte[] buildExtendedCommand(String commandData, String pchar, String schar) {
        // Adds the length prefix only when TLV length is on; when it is off, the hex is used as
        // is.
        byte[] body;
        if (BleConfig.isTlvLength()) {
            body = prependLength(commandData);
        } else {
            body = HexUtil.hexToBytes(commandData);
        }
        int llen = body.length;
        byte[] channel = HexUtil.hexToBytes(pchar);
        byte[] subChannel = HexUtil.hexToBytes(schar);
        // The header is the channel byte, the sub-channel byte, then the body length as 16-bit
        // little-endian.
        byte[] btCommand = new byte[llen + 4];
        btCommand[0] = channel[0];
        btCommand[1] = subChannel[0];
        btCommand[2] = (byte)(llen & 0xff);
        btCommand[3] = (byte)((llen >> 8) & 0xff);
        System.arraycopy(body, 0, btCommand, 4, llen);
        LogUtil2.info("ETC_CMD=" + HexUtil.bytesToHex(btCommand));
        return btCommand;
    }

    // ── Legacy 发送循环（API 类型 == 0） ─────────────────────────────────────

    /**
     * 旧协议按包循环发送，每包附加 BCC 后调用 transmitBlocks()
     */
    private static int sendPacketsLegacy(byte[] btCommand, int length) {
        // Each packet is 0x50, two sequence bytes, a length byte, up to packetSize data bytes and
        // a BCC, so packetSize+5 bytes are enough.
        int packetSize = BleConfig.getPacketSize();
        byte[] packet = new byte[packetSize + 5];
        int k = 1, offset = 0;

        // Rounds the packet count up. For example, 250 bytes with packetSize 100 gives 3 packets
        // of 100, 100 and 50 bytes.
        int total = length / packetSize;
        if (length % packetSize != 0) total++;

        while (total >= k) {
            packet[0] = 0x50;
            // The first packet carries 0x80 and the total packet count; later packets carry their
            // number k, big-endian. handleRxPacketLegacy tells the two apart the same way.
            if (k == 1) {
                packet[1] = (byte) 0x80;
                packet[2] = (byte) total;
            } else {
                packet[1] = (byte)(k >> 8);
                packet[2] = (byte)(k & 0xFF);
            }
            // The last packet shrinks packetSize to the remainder. Offset is advanced after the
            // send, so it still lands on length.
            if (length < packetSize + offset) packetSize = length - offset;
            packet[3] = (byte) packetSize;

            System.arraycopy(btCommand, offset, packet, 4, packetSize);

            // The BCC is the XOR of every byte before it, the 0x50 marker included.
            int end = 4 + packetSize;
            byte bcc = 0;
            for (int z = 0; z < end; z++) bcc ^= packet[z];
            packet[end] = bcc;
            // k and offset move forward before the result is checked, but a nonzero result stops
            // sending at once.
            int r = transmitBlocks(packet, end + 1);
            k++;
            offset += packetSize;
            if (r != 0) return r;
        }
        return 0;
    }

    // ── New 发送循环（API 类型 != 0） ────────────────────────────────────────

    /**
     * 新协议按包循环发送，每包以 0x33 开头，首包的剩余包数置最高位。
     */
    private static int sendPacketsNew(byte[] btCommand, int length) {
        // Each packet is 0x33, an optional 01 byte, a count-remaining byte, a length byte, the
        // data and a BCC. The remaining count's low nibble is what receivers use, so a reply uses
        // at most 16 packets.
        int packetSize = BleConfig.getPacketSize();
        byte[] packet = new byte[packetSize + 5];
        int total = length / packetSize;
        if (length % packetSize != 0) total++;

        int k = 1, offset = 0;
        while (total >= k) {
            // API type 2 leaves out the 01 byte, so every field after it moves one byte earlier.
            packet[0] = 0x33;
            int apiType = BleConfig.getApiType();
            int i = 2;
            if (apiType != 2) {
                packet[1] = 1;
            } else {
                i = 1;
            }
            // The first packet sets the high bit and later ones count down. With 3 packets the
            // bytes are 0x82, 0x01 and 0x00. Receivers take the index as total minus this value
            // minus 1.
            if (k == 1) {
                packet[i++] = (byte)(total - 1 + 128);
            } else {
                packet[i++] = (byte)(total - 1 - (k - 1));
            }
            int chunk;
            if (length < packetSize + offset) {
                chunk = length - offset;
            } else {
                chunk = packetSize;
            }
            // The chunk length is a single byte, so packetSize must not be over 255.
            packet[i++] = (byte) chunk;
            System.arraycopy(btCommand, offset, packet, i, chunk);
            i += chunk;
            // The BCC covers everything from index 1 and skips the 0x33 marker. The receiver
            // checks the same span, starting from its stored 01 or count byte.
            int bcc = 0;
            for (int z = 1; z < i; z++) {
                bcc ^= packet[z];
            }
            packet[i] = (byte) bcc;
            // The packet becomes the body of an 0xFE frame with sequence number k. Unlike the
            // legacy loop, k moves forward only after a successful send.
            int r = buildAndSendFrame(packet, i + 1, k);
            if (r != 0) return r;
            k++;
            offset += chunk;
            LogUtil2.info("当前发送第" + (k - 1) + "大包，长度" + chunk + "...." + r);
        }
        return 0;
    }

    /**
     * 构造带 APDU 头的完整帧并调用 transmitBlocks()。
     *
     * @param apduBody APDU 数据体
     * @param bodyLen  数据体长度
     * @param k        当前包序号（从 1 开始）
     */
    private static int buildAndSendFrame(byte[] apduBody, int bodyLen, int k) {
        // The frame is bodyLen+14 bytes: 12 header bytes, the body, then 18 00. So the 0x33 packet
        // always starts at frame offset 12, which is where the receivers look for it.
        byte[] command_str = new byte[bodyLen + 14];
        int i = 0;

        // FE 01 is the frame start that handleRxPacketNew and handleRxPacket check in bytes 0 and
        // 1.
        command_str[i++] = (byte) 0xFE;
        command_str[i++] = 1;
        // The total frame length, big-endian. For example, a 105-byte body gives 119, written 00
        // 77. Receivers read it into packetLength.
        command_str[i++] = (byte)((bodyLen + 14) >> 8 & 0xFF);
        command_str[i++] = (byte)((bodyLen + 14) & 0xFF);
        // Fixed header bytes, with the packet number k at offset 7 and the body length, one byte,
        // at offset 11.
        command_str[i++] = 0x75;
        command_str[i++] = '1';
        command_str[i++] = 0;
        command_str[i++] = (byte) k;
        command_str[i++] = 0x0A;
        command_str[i++] = 0;
        command_str[i++] = 0x12;
        command_str[i++] = (byte) bodyLen;
        System.arraycopy(apduBody, 0, command_str, i, bodyLen);
        i += bodyLen;
        // The two fixed trailer bytes. Receivers count back past them to find the packet's BCC.
        command_str[i++] = 0x18;
        command_str[i++] = 0;

        return transmitBlocks(command_str, i);
    }

    // ── 接收分包处理（API 类型 == 0，旧协议） ────────────────────────────────

    private static int handleRxPacketLegacy(byte[] data, int len) {
        // This is a first packet if it starts 0x50, has 0x8_ in byte 1 and no reply is in
        // progress. packetsReceived is not reset here; it relies on resetRxState.
        if (data[0] == 0x50 && (byte)(data[1] & 0xF0) == (byte)0x80 && StateHolder.ready) {
            // The total count must be between 1 and the number of frameQueue rows, and the chunk
            // must fit row 0.
            if (data[2] < 1 || data[2] > StateHolder.frameQueue.length || !fitsFrame(0, 0, len)) {
                LogUtil2.error("ERROR :: frame header is out of range");
                return -1;
            }
            // Clearing ready makes repeated first-packet headers go to the fragment branch until
            // the reply ends.
            StateHolder.ready = false;
            StateHolder.receivedLength = 0;
            StateHolder.packetFill = len;
            // packetTotal keeps the signed byte, so counts over 127 would become negative; the
            // range check above stops them first.
            StateHolder.packetTotal = data[2];
            StateHolder.packetLength = (data[3] & 0xFF);
            StateHolder.packetIndex = 0;
            for (int i = 0; i < len; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i];
            }
            LogUtil2.info("接收到首包帧头数据，共：" + StateHolder.packetTotal + " 大包，头包数据长：" + StateHolder.packetLength);
        } else if (data[0] == 0x50 && data[1] == 0x00 && StateHolder.packetFill == (StateHolder.packetLength + 5)) {
            // A later packet's header is accepted only once the current packet is complete
            // (packetFill equals its length+5); byte 2 holds its 1-based number.
            if (!fitsFrame(data[2] - 1, 0, len)) {
                LogUtil2.error("ERROR :: frame header is out of range");
                return -1;
            }
            StateHolder.packetFill = len;
            StateHolder.packetIndex = data[2] - 1;
            StateHolder.packetLength = (data[3] & 0xFF);
            for (int i = 0; i < len; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i];
            }
            LogUtil2.info("当前接受第：" + StateHolder.packetIndex + " 大包，当前包数据长：" + StateHolder.packetLength);
        } else {
            // A fragment is added to the current row at packetFill. If no header has started a
            // packet, packetFill is 0, so the chunk is dropped and ready goes back to true.
            if (StateHolder.packetFill <= 0) {
                StateHolder.ready = true;
                LogUtil2.error("WJDoDataConstants.BleCurrentRevLargeindex == 0");
                return -1;
            }
            if (!fitsFrame(StateHolder.packetIndex, StateHolder.packetFill, len)) {
                StateHolder.ready = true;
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }
            for (int i = 0; i < len; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill + i] = data[i];
            }
            StateHolder.packetFill += len;
        }

        // A packet is complete at length+5 bytes: a 4-byte header, the data and the BCC. For
        // example, 100 data bytes end at 105 bytes, with the BCC at index 104.
        if (StateHolder.packetFill >= (StateHolder.packetLength + 5)) {
            StateHolder.receivedLength += (StateHolder.packetLength + 5);
            StateHolder.packetsReceived++;
            LogUtil2.info("BuleDoDataConstants.BleCurrentRevLargeLen=" + StateHolder.packetLength);

            // Recomputes the BCC over the header and data, matching how sendPacketsLegacy built
            // it.
            byte bcc = 0;
            for (int i = 0; i < (StateHolder.packetLength + 4); i++) {
                bcc ^= StateHolder.frameQueue[StateHolder.packetIndex][i];
            }
            // A BCC mismatch returns -1 but leaves ready false and the counters as they are.
            if (bcc != StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 1]) {
                LogUtil2.error("BCC校验错误： " + bcc + " " + StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 1]);
                return -1;
            }
            LogUtil2.info("Bcc校验Ok ：" + bcc + " 当接受总长度： " + StateHolder.receivedLength);
        }

        // Once every packet has been counted, each row's data, from offset 4, is put together in
        // rxBuffer.
        if (StateHolder.packetsReceived == StateHolder.packetTotal && StateHolder.packetTotal != 0) {
            StateHolder.ready = true;
            for (int i = 0; i < StateHolder.packetsReceived; i++) {
                int partLen = StateHolder.frameQueue[i][3] & 0xff;
                // A packet's offset is the previous packet's length times i, so every packet
                // before the last must be the same size. For example, lengths 100, 100 and 50 go
                // to offsets 0, 100 and 200.
                int base = (i == 0) ? 0 : (StateHolder.frameQueue[i - 1][3] & 0xff) * i;
                if (!fitsFrame(i, 4, partLen) || base + partLen > StateHolder.rxBuffer.length) {
                    LogUtil2.error("ERROR :: frame length is out of range");
                    return -1;
                }
                // The loop limit reads the same length byte as partLen, so the bounds check above
                // covers every write.
                for (int j = 0; j < (StateHolder.frameQueue[i][3] & 0xff); j++) {
                    if (i == 0) {
                        StateHolder.rxBuffer[j] = StateHolder.frameQueue[i][j + 4];
                    } else {
                        StateHolder.rxBuffer[(StateHolder.frameQueue[i - 1][3] & 0xff) * i + j] = StateHolder.frameQueue[i][j + 4];
                    }
                }
            }
            LogUtil2.info("共接受数据：" + StateHolder.packetsReceived + "包，长度：" + StateHolder.receivedLength);
            return 0;
        }
        return 1;
    }

    // ── 接收分包处理（API 类型 == 3，整帧广播） ──────────────────────────────

    private static int handleRxPacket(byte[] data, int len) {
        // This handler runs only under API type 3, so the data[14] choice in the ternaries below
        // always applies. An FE 01 start begins a new frame in row 0.
        if (data[0] == (byte) 0xFE && data[1] == 1) {
            if (!fitsFrame(0, 0, len)) {
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }
            StateHolder.receivedLength = 0;
            StateHolder.packetFill = len;
            StateHolder.packetIndex = 0;
            // packetLength is the total frame length in bytes 2 and 3, big-endian, so packetFill
            // can be compared with it directly.
            StateHolder.packetLength = (data[2] & 0xFF) << 8;
            StateHolder.packetLength += data[3] & 0xFF;
            // The packet count is the low nibble of the remaining-count byte plus 1. For example,
            // 0x82 gives 3.
            StateHolder.packetTotal = ((BleConfig.getApiType() != 2 ? data[14] : data[13]) & 0xf) + 1;
            for (int i = 0; i < len; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i];
            }
            LogUtil2.info("收到首包的头包数据，共 ： " + StateHolder.packetTotal + " 包，当前包长 ：" + StateHolder.packetLength);
        } else if (data[0] != (byte) 0xFE || data[1] != 1 || StateHolder.packetFill != StateHolder.packetLength) {
            if (StateHolder.packetFill == 0) {
                StateHolder.ready = true;
                LogUtil2.error("WJDoDataConstants.BleCurrentRevLargeindex == 0");
                return -1;
            }
            if (!fitsFrame(StateHolder.packetIndex, StateHolder.packetFill, len)) {
                StateHolder.ready = true;
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }
            for (int i = 0; i < len; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill + i] = data[i];
            }
            StateHolder.packetFill += len;
        } else {
            // An FE 01 chunk that arrives just as the frame is complete starts the next packet.
            // Only its 7 bytes from frame offset 13 go into the row chosen by the remaining count.
            StateHolder.packetFill = len;
            StateHolder.packetIndex = (BleConfig.getApiType() != 2)
                    ? (StateHolder.packetTotal - data[14] - 1)
                    : (StateHolder.packetTotal - data[13] - 1);
            StateHolder.packetLength = (data[2] & 0xFF) << 8;
            StateHolder.packetLength += data[3] & 0xFF;
            // The index comes from a raw byte, so it is checked against the queue before the
            // header copy.
            if (!fitsFrame(StateHolder.packetIndex, 0, 7)) {
                StateHolder.ready = true;
                LogUtil2.error("ERROR :: frame header is out of range");
                return -1;
            }
            for (int i = 0; i < 7; i++) {
                StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i + 13];
            }
            LogUtil2.info("收到非首包的头包数据，第 ： " + StateHolder.packetTotal + " 包，当前包长 ：" + StateHolder.packetLength);
        }

        LogUtil2.info("BuleDoDataConstants.BleCurrentRevLargeindex: " + StateHolder.packetFill + "  inputlen:" + len);

        // 整帧收齐后以广播形式转交
        if (StateHolder.packetFill >= StateHolder.packetLength) {
            // The broadcast always copies from row 0, so the check is against the length of row 0.
            if (StateHolder.packetFill > StateHolder.frameQueue[0].length) {
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }
            // The frame is copied out so that receivers do not share frameQueue, which the next
            // resetRxState overwrites.
            byte[] frame = new byte[StateHolder.packetFill];
            System.arraycopy(StateHolder.frameQueue[0], 0, frame, 0, StateHolder.packetFill);
            // Receivers get the frame bytes under the extra "data". The return value is 0 here
            // either way, and onDataReceived ignores it.
            Intent intent = new Intent("com.wjble.REVDATA");
            intent.putExtra("data", frame);
            BleCommonVariable2.context.sendBroadcast(intent);
        }
        return 0;
    }

    // ── 接收分包处理（API 类型 1/2，新协议） ─────────────────────────────────

    private static int handleRxPacketNew(byte[] data, int len) {
        // Chunks longer than 13 bytes may carry a frame header; shorter ones can only be fragments
        // and go to the final branch.
        if (len > 13) {
            // A first packet has FE 01, the 0x33 marker at frame offset 12, the high bit set in
            // the remaining-count byte at offset 14, and no reply in progress.
            if (len > 13
                    && (data[0] & 0xff) == 0xFE
                    && data[1] == 1
                    && (data[12] & 0xff) == 0x33
                    && (data[14] & 0x80) == 0x80
                    && StateHolder.ready) {

                // Clearing ready stops any more first packets from being accepted until the reply
                // completes or a chunk is rejected.
                StateHolder.ready = false;
                StateHolder.receivedLength = 0;
                StateHolder.packetFill = len;
                StateHolder.packetIndex = 0;
                // packetLength is the whole frame length, 14 overhead bytes included, from bytes 2
                // and 3 big-endian, and it is compared with packetFill.
                StateHolder.packetLength = (data[2] & 0xFF);
                StateHolder.packetLength <<= 8;
                StateHolder.packetLength += (data[3] & 0xFF);
                StateHolder.packetsReceived = 0;

                // When 0x33 is at byte 12, headerShifted stays false. When it is at byte 13, every field
                // sits one byte later: the queue shift is 14 instead of 13 and 6 header bytes are
                // copied instead of 7.
                if ((data[12] & 0xff) == 0x33) {
                    StateHolder.headerShifted = false;
                    StateHolder.packetTotal = (BleConfig.getApiType() != 2) ? (data[14] & 0xf) + 1 : (data[13] & 0xf) + 1;
                    for (int i = 0; i < 7; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i + 13];
                    }
                } else if ((data[13] & 0xff) == 0x33) {
                    StateHolder.headerShifted = true;
                    StateHolder.packetTotal = (BleConfig.getApiType() != 2) ? (data[15] & 0xf) + 1 : (data[14] & 0xf) + 1;
                    for (int i = 0; i < 6; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i + 14];
                    }
                }
                LogUtil2.info("收到首包的头包数据，共 ： " + StateHolder.packetTotal + " 包，当前包长 ：" + StateHolder.packetLength);

            } else if ((len > 13 && (data[0] & 0xff) == 0xFE && data[1] == 1
                    && (data[12] & 0xff) == 0x33)
                    || ((data[13] & 0xff) == 0x33 && StateHolder.packetFill == StateHolder.packetLength)) {

                // packetFill counts frame bytes from offset 0, while the row stores from offset
                // 13. The 7-byte header copy lines up with the next fragment's offset, packetFill
                // minus 13, only when the header chunk is 20 bytes long.
                StateHolder.packetFill = len;

                // A later packet begins when 0x33 sits at frame offset 12 (or 13 when shifted).
                // Its row index comes from the remaining count.
                if (data[12] == 0x33) {
                    StateHolder.headerShifted = false;
                    // For example, a total of 3 with a remaining byte of 1 gives row 1, and 0
                    // gives row 2. Later packets have the high bit clear, so the raw byte can be
                    // used.
                    StateHolder.packetIndex = (BleConfig.getApiType() != 2)
                            ? (StateHolder.packetTotal - data[14] - 1)
                            : (StateHolder.packetTotal - data[13] - 1);
                    StateHolder.packetLength = data[2] & 0xFF;
                    StateHolder.packetLength <<= 8;
                    StateHolder.packetLength += (data[3]) & 0xFF;
                    if (!fitsFrame(StateHolder.packetIndex, 0, 7)) {
                        StateHolder.ready = true;
                        LogUtil2.error("ERROR :: frame header is out of range");
                        return -1;
                    }
                    for (int i = 0; i < 7; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i + 13];
                    }
                } else if (data[13] == 0x33) {
                    StateHolder.headerShifted = true;
                    StateHolder.packetIndex = (BleConfig.getApiType() != 2)
                            ? (StateHolder.packetTotal - data[15] - 1)
                            : (StateHolder.packetTotal - data[14] - 1);
                    StateHolder.packetLength = data[2] & 0xFF;
                    StateHolder.packetLength <<= 8;
                    StateHolder.packetLength += data[3] & 0xFF;
                    if (!fitsFrame(StateHolder.packetIndex, 0, 6)) {
                        StateHolder.ready = true;
                        LogUtil2.error("ERROR :: frame header is out of range");
                        return -1;
                    }
                    for (int i = 0; i < 6; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][i] = data[i + 14];
                    }
                }
                LogUtil2.info("收到非首包的头包数据，第 ： " + StateHolder.packetTotal + " 包，当前包长 ：" + StateHolder.packetLength);

            } else {
                // With no packet in progress the fragment cannot be placed, so it is dropped and
                // ready goes back to true.
                if (StateHolder.packetFill == 0) {
                    StateHolder.ready = true;
                    LogUtil2.error("WJDoDataConstants.BleCurrentRevLargeindex == 0");
                    return -1;
                }
                // Logs 10-byte fragments only; the data itself is handled the same as any other
                // fragment.
                if (len == 10) {
                    LogUtil2.error("befor  BuleDoDataConstants.BleCurrentRevLargeindex: " + StateHolder.packetFill + "  inputlen:" + len);
                }
                // The queue holds frame bytes from index 13 onward (14 when headerShifted), so a fragment
                // goes at packetFill minus that shift. packetFill still counts the whole frame, header
                // included.
                if (!fitsFrame(StateHolder.packetIndex, StateHolder.packetFill - (StateHolder.headerShifted ? 14 : 13), len)) {
                    StateHolder.ready = true;
                    LogUtil2.error("ERROR :: frame length is out of range");
                    return -1;
                }
                if (StateHolder.headerShifted) {
                    for (int i = 0; i < len; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 14 + i] = data[i];
                    }
                } else {
                    for (int i = 0; i < len; i++) {
                        StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 13 + i] = data[i];
                    }
                }
                StateHolder.packetFill += len;
            }
        } else {
            // Short chunks are always fragments of the current packet and are placed just as in
            // the long-chunk fragment branch.
            if (StateHolder.packetFill == 0) {
                StateHolder.ready = true;
                LogUtil2.error("WJDoDataConstants.BleCurrentRevLargeindex == 0");
                return -1;
            }
            if (!fitsFrame(StateHolder.packetIndex, StateHolder.packetFill - (StateHolder.headerShifted ? 14 : 13), len)) {
                StateHolder.ready = true;
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }
            if (StateHolder.headerShifted) {
                for (int i = 0; i < len; i++) {
                    StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 14 + i] = data[i];
                }
            } else {
                for (int i = 0; i < len; i++) {
                    StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 13 + i] = data[i];
                }
            }
            StateHolder.packetFill += len;
        }

        LogUtil2.info("BuleDoDataConstants.BleCurrentRevLargeindex: " + StateHolder.packetFill + "  inputlen:" + len);

        // A packet is complete when the bytes received reach the frame length from its header.
        // receivedLength adds the whole frame length, overhead included.
        if (StateHolder.packetFill >= StateHolder.packetLength) {
            StateHolder.receivedLength += StateHolder.packetLength;
            StateHolder.packetsReceived++;

            // The row starts with 01, the count, the length and the data (API type 2 has no 01
            // byte). So the BCC span is the data length plus 3 (or 2), the same bytes
            // sendPacketsNew covered.
            int cur_large_len = (BleConfig.getApiType() != 2)
                    ? ((StateHolder.frameQueue[StateHolder.packetIndex][2] & 0xff) + 3)
                    : ((StateHolder.frameQueue[StateHolder.packetIndex][1] & 0xff) + 2);

            // The frame ends with BCC, 0x18 and 0x00. So in frame terms the BCC is at packetFill-3,
            // and the queue holds the frame shifted left by 13, or by 14 when headerShifted.
            int bccPos = StateHolder.packetFill - (StateHolder.headerShifted ? 14 : 13) - 3;
            if (!fitsFrame(StateHolder.packetIndex, 0, cur_large_len)
                    || !fitsFrame(StateHolder.packetIndex, bccPos, 1)) {
                LogUtil2.error("ERROR :: frame length is out of range");
                return -1;
            }

            // XOR over the stored header and data. A mismatch returns -1 and leaves ready false.
            byte bcc = 0;
            for (int js = 0; js < cur_large_len; js++) {
                bcc ^= StateHolder.frameQueue[StateHolder.packetIndex][js];
            }

            if (StateHolder.headerShifted) {
                if (bcc != StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 14 - 3]) {
                    LogUtil2.error("BCC校验错误： " + bcc + " " + StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 1]);
                    return -1;
                }
                LogUtil2.info("Bcc校验Ok ：" + bcc + " 当接受总长度： " + StateHolder.receivedLength);
            } else {
                if (bcc != StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 13 - 3]) {
                    LogUtil2.error("BCC校验错误： " + bcc + " " + StateHolder.frameQueue[StateHolder.packetIndex][StateHolder.packetFill - 1]);
                    return -1;
                }
                LogUtil2.info("Bcc校验Ok ：" + bcc + " 当接受总长度： " + StateHolder.receivedLength);
            }
        }

        // Once every packet has been counted, each row's data goes into rxBuffer, and
        // onDataReceived sets replyReceived.
        if (StateHolder.packetsReceived == StateHolder.packetTotal && StateHolder.packetTotal != 0) {
            StateHolder.ready = true;
            for (int i = 0; i < StateHolder.packetsReceived; i++) {
                int num = 3;
                if (BleConfig.getApiType() == 2) num = 2;
                // num is where the data starts in the row, and the chunk length byte sits just
                // before it.
                int cur_large_len = StateHolder.frameQueue[i][num - 1] & 0xff;
                // Each packet goes at packetSize times i, so the peer must split its data with the
                // same packetSize. For example, with 100 and 3 packets the offsets are 0, 100 and
                // 200.
                if (!fitsFrame(i, num, cur_large_len)
                        || BleConfig.getPacketSize() * i + cur_large_len > StateHolder.rxBuffer.length) {
                    LogUtil2.error("ERROR :: frame length is out of range");
                    return -1;
                }
                for (int j = 0; j < cur_large_len; j++) {
                    StateHolder.rxBuffer[BleConfig.getPacketSize() * i + j] = StateHolder.frameQueue[i][j + num];
                }
            }
            LogUtil2.info("共接受数据：" + StateHolder.packetsReceived + "包，长度：" + StateHolder.receivedLength);
            return 0;
        }
        return 1;
    }

    // ── 发送（实际 BLE 帧级通信） ────────────────────────────────────────────

    /**
     * 将帧按 20 字节分块（块数按 blockSize 计算），每块发送前按设备型号等待 sleepTime，
     * 再通过 bleService 发送。
     *
     * @param data  完整帧数据
     * @param count 有效数据长度
     * @return 0 成功，否则为发送返回的错误码
     */
    private static int transmitBlocks(byte[] data, int count) {
        // Works on a copy of exactly count bytes, so any spare capacity at the end of the caller's
        // buffer is never sent.
        byte[] tempData = new byte[count];
        System.arraycopy(data, 0, tempData, 0, count);
        // Blocks are at most 20 bytes and the last takes the remainder. The loop stops as soon as
        // count bytes have gone out. blockSize must be nonzero.
        int n = tempData.length / StateHolder.blockSize;
        if (tempData.length % StateHolder.blockSize != 0) n++;
        // k counts blocks, j is the next offset and l is the block size, at most 20. With count 45
        // the blocks are 20, 20 and 5.
        for (int k = 1, j = 0, l = 20; n >= k; k++) {
            // isSlowDevice is checked again before every block, and the pause comes before each
            // block, including the first.
            int sleepTime = isSlowDevice() ? 500 : 50;
            // An interrupt is only printed; the pause ends early and sending carries on.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (count < l + j) l = count - j;
            byte[] temp = new byte[l];
            System.arraycopy(tempData, j, temp, 0, l);
            // Blocks go out only while LogUtil2.getCheck() is true. Otherwise the block is logged
            // and skipped and j still moves on, so the method can still return 0.
            if (LogUtil2.getCheck() && l > 0) {
                int r = BleCommonVariable2.bleService.sendData(temp);
                if (r != 0) return r;
            } else {
                LogUtil2.error("Error::Do getCheck() return false!");
            }
            // Only a nonzero result from bleService.sendData stops the loop early, and that code
            // is returned to the packet loops.
            j += l;

            if (count - j <= 0) break;
        }
        return 0;
    }
}
