/*
 * Parses the latest BLE response held in ObuSession.frame (its length and payload bytes) and
 * copies the fields into shared ObuSession holders, a DeviceInfo passed in by the caller, or a
 * list passed in by the caller. Most methods read the same layout: payload[0] is a part count,
 * payload[1] is a part length, and the part's last two bytes, at payload[partLength] and
 * payload[partLength+1], must be the status word 0x90 0x00 before any fields from offset 2 onward
 * are copied. Every method returns an int code, with 0 for success and negative values for
 * failures. A caller must load ObuSession.frame first and check the code before it reads the
 * filled holders, because a failed parse can leave a holder partly updated. The raw-block methods
 * copy the whole payload without checking its layout.
 */
package aldaria.etc.obu.protocol;

import java.util.List;

import aldaria.etc.obu.bean.CardTransactionRecord;
import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.constantUtils.ObuSession;
import aldaria.etc.obu.util.HexUtil;
import aldaria.etc.obu.util.LogUtil2;
import aldaria.etc.obu.util.ObuFormatter;

/**
 * Handles parsing and validation of BLE card response packets
 */
public class ResponseParser {

    /**
     * Validates BLE communication frame status
     * Checks minimum length and the trailing status word
     *
     * @return 0 on success (status word 0x9000), -1 otherwise
     */
    public static int checkStatusWord() {
        // At least two bytes are needed to read the part count and part length header; a shorter
        // frame fails with -1.
        if (ObuSession.frame.length >= 2) {
            ObuSession.statusReply.partCount = ObuSession.frame.payload[0];
            ObuSession.statusReply.partLength = ObuSession.frame.payload[1];

            // partLength counts the bytes after the two header bytes, so the part's last byte is
            // at index partLength+1. For example, partLength 0x04 needs a frame.length of at least
            // 6 and puts the status word at payload[4] and payload[5]. partLength is a signed
            // byte, so values from 0x80 upward are negative and fail the >= 2 test.
            if (ObuSession.statusReply.partLength >= 2 && ObuSession.statusReply.partLength + 2 <= ObuSession.frame.length) {
                // partLength + 2 - 2 reduces to partLength, and the next line reads partLength +
                // 1, the final two bytes of the part.
                ObuSession.statusReply.sw[0] = ObuSession.frame.payload[ObuSession.statusReply.partLength + 2 - 2];
                ObuSession.statusReply.sw[1] = ObuSession.frame.payload[ObuSession.statusReply.partLength + 2 - 1];

                // Only the exact pair 0x90 0x00 counts as success. The status word stays in
                // statusReply.sw even when it does not match, so a caller can inspect it after
                // getting -1.
                if (ObuSession.statusReply.sw[0] == (byte) 0x90 && ObuSession.statusReply.sw[1] == (byte) 0x00) {
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Parses card response with field identifier validation
     * Validates specific field tags and extracts corresponding data
     *
     * @param type Expected field type identifier
     * @return 0 on success, -1 on invalid field or type mismatch
     */
    public static int storeCardInfo(int type) {
        // type picks the one tag-prefixed field to expect: 0 is 0xC0 with 16 data bytes, 1 is 0xC1
        // with 2, 2 is 0xC2 with 1, 3 is 0xC5 with 6, and 4 is 0xCC with 1. Each minimum length is
        // one tag byte plus the data bytes.
        switch (type) {
            case 0:
                // Field tag: 0xC0, minimum length: 17
                if (ObuSession.frame.length < 17 || ObuSession.frame.payload[0] != (byte) 0xC0) {
                    return -1;
                }
                // Copies payload[1] through payload[16] into tagC0Data; any bytes past the 17th in
                // a longer frame are ignored.
                System.arraycopy(ObuSession.frame.payload, 1, ObuSession.cardInfo.tagC0Data, 0, 16);
                break;
            case 1:
                // Field tag: 0xC1, minimum length: 3
                if (ObuSession.frame.length < 3 || ObuSession.frame.payload[0] != (byte) 0xC1) {
                    return -1;
                }
                System.arraycopy(ObuSession.frame.payload, 1, ObuSession.cardInfo.tagC1Data, 0, 2);
                break;
            case 2:
                // Field tag: 0xC2, minimum length: 2
                if (ObuSession.frame.length < 2 || ObuSession.frame.payload[0] != (byte) 0xC2) {
                    return -1;
                }
                // Single-byte fields are assigned directly with no array copy; bytes after
                // payload[1] are ignored.
                ObuSession.cardInfo.tagC2Value = ObuSession.frame.payload[1];
                break;
            case 3:
                // Field tag: 0xC5, minimum length: 7
                if (ObuSession.frame.length < 7 || ObuSession.frame.payload[0] != (byte) 0xC5) {
                    return -1;
                }
                System.arraycopy(ObuSession.frame.payload, 1, ObuSession.cardInfo.tagC5Data, 0, 6);
                break;
            case 4:
                // Field tag: 0xCC, minimum length: 2
                if (ObuSession.frame.length < 2 || ObuSession.frame.payload[0] != (byte) 0xCC) {
                    return -1;
                }
                ObuSession.cardInfo.tagCcValue = ObuSession.frame.payload[1];
                break;
            default:
                // Invalid type value
                return -1;
        }
        // On success only the holder field for the selected tag changes, and every other cardInfo
        // field keeps its earlier value.
        return 0;
    }

    /**
     * Parses device information response from ObuSession.frame.payload field
     * Extracts version, battery level, OBU serial number, and MAC address
     *
     * @param infoType Information type identifier (0 or 1)
     * @return 0 on success, -1 on invalid format for type 0, -2 on invalid format for type 1, -3 on unknown type
     */
    public static int fillDeviceInfo(int infoType, DeviceInfo deviceInfo) {
        // The status string is chosen below from payload[3]: a nonzero byte picks batteryGood and
        // a zero byte picks batteryLow.
        String batteryGood = "电量正常";
        String batteryLow = "电量低";
        String batteryStatus;
        byte[] firmwareVersionBytes;

        // The type 0 layout is: tag 0xCC, 2 version bytes, 1 battery byte, 8 serial bytes at
        // 4..11, 4 MAC bytes at 12..15, and an optional 17th byte holding the issue state. This is
        // why both 16 and 17 are accepted lengths.
        if (infoType == 0) {
            if (ObuSession.frame.payload[0] == (byte) 0xCC && (ObuSession.frame.length == 16 || ObuSession.frame.length == 17)) {
                firmwareVersionBytes = new byte[2];
                byte[] bt_bat = new byte[1];
                byte[] query_rt_obu_sn = new byte[8];
                byte[] query_rt_mac = new byte[4];
                byte[] query_rt_chestatus = new byte[1];

                for (int i = 0; i < 2; i++) {
                    firmwareVersionBytes[i] = ObuSession.frame.payload[1 + i];
                }

                for (int i = 0; i < 1; i++) {
                    bt_bat[i] = ObuSession.frame.payload[3 + i];
                }

                for (int i = 0; i < 8; i++) {
                    query_rt_obu_sn[i] = ObuSession.frame.payload[4 + i];
                }
                for (int i = 0; i < 4; i++) {
                    query_rt_mac[i] = ObuSession.frame.payload[12 + i];
                }

                // With a 16-byte frame, query_rt_chestatus keeps its zero from allocation, and the
                // issue state is never set on deviceInfo (see the matching check further down).
                if (ObuSession.frame.length == 17) {
                    for (int i = 0; i < 1; i++) {
                        query_rt_chestatus[i] = ObuSession.frame.payload[16 + i];
                    }
                }
                // The version is built from the low nibble of byte 0, then the high and low
                // nibbles of byte 1. For example, bytes 0x12 0x34 give "V2.3.4". The & 0xFF before
                // the shift stops sign extension, so 0xA5 yields 10 rather than a negative number.
                String nversion = "V" + (firmwareVersionBytes[0] & 0x0f) + "." + ((firmwareVersionBytes[1] & 0xFF) >> 4) + "." + (firmwareVersionBytes[1] & 0x0f);
                deviceInfo.setVersion(nversion);
                if (bt_bat[0] != 0) {
                    batteryStatus = batteryGood;
                } else {
                    batteryStatus = batteryLow;
                }
                deviceInfo.setBatlev(batteryStatus);
                // The serial and MAC are stored as the hex text produced by HexUtil.bytesToHex
                // from the raw bytes, not as numbers.
                deviceInfo.setObusn(HexUtil.bytesToHex(query_rt_obu_sn));
                deviceInfo.setMAC(HexUtil.bytesToHex(query_rt_mac));
                // The BLE address and name come from BleCommonVariable, not from the frame, so
                // they show whatever the connection code last stored there.
                deviceInfo.setBleAddress(BleCommonVariable.deviceMac);
                deviceInfo.setBleName(BleCommonVariable.deviceName);
                if (ObuSession.frame.length == 17) {
                    // The issue state is stored as the signed decimal text of the byte, so 0x01
                    // becomes "1" and 0xFF becomes "-1".
                    deviceInfo.setIssueState("" + query_rt_chestatus[0]);
                }
                return 0;
            } else {
                return -1;
            }
        } else {
            // The type 1 layout is exactly 16 bytes: tag, 2 version bytes, 1 battery byte, then 6
            // MAC bytes at 4..9 followed by 6 serial bytes at 10..15. The MAC comes before the
            // serial here, the reverse of type 0, and there is no issue state.
            if (infoType == 1) {
                if (ObuSession.frame.payload[0] == (byte) 0xCC && ObuSession.frame.length == 16) {
                    firmwareVersionBytes = new byte[2];
                    byte[] bt_bat = new byte[1];
                    byte[] query_rt_mac = new byte[6];
                    byte[] query_rt_obu_sn = new byte[6];

                    for (int i = 0; i < 2; i++) {
                        firmwareVersionBytes[i] = ObuSession.frame.payload[1 + i];
                    }
                    for (int i = 0; i < 1; i++) {
                        bt_bat[i] = ObuSession.frame.payload[3 + i];
                    }
                    for (int i = 0; i < 6; i++) {
                        query_rt_mac[i] = ObuSession.frame.payload[4 + i];
                    }
                    for (int i = 0; i < 6; i++) {
                        query_rt_obu_sn[i] = ObuSession.frame.payload[10 + i];
                    }
                    String nversion = "V" + (firmwareVersionBytes[0] & 0x0f) + "." + ((firmwareVersionBytes[1] & 0xFF) >> 4) + "." + (firmwareVersionBytes[1] & 0x0f);
                    deviceInfo.setVersion(nversion);
                    if (bt_bat[0] != 0) {
                        batteryStatus = batteryGood;
                    } else {
                        batteryStatus = batteryLow;
                    }
                    deviceInfo.setBatlev(batteryStatus);
                    deviceInfo.setMAC(HexUtil.bytesToHex(query_rt_mac));
                    deviceInfo.setObusn(HexUtil.bytesToHex(query_rt_obu_sn));
                    deviceInfo.setBleAddress(BleCommonVariable.deviceMac);
                    deviceInfo.setBleName(BleCommonVariable.deviceName);
                    return 0;
                }
                // -2 marks a bad type 1 frame so a caller can tell it apart from a bad type 0
                // frame (-1) and an unknown type (-3). deviceInfo is written only on the success
                // paths.
                return -2;
            }
            return -3;
        }
    }

    /**
     * Parses transaction records; each record starts with its length byte and ends with a status word
     * Each record contains: online serial (2 bytes), overdraw limit (3 bytes), amount (4 bytes),
     * transaction type (1 byte), terminal number (6 bytes), date (4 bytes), time (3 bytes)
     * Parsing stops at the first failed status word or empty record
     *
     * @param transactionList List to populate with parsed transaction records
     * @return 0 on success, -1 on invalid record length, -2 on data too short
     */
    public static int parseTransactionRecords(List transactionList) {
        // index walks the payload. payload[0] holds the number of records, so the first record's
        // length byte is at index 1.
        int index = 1;
        // One RouteReply is reused for every record. Its arrays are overwritten on each pass, so
        // each record's values are turned into a new CardTransactionRecord before the next record
        // is read.
        RouteReply reply = new RouteReply();

        // A frame shorter than 4 bytes returns -2 before any record is read, leaving the list
        // unchanged.
        if (ObuSession.frame.length < 4) {
            return -2;
        }

        // The record count is a signed byte. A value of 0x80 or more is negative, so the loop runs
        // zero times and the method returns 0 without adding anything.
        reply.length = ObuSession.frame.payload[0];
        for (int ys = 0; ys < reply.length; ys++) {
            // reply.count is the record's length including its trailing status word. After this
            // read, index points at the record's first data byte.
            reply.count = ObuSession.frame.payload[index++];
            // Example: with index 2 and count 25, the record fills payload[2..26], so frame.length
            // must be at least 27; a count below 2 leaves no room for the status word and returns
            // -1.
            if (reply.count < 2 || index + reply.count > ObuSession.frame.length) {
                return -1;
            }
            // The status word is read from the record's end before any field is consumed, so a
            // failed record is rejected without moving index past its data.
            reply.code[0] = ObuSession.frame.payload[index + reply.count - 2];
            reply.code[1] = ObuSession.frame.payload[index + reply.count - 1];
            // The fields read below take 23 bytes (2+3+4+1+6+4+3), and with the 2 status bytes
            // index moves 25 bytes per accepted record. The next record's length byte is therefore
            // expected right after those 25 bytes.
            if (reply.code[0] == (byte) 0x90 && reply.code[1] == (byte) 0x00) {
                reply.area[0] = ObuSession.frame.payload[index++];
                reply.area[1] = ObuSession.frame.payload[index++];
                for (int i = 0; i < 3; i++) {
                    reply.plate[i] = ObuSession.frame.payload[index++];
                }
                for (int i = 0; i < 4; i++) {
                    reply.balance[i] = ObuSession.frame.payload[index++];
                }
                reply.kind = ObuSession.frame.payload[index++];
                for (int i = 0; i < 6; i++) {
                    reply.cardSerial[i] = ObuSession.frame.payload[index++];
                }
                for (int i = 0; i < 4; i++) {
                    reply.time[i] = ObuSession.frame.payload[index++];
                }
                for (int i = 0; i < 3; i++) {
                    reply.flag[i] = ObuSession.frame.payload[index++];
                }
                ServiceStatus info = new ServiceStatus();
                // skip the two trailing bytes (status word)
                index++;
                index++;
                CardTransactionRecord l_record = new CardTransactionRecord();
                // The online serial is the hex text of the two bytes stored in reply.area, joined
                // in order.
                l_record.onlineSn = ObuFormatter.byteToHex(reply.area[0]) + ObuFormatter.byteToHex(reply.area[1]);

                System.out.println("l_record.onlineSn:" + l_record.onlineSn);
                // 5 - 2 gives a 3-byte buffer that matches the three bytes held in reply.plate.
                byte[] tmpOverDrawLimitByte = new byte[5 - 2];
                System.arraycopy(reply.plate, 0, tmpOverDrawLimitByte, 0, 3);
                int overDrawLimitWan = 0;
                // The 3-byte overdraw value is converted by ObuFormatter.bytesToScaledInt and
                // stored as decimal text.
                overDrawLimitWan = ObuFormatter.bytesToScaledInt(tmpOverDrawLimitByte, 3);
                l_record.overdrawLimit = overDrawLimitWan + "";

                byte[] l_tran_amouunt = new byte[4];
                System.arraycopy(reply.balance, 0, l_tran_amouunt, 0, 4);
                int amount = 0;
                amount = ObuFormatter.bytesToScaledInt(l_tran_amouunt, 4);
                l_record.transAmount = amount + "";
                l_record.transType = ObuFormatter.byteToHex(reply.kind);
                // 15 - 9 gives the 6 bytes held in reply.cardSerial, which are joined as hex text
                // with an empty separator to form terminalNo.
                byte[] l_term_no = new byte[15 - 9];
                System.arraycopy(reply.cardSerial, 0, l_term_no, 0, 6);
                l_record.terminalNo = ObuFormatter.joinHexBytes(l_term_no, l_term_no.length, 0, l_term_no.length, "");

                // The date is the four reply.time bytes as concatenated hex pairs, and the time on
                // the next line is the three reply.flag bytes in the same form.
                l_record.transDate = ObuFormatter.byteToHex(reply.time[0]) + ObuFormatter.byteToHex(reply.time[1]) + ObuFormatter.byteToHex(reply.time[2]) + ObuFormatter.byteToHex(reply.time[3]);
                l_record.transTime = ObuFormatter.byteToHex(reply.flag[0]) + ObuFormatter.byteToHex(reply.flag[1]) + ObuFormatter.byteToHex(reply.flag[2]);
                // A serial reading "ffff" or "0000" ends the whole parse with 0. That record is
                // not added and no later record is read.
                if (l_record.onlineSn.equals("ffff") || l_record.onlineSn.equals("0000")) {
                    return 0;
                }
                transactionList.add(l_record);
            } else {
                // A record whose status word is not 0x9000 stops the loop. Records already added
                // stay in the list, and 0 is still returned.
                break;
            }
        }
        return 0;
    }

    /**
     * Parses a two-part card block response from ObuSession.frame.payload field
     * Both parts must end with status word 0x9000
     *
     * @return 0 on success, -1 on error
     */
    public static int parseCardBlock() {
        // In the two-part layout, payload[0] must be 2 and payload[1] is the first part's length,
        // with that part's status word at its end. The second part's length byte comes right after
        // that status word.
        if (ObuSession.frame.length >= 2) {
            ObuSession.cardBlock.partCount = ObuSession.frame.payload[0];
            if (ObuSession.cardBlock.partCount != 0x02) {
                return -1;
            }

            ObuSession.cardBlock.partLength = ObuSession.frame.payload[1];
            // This is the same bound as in checkStatusWord: the first part's status word must fall
            // inside the frame.
            if (ObuSession.cardBlock.partLength < 2 || ObuSession.cardBlock.partLength + 2 > ObuSession.frame.length) {
                return -1;
            }

            ObuSession.cardBlock.sw[0] = ObuSession.frame.payload[ObuSession.cardBlock.partLength + 2 - 2];
            ObuSession.cardBlock.sw[1] = ObuSession.frame.payload[ObuSession.cardBlock.partLength + 2 - 1];
            if (ObuSession.cardBlock.sw[0] != (byte) 0x90 || ObuSession.cardBlock.sw[1] != (byte) 0x00) {
                return -1;
            }

            // The first part's fields from index 2 take 43 bytes (8+1+1+2+8+4+4+12+1+1+1), ending
            // at payload[44]. The status word checked above sits at payload[45..46] only when
            // partLength is 45.
            int index = 2;
            for (int i = 0; i < 8; i++) {
                ObuSession.cardBlock.serial[i] = ObuSession.frame.payload[index++];
            }
            ObuSession.cardBlock.channel = ObuSession.frame.payload[index++];
            ObuSession.cardBlock.priority = ObuSession.frame.payload[index++];
            for (int i = 0; i < 2; i++) {
                ObuSession.cardBlock.vehicleClass[i] = ObuSession.frame.payload[index++];
            }
            for (int i = 0; i < 8; i++) {
                ObuSession.cardBlock.obuId[i] = ObuSession.frame.payload[index++];
            }
            for (int i = 0; i < 4; i++) {
                ObuSession.cardBlock.userId[i] = ObuSession.frame.payload[index++];
            }
            for (int i = 0; i < 4; i++) {
                ObuSession.cardBlock.timestamp[i] = ObuSession.frame.payload[index++];
            }
            for (int i = 0; i < 12; i++) {
                ObuSession.cardBlock.signature[i] = ObuSession.frame.payload[index++];
            }
            ObuSession.cardBlock.level = ObuSession.frame.payload[index++];
            ObuSession.cardBlock.mode = ObuSession.frame.payload[index++];
            ObuSession.cardBlock.version = ObuSession.frame.payload[index++];
            // After the skip, index is 47, so flags is read from payload[47] and index becomes 48.
            index += 2; // skip the first part's status word
            ObuSession.cardBlock.flags = ObuSession.frame.payload[index++];
            // flags is the second part's length including its status word. For example, flags 6
            // covers payload[48..53], puts the status word at 52 and 53, and needs a frame.length
            // of at least 54.
            if (ObuSession.cardBlock.flags >= 2 && index + ObuSession.cardBlock.flags <= ObuSession.frame.length) {
                ObuSession.cardBlock.reserved[0] = ObuSession.frame.payload[index + ObuSession.cardBlock.flags - 2];
                ObuSession.cardBlock.reserved[1] = ObuSession.frame.payload[index + ObuSession.cardBlock.flags - 1];
                // reserved holds the second part's status word. If it fails here, the first part's
                // fields above have already been written into cardBlock.
                if (ObuSession.cardBlock.reserved[0] != (byte) 0x90 || ObuSession.cardBlock.reserved[1] != (byte) 0x00) {
                    return -1;
                }
                for (int i = 0; i < 4; i++) {
                    // The four cardSerial bytes are the second part's data before its status word,
                    // which matches a flags value of 6.
                    ObuSession.cardBlock.cardSerial[i] = ObuSession.frame.payload[index++];
                }
            } else {
                return -1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Parses record header response from ObuSession.frame.payload field
     *
     * @return 0 on success or when the payload length is below 2, -1 on error
     */
    public static int parseRecordHeader() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.recordHeader.partCount = ObuSession.frame.payload[0];
            ObuSession.recordHeader.partLength = ObuSession.frame.payload[1];
            // A partLength below 2 returns 0 without copying any field. Only partCount and
            // partLength are updated, so a caller cannot tell this case from a parsed header by
            // the return code alone.
            if (ObuSession.recordHeader.partLength >= 2) {
                if (ObuSession.recordHeader.partLength + 2 > ObuSession.frame.length) {
                    return -1;
                }
                ObuSession.recordHeader.sw[0] = ObuSession.frame.payload[ObuSession.recordHeader.partLength + 2 - 2];
                ObuSession.recordHeader.sw[1] = ObuSession.frame.payload[ObuSession.recordHeader.partLength + 2 - 1];

                if (ObuSession.recordHeader.sw[0] == (byte) 0x90 && ObuSession.recordHeader.sw[1] == (byte) 0x00) {
                    // The header fields take 16 bytes from payload[2]: 4 prefix bytes, 2
                    // record-type bytes, 2 skipped bytes, then two 4-byte length fields ending at
                    // payload[17].
                    int index = 2;
                    for (int j = 0; j < 4; j++) {
                        ObuSession.recordHeader.prefix[j] = ObuSession.frame.payload[index++];
                    }
                    ObuSession.recordHeader.recordType[0] = ObuSession.frame.payload[index++];
                    ObuSession.recordHeader.recordType[1] = ObuSession.frame.payload[index++];
                    // The bytes at payload[8] and payload[9] are passed over and not stored in
                    // recordHeader.
                    index += 2; // skip two bytes
                    for (int j = 0; j < 4; j++) {
                        ObuSession.recordHeader.originalLength[j] = ObuSession.frame.payload[index++];
                    }
                    for (int j = 0; j < 4; j++) {
                        ObuSession.recordHeader.compressedLength[j] = ObuSession.frame.payload[index++];
                    }
                    return 0;
                }
                return -1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Parses signature block response from ObuSession.frame.payload field
     * Extracts a 4-byte payload
     *
     * @return 0 on success, -1 on error
     */
    public static int parseSignatureBlock() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.signatureBlock.partCount = ObuSession.frame.payload[0];
            ObuSession.signatureBlock.partLength = ObuSession.frame.payload[1];
            // The same part-length bound and status-word test as checkStatusWord, applied to
            // signatureBlock.
            if (ObuSession.signatureBlock.partLength >= 2 && ObuSession.signatureBlock.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.signatureBlock.sw[0] = ObuSession.frame.payload[ObuSession.signatureBlock.partLength + 2 - 2];
                ObuSession.signatureBlock.sw[1] = ObuSession.frame.payload[ObuSession.signatureBlock.partLength + 2 - 1];
                if (ObuSession.signatureBlock.sw[0] == (byte) 0x90 && ObuSession.signatureBlock.sw[1] == (byte) 0x00) {
                    // The four payload bytes come from payload[2..5], right after the two header
                    // bytes.
                    int offset = 2;
                    for (int i = 0; i < 4; i++) {
                        ObuSession.signatureBlock.payload[i] = ObuSession.frame.payload[offset++];
                    }
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Verifies T block response from ObuSession.frame.payload field
     * Checks if the response indicates success (status 0x90 0x00)
     *
     * @return 0 on success, -1 on error
     */
    public static int verifyTBlock() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.tBlock.partCount = ObuSession.frame.payload[0];
            ObuSession.tBlock.partLength = ObuSession.frame.payload[1];
            // Only the header and the status word are stored in tBlock, and no data fields follow.
            if (ObuSession.tBlock.partLength >= 2 && ObuSession.tBlock.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.tBlock.sw[0] = ObuSession.frame.payload[ObuSession.tBlock.partLength + 2 - 2];
                ObuSession.tBlock.sw[1] = ObuSession.frame.payload[ObuSession.tBlock.partLength + 2 - 1];
                if (ObuSession.tBlock.sw[0] == (byte) 0x90 && ObuSession.tBlock.sw[1] == (byte) 0x00) {
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Parses issuer info response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseIssuerInfo() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.issuerInfo.partCount = ObuSession.frame.payload[0];
            ObuSession.issuerInfo.partLength = ObuSession.frame.payload[1];
            // This uses the same bound as the other part parsers, so the status word position
            // always lies inside the frame before it is read.
            if (ObuSession.issuerInfo.partLength >= 2 && ObuSession.issuerInfo.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.issuerInfo.sw[0] = ObuSession.frame.payload[ObuSession.issuerInfo.partLength + 2 - 2];
                ObuSession.issuerInfo.sw[1] = ObuSession.frame.payload[ObuSession.issuerInfo.partLength + 2 - 1];
                if (ObuSession.issuerInfo.sw[0] == (byte) 0x90 && ObuSession.issuerInfo.sw[1] == (byte) 0x00) {
                    // Copies 23 bytes from payload[2..24] (2+3+4+1+6+4+3). The field order matches
                    // a record in parseTransactionRecords, but here the bytes are stored raw with
                    // no hex or number conversion.
                    int offset = 2;
                    ObuSession.issuerInfo.onlineSn[0] = ObuSession.frame.payload[offset++];
                    ObuSession.issuerInfo.onlineSn[1] = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 3; i++) {
                        ObuSession.issuerInfo.overdrawLimit[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.issuerInfo.transAmount[i] = ObuSession.frame.payload[offset++];
                    }
                    ObuSession.issuerInfo.transType = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 6; i++) {
                        ObuSession.issuerInfo.terminalNo[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.issuerInfo.transDate[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 3; i++) {
                        ObuSession.issuerInfo.transTime[i] = ObuSession.frame.payload[offset++];
                    }
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Parses card status response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseCardStatus() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.cardStatus.partCount = ObuSession.frame.payload[0];
            ObuSession.cardStatus.partLength = ObuSession.frame.payload[1];
            if (ObuSession.cardStatus.partLength >= 2 && ObuSession.cardStatus.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.cardStatus.sw[0] = ObuSession.frame.payload[ObuSession.cardStatus.partLength + 2 - 2];
                ObuSession.cardStatus.sw[1] = ObuSession.frame.payload[ObuSession.cardStatus.partLength + 2 - 1];
                if (ObuSession.cardStatus.sw[0] == (byte) 0x90 && ObuSession.cardStatus.sw[1] == (byte) 0x00) {
                    // Copies 43 bytes from payload[2..44] (1+1+1+2+2+1+4+1+1+9+3+1+12+4) into
                    // cardStatus in the order shown.
                    int offset = 2;
                    ObuSession.cardStatus.status = ObuSession.frame.payload[offset++];
                    ObuSession.cardStatus.issueState = ObuSession.frame.payload[offset++];
                    ObuSession.cardStatus.cardType = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 2; i++) {
                        ObuSession.cardStatus.versionCode[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 2; i++) {
                        ObuSession.cardStatus.networkCode[i] = ObuSession.frame.payload[offset++];
                    }
                    ObuSession.cardStatus.userType = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 4; i++) {
                        ObuSession.cardStatus.serialNumber[i] = ObuSession.frame.payload[offset++];
                    }
                    ObuSession.cardStatus.vehicleClass = ObuSession.frame.payload[offset++];
                    ObuSession.cardStatus.vehicleUse = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 9; i++) {
                        ObuSession.cardStatus.plateNumber[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 3; i++) {
                        ObuSession.cardStatus.plateSuffix[i] = ObuSession.frame.payload[offset++];
                    }
                    ObuSession.cardStatus.mode = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 12; i++) {
                        ObuSession.cardStatus.contractNumber[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.cardStatus.validity[i] = ObuSession.frame.payload[offset++];
                    }
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Parses license block response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseLicenseBlock() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.licenseBlock.partCount = ObuSession.frame.payload[0];
            ObuSession.licenseBlock.partLength = ObuSession.frame.payload[1];
            if (ObuSession.licenseBlock.partLength >= 2 && ObuSession.licenseBlock.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.licenseBlock.sw[0] = ObuSession.frame.payload[ObuSession.licenseBlock.partLength + 2 - 2];
                ObuSession.licenseBlock.sw[1] = ObuSession.frame.payload[ObuSession.licenseBlock.partLength + 2 - 1];
                if (ObuSession.licenseBlock.sw[0] == (byte) 0x90 && ObuSession.licenseBlock.sw[1] == (byte) 0x00) {
                    // Copies 55 bytes from payload[2..56] (1+1+20+32+1) into licenseBlock; the
                    // trailer is the last of them.
                    int offset = 2;
                    ObuSession.licenseBlock.recordType = ObuSession.frame.payload[offset++];
                    ObuSession.licenseBlock.recordFlag = ObuSession.frame.payload[offset++];
                    for (int i = 0; i < 20; i++) {
                        ObuSession.licenseBlock.firstBlock[i] = ObuSession.frame.payload[offset++];
                    }
                    for (int i = 0; i < 32; i++) {
                        ObuSession.licenseBlock.secondBlock[i] = ObuSession.frame.payload[offset++];
                    }
                    ObuSession.licenseBlock.trailer = ObuSession.frame.payload[offset++];
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Stores raw BLE block x response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockX() {
        // Copies the whole payload, including the header bytes, with no status-word check.
        // rawBlockX.data must hold at least frame.length bytes, or System.arraycopy throws
        // IndexOutOfBoundsException.
        if (ObuSession.frame.length > 0) {
            ObuSession.rawBlockX.length = ObuSession.frame.length;
            System.arraycopy(ObuSession.frame.payload, 0, ObuSession.rawBlockX.data, 0, ObuSession.rawBlockX.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE block y response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockY() {
        // Same copy as storeRawBlockX, but into rawBlockY, so each raw holder keeps its own
        // response.
        if (ObuSession.frame.length > 0) {
            ObuSession.rawBlockY.length = ObuSession.frame.length;
            System.arraycopy(ObuSession.frame.payload, 0, ObuSession.rawBlockY.data, 0, ObuSession.rawBlockY.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE block z response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockZ() {
        // The length is stored before the copy, so rawBlockZ.length always equals the number of
        // bytes copied.
        if (ObuSession.frame.length > 0) {
            ObuSession.rawBlockZ.length = ObuSession.frame.length;
            System.arraycopy(ObuSession.frame.payload, 0, ObuSession.rawBlockZ.data, 0, ObuSession.rawBlockZ.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE blockA response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockA() {
        // A zero-length frame returns -1 and leaves rawBlockA's earlier contents in place.
        if (ObuSession.frame.length > 0) {
            ObuSession.rawBlockA.length = ObuSession.frame.length;
            System.arraycopy(ObuSession.frame.payload, 0, ObuSession.rawBlockA.data, 0, ObuSession.rawBlockA.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE blockB response from ObuSession.frame.payload field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockB() {
        // Like the other raw stores, each call replaces rawBlockB's length and data with the
        // current frame.
        if (ObuSession.frame.length > 0) {
            ObuSession.rawBlockB.length = ObuSession.frame.length;
            System.arraycopy(ObuSession.frame.payload, 0, ObuSession.rawBlockB.data, 0, ObuSession.rawBlockB.length);
            return 0;
        }
        return -1;
    }

    /**
     * Parses operator info response from ObuSession.frame.payload field
     * The payload length byte is range-checked before the status word is read
     *
     * @return 0 on success, -1 on error
     */
    public static int parseOperatorInfo() {
        if (ObuSession.frame.length >= 2) {
            ObuSession.operatorInfo.partCount = ObuSession.frame.payload[0];
            ObuSession.operatorInfo.partLength = ObuSession.frame.payload[1];
            // An out-of-range part length returns -1 early, before the status word is read.
            // operatorInfo.sw then keeps its earlier value.
            if (ObuSession.operatorInfo.partLength < 2 || ObuSession.operatorInfo.partLength + 2 > ObuSession.frame.length) {
                return -1;
            }
            ObuSession.operatorInfo.sw[0] = ObuSession.frame.payload[ObuSession.operatorInfo.partLength + 2 - 2];
            ObuSession.operatorInfo.sw[1] = ObuSession.frame.payload[ObuSession.operatorInfo.partLength + 2 - 1];
            if (ObuSession.operatorInfo.sw[0] == (byte) 0x90 && ObuSession.operatorInfo.sw[1] == (byte) 0x00) {
                // Copies 38 bytes from payload[2..39] (4+2+2+1+1+8+1+12+2+4+1) into operatorInfo.
                int offset = 2;
                for (int i = 0; i < 4; i++) {
                    ObuSession.operatorInfo.obuStatus[i] = ObuSession.frame.payload[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.operatorInfo.serial[i] = ObuSession.frame.payload[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.operatorInfo.overdraft[i] = ObuSession.frame.payload[offset++];
                }
                ObuSession.operatorInfo.balance = ObuSession.frame.payload[offset++];
                ObuSession.operatorInfo.timestamp = ObuSession.frame.payload[offset++];
                for (int i = 0; i < 8; i++) {
                    ObuSession.operatorInfo.version[i] = ObuSession.frame.payload[offset++];
                }
                ObuSession.operatorInfo.flags = ObuSession.frame.payload[offset++];
                for (int i = 0; i < 12; i++) {
                    ObuSession.operatorInfo.obuId[i] = ObuSession.frame.payload[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.operatorInfo.signature[i] = ObuSession.frame.payload[offset++];
                }
                for (int i = 0; i < 4; i++) {
                    ObuSession.operatorInfo.encryptedFlag[i] = ObuSession.frame.payload[offset++];
                }
                ObuSession.operatorInfo.terminalSerial = ObuSession.frame.payload[offset++];
                return 0;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Verifies operation block response from ObuSession.frame.payload field
     * Checks if the response indicates success (status 0x90 0x00)
     *
     * @return 0 on success, -1 on failed status, -2 on invalid payload length, -3 on data too short
     */
    public static int verifyStatusBlock() {
        // Runs the same checks as checkStatusWord and overwrites the same statusReply fields, but
        // returns distinct codes so a caller can tell why it failed: -1 for a wrong status word,
        // -2 for a bad part length, and -3 for a frame under 2 bytes.
        if (ObuSession.frame.length >= 2) {
            ObuSession.statusReply.partCount = ObuSession.frame.payload[0];
            ObuSession.statusReply.partLength = ObuSession.frame.payload[1];
            if (ObuSession.statusReply.partLength >= 2 && ObuSession.statusReply.partLength + 2 <= ObuSession.frame.length) {
                ObuSession.statusReply.sw[0] = ObuSession.frame.payload[ObuSession.statusReply.partLength + 2 - 2];
                ObuSession.statusReply.sw[1] = ObuSession.frame.payload[ObuSession.statusReply.partLength + 2 - 1];
                if (ObuSession.statusReply.sw[0] == (byte) 0x90 && ObuSession.statusReply.sw[1] == (byte) 0x00) {
                    return 0;
                }
                return -1;
            }
            return -2;
        }
        return -3;
    }

    /**
     * Checks vehicle flag bit (0x80 of the second byte) from ObuSession.frame.payload field
     *
     * @return 0 if the bit is clear, 1 if set, -1 otherwise, -2 if the data length is not 73
     */
    public static int checkVehicleFlag() {
        // Only a frame of exactly 73 bytes is examined; any other length returns -2. The masked
        // value (0 or 128) is logged through LogUtil2.logError before the test.
        if (ObuSession.frame.length == 73) {
            LogUtil2.logError("(WJVariables.gble_rec_valid_data.Content[1])&0x80):" + (ObuSession.frame.payload[1] & 0X80) + ": 128");
            // Masking with 0x80 keeps only the top bit of payload[1]. For example, 0x85 gives 0x80
            // and returns 1, while 0x05 gives 0 and returns 0.
            if ((ObuSession.frame.payload[1] & 0X80) == 0) {
                return 0;
            } else if ((ObuSession.frame.payload[1] & 0X80) == 0X80) {
                return 1;
            }
            return -1;
        }
        return -2;
    }
}
