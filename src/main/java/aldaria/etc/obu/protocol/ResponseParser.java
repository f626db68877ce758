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
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.retryPolicy.major = ObuSession.timerTask.data[0];
            ObuSession.retryPolicy.minor = ObuSession.timerTask.data[1];

            if (ObuSession.retryPolicy.minor >= 2 && ObuSession.retryPolicy.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.retryPolicy.pad[0] = ObuSession.timerTask.data[ObuSession.retryPolicy.minor + 2 - 2];
                ObuSession.retryPolicy.pad[1] = ObuSession.timerTask.data[ObuSession.retryPolicy.minor + 2 - 1];

                if (ObuSession.retryPolicy.pad[0] == (byte) 0x90 && ObuSession.retryPolicy.pad[1] == (byte) 0x00) {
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
        switch (type) {
            case 0:
                // Field tag: 0xC0, minimum length: 17
                if (ObuSession.timerTask.length < 17 || ObuSession.timerTask.data[0] != (byte) 0xC0) {
                    return -1;
                }
                System.arraycopy(ObuSession.timerTask.data, 1, ObuSession.statusReporter.tagC0Data, 0, 16);
                break;
            case 1:
                // Field tag: 0xC1, minimum length: 3
                if (ObuSession.timerTask.length < 3 || ObuSession.timerTask.data[0] != (byte) 0xC1) {
                    return -1;
                }
                System.arraycopy(ObuSession.timerTask.data, 1, ObuSession.statusReporter.tagC1Data, 0, 2);
                break;
            case 2:
                // Field tag: 0xC2, minimum length: 2
                if (ObuSession.timerTask.length < 2 || ObuSession.timerTask.data[0] != (byte) 0xC2) {
                    return -1;
                }
                ObuSession.statusReporter.tagC2Value = ObuSession.timerTask.data[1];
                break;
            case 3:
                // Field tag: 0xC5, minimum length: 7
                if (ObuSession.timerTask.length < 7 || ObuSession.timerTask.data[0] != (byte) 0xC5) {
                    return -1;
                }
                System.arraycopy(ObuSession.timerTask.data, 1, ObuSession.statusReporter.tagC5Data, 0, 6);
                break;
            case 4:
                // Field tag: 0xCC, minimum length: 2
                if (ObuSession.timerTask.length < 2 || ObuSession.timerTask.data[0] != (byte) 0xCC) {
                    return -1;
                }
                ObuSession.statusReporter.tagCcValue = ObuSession.timerTask.data[1];
                break;
            default:
                // Invalid type value
                return -1;
        }
        return 0;
    }

    /**
     * Parses device information response from ObuSession.timerTask.data field
     * Extracts version, battery level, OBU serial number, and MAC address
     *
     * @param infoType Information type identifier (0 or 1)
     * @return 0 on success, -1 on invalid format for type 0, -2 on invalid format for type 1, -3 on unknown type
     */
    public static int fillDeviceInfo(int infoType, DeviceInfo deviceInfo) {
        String batteryGood = "电量正常";
        String batteryLow = "电量低";
        String batteryStatus;
        byte[] firmwareVersionBytes;

        if (infoType == 0) {
            if (ObuSession.timerTask.data[0] == (byte) 0xCC && (ObuSession.timerTask.length == 16 || ObuSession.timerTask.length == 17)) {
                firmwareVersionBytes = new byte[2];
                byte[] bt_bat = new byte[1];
                byte[] query_rt_obu_sn = new byte[8];
                byte[] query_rt_mac = new byte[4];
                byte[] query_rt_chestatus = new byte[1];

                for (int i = 0; i < 2; i++) {
                    firmwareVersionBytes[i] = ObuSession.timerTask.data[1 + i];
                }

                for (int i = 0; i < 1; i++) {
                    bt_bat[i] = ObuSession.timerTask.data[3 + i];
                }

                for (int i = 0; i < 8; i++) {
                    query_rt_obu_sn[i] = ObuSession.timerTask.data[4 + i];
                }
                for (int i = 0; i < 4; i++) {
                    query_rt_mac[i] = ObuSession.timerTask.data[12 + i];
                }

                if (ObuSession.timerTask.length == 17) {
                    for (int i = 0; i < 1; i++) {
                        query_rt_chestatus[i] = ObuSession.timerTask.data[16 + i];
                    }
                }
                String nversion = "V" + (firmwareVersionBytes[0] & 0x0f) + "." + ((firmwareVersionBytes[1] & 0xFF) >> 4) + "." + (firmwareVersionBytes[1] & 0x0f);
                deviceInfo.setVersion(nversion);
                if (bt_bat[0] != 0) {
                    batteryStatus = batteryGood;
                } else {
                    batteryStatus = batteryLow;
                }
                deviceInfo.setBatlev(batteryStatus);
                deviceInfo.setObusn(HexUtil.bytesToHex(query_rt_obu_sn));
                deviceInfo.setMAC(HexUtil.bytesToHex(query_rt_mac));
                deviceInfo.setBleAddress(BleCommonVariable.pendingResponse);
                deviceInfo.setBleName(BleCommonVariable.receivedText);
                if (ObuSession.timerTask.length == 17) {
                    deviceInfo.setIssueState("" + query_rt_chestatus[0]);
                }
                return 0;
            } else {
                return -1;
            }
        } else {
            if (infoType == 1) {
                if (ObuSession.timerTask.data[0] == (byte) 0xCC && ObuSession.timerTask.length == 16) {
                    firmwareVersionBytes = new byte[2];
                    byte[] bt_bat = new byte[1];
                    byte[] query_rt_mac = new byte[6];
                    byte[] query_rt_obu_sn = new byte[6];

                    for (int i = 0; i < 2; i++) {
                        firmwareVersionBytes[i] = ObuSession.timerTask.data[1 + i];
                    }
                    for (int i = 0; i < 1; i++) {
                        bt_bat[i] = ObuSession.timerTask.data[3 + i];
                    }
                    for (int i = 0; i < 6; i++) {
                        query_rt_mac[i] = ObuSession.timerTask.data[4 + i];
                    }
                    for (int i = 0; i < 6; i++) {
                        query_rt_obu_sn[i] = ObuSession.timerTask.data[10 + i];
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
                    deviceInfo.setBleAddress(BleCommonVariable.pendingResponse);
                    deviceInfo.setBleName(BleCommonVariable.receivedText);
                    return 0;
                }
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
        int index = 1;
        RouteReply reply = new RouteReply();

        if (ObuSession.timerTask.length < 4) {
            return -2;
        }

        reply.length = ObuSession.timerTask.data[0];
        for (int ys = 0; ys < reply.length; ys++) {
            reply.count = ObuSession.timerTask.data[index++];
            if (reply.count < 2 || index + reply.count > ObuSession.timerTask.length) {
                return -1;
            }
            reply.code[0] = ObuSession.timerTask.data[index + reply.count - 2];
            reply.code[1] = ObuSession.timerTask.data[index + reply.count - 1];
            if (reply.code[0] == (byte) 0x90 && reply.code[1] == (byte) 0x00) {
                reply.area[0] = ObuSession.timerTask.data[index++];
                reply.area[1] = ObuSession.timerTask.data[index++];
                for (int i = 0; i < 3; i++) {
                    reply.plate[i] = ObuSession.timerTask.data[index++];
                }
                for (int i = 0; i < 4; i++) {
                    reply.balance[i] = ObuSession.timerTask.data[index++];
                }
                reply.kind = ObuSession.timerTask.data[index++];
                for (int i = 0; i < 6; i++) {
                    reply.cardSerial[i] = ObuSession.timerTask.data[index++];
                }
                for (int i = 0; i < 4; i++) {
                    reply.time[i] = ObuSession.timerTask.data[index++];
                }
                for (int i = 0; i < 3; i++) {
                    reply.flag[i] = ObuSession.timerTask.data[index++];
                }
                ServiceStatus info = new ServiceStatus();
                // skip the two trailing bytes (status word)
                index++;
                index++;
                CardTransactionRecord l_record = new CardTransactionRecord();
                l_record.onlineSn = ObuFormatter.byteToHex(reply.area[0]) + ObuFormatter.byteToHex(reply.area[1]);

                System.out.println("l_record.onlineSn:" + l_record.onlineSn);
                byte[] tmpOverDrawLimitByte = new byte[5 - 2];
                System.arraycopy(reply.plate, 0, tmpOverDrawLimitByte, 0, 3);
                int overDrawLimitWan = 0;
                overDrawLimitWan = ObuFormatter.bytesToScaledInt(tmpOverDrawLimitByte, 3);
                l_record.overdrawLimit = overDrawLimitWan + "";

                byte[] l_tran_amouunt = new byte[4];
                System.arraycopy(reply.balance, 0, l_tran_amouunt, 0, 4);
                int amount = 0;
                amount = ObuFormatter.bytesToScaledInt(l_tran_amouunt, 4);
                l_record.transAmount = amount + "";
                l_record.transType = ObuFormatter.byteToHex(reply.kind);
                byte[] l_term_no = new byte[15 - 9];
                System.arraycopy(reply.cardSerial, 0, l_term_no, 0, 6);
                l_record.terminalNo = ObuFormatter.joinHexBytes(l_term_no, l_term_no.length, 0, l_term_no.length, "");

                l_record.transDate = ObuFormatter.byteToHex(reply.time[0]) + ObuFormatter.byteToHex(reply.time[1]) + ObuFormatter.byteToHex(reply.time[2]) + ObuFormatter.byteToHex(reply.time[3]);
                l_record.transTime = ObuFormatter.byteToHex(reply.flag[0]) + ObuFormatter.byteToHex(reply.flag[1]) + ObuFormatter.byteToHex(reply.flag[2]);
                if (l_record.onlineSn.equals("ffff") || l_record.onlineSn.equals("0000")) {
                    return 0;
                }
                transactionList.add(l_record);
            } else {
                break;
            }
        }
        return 0;
    }

    /**
     * Parses a two-part card block response from ObuSession.timerTask.data field
     * Both parts must end with status word 0x9000
     *
     * @return 0 on success, -1 on error
     */
    public static int parseCardBlock() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.frameParser.major = ObuSession.timerTask.data[0];
            if (ObuSession.frameParser.major != 0x02) {
                return -1;
            }

            ObuSession.frameParser.minor = ObuSession.timerTask.data[1];
            if (ObuSession.frameParser.minor < 2 || ObuSession.frameParser.minor + 2 > ObuSession.timerTask.length) {
                return -1;
            }

            ObuSession.frameParser.pad[0] = ObuSession.timerTask.data[ObuSession.frameParser.minor + 2 - 2];
            ObuSession.frameParser.pad[1] = ObuSession.timerTask.data[ObuSession.frameParser.minor + 2 - 1];
            if (ObuSession.frameParser.pad[0] != (byte) 0x90 || ObuSession.frameParser.pad[1] != (byte) 0x00) {
                return -1;
            }

            int index = 2;
            for (int i = 0; i < 8; i++) {
                ObuSession.frameParser.serial[i] = ObuSession.timerTask.data[index++];
            }
            ObuSession.frameParser.channel = ObuSession.timerTask.data[index++];
            ObuSession.frameParser.priority = ObuSession.timerTask.data[index++];
            for (int i = 0; i < 2; i++) {
                ObuSession.frameParser.vehicleClass[i] = ObuSession.timerTask.data[index++];
            }
            for (int i = 0; i < 8; i++) {
                ObuSession.frameParser.obuId[i] = ObuSession.timerTask.data[index++];
            }
            for (int i = 0; i < 4; i++) {
                ObuSession.frameParser.userId[i] = ObuSession.timerTask.data[index++];
            }
            for (int i = 0; i < 4; i++) {
                ObuSession.frameParser.timestamp[i] = ObuSession.timerTask.data[index++];
            }
            for (int i = 0; i < 12; i++) {
                ObuSession.frameParser.signature[i] = ObuSession.timerTask.data[index++];
            }
            ObuSession.frameParser.level = ObuSession.timerTask.data[index++];
            ObuSession.frameParser.mode = ObuSession.timerTask.data[index++];
            ObuSession.frameParser.version = ObuSession.timerTask.data[index++];
            index += 2; // skip the first part's status word
            ObuSession.frameParser.flags = ObuSession.timerTask.data[index++];
            if (ObuSession.frameParser.flags >= 2 && index + ObuSession.frameParser.flags <= ObuSession.timerTask.length) {
                ObuSession.frameParser.reserved[0] = ObuSession.timerTask.data[index + ObuSession.frameParser.flags - 2];
                ObuSession.frameParser.reserved[1] = ObuSession.timerTask.data[index + ObuSession.frameParser.flags - 1];
                if (ObuSession.frameParser.reserved[0] != (byte) 0x90 || ObuSession.frameParser.reserved[1] != (byte) 0x00) {
                    return -1;
                }
                for (int i = 0; i < 4; i++) {
                    ObuSession.frameParser.cardSerial[i] = ObuSession.timerTask.data[index++];
                }
            } else {
                return -1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Parses record header response from ObuSession.timerTask.data field
     *
     * @return 0 on success or when the payload length is below 2, -1 on error
     */
    public static int parseRecordHeader() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.dataBuffer.major = ObuSession.timerTask.data[0];
            ObuSession.dataBuffer.minor = ObuSession.timerTask.data[1];
            if (ObuSession.dataBuffer.minor >= 2) {
                if (ObuSession.dataBuffer.minor + 2 > ObuSession.timerTask.length) {
                    return -1;
                }
                ObuSession.dataBuffer.pad[0] = ObuSession.timerTask.data[ObuSession.dataBuffer.minor + 2 - 2];
                ObuSession.dataBuffer.pad[1] = ObuSession.timerTask.data[ObuSession.dataBuffer.minor + 2 - 1];

                if (ObuSession.dataBuffer.pad[0] == (byte) 0x90 && ObuSession.dataBuffer.pad[1] == (byte) 0x00) {
                    int index = 2;
                    for (int j = 0; j < 4; j++) {
                        ObuSession.dataBuffer.prefix[j] = ObuSession.timerTask.data[index++];
                    }
                    ObuSession.dataBuffer.recordType[0] = ObuSession.timerTask.data[index++];
                    ObuSession.dataBuffer.recordType[1] = ObuSession.timerTask.data[index++];
                    index += 2; // skip two bytes
                    for (int j = 0; j < 4; j++) {
                        ObuSession.dataBuffer.originalLength[j] = ObuSession.timerTask.data[index++];
                    }
                    for (int j = 0; j < 4; j++) {
                        ObuSession.dataBuffer.compressedLength[j] = ObuSession.timerTask.data[index++];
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
     * Parses signature block response from ObuSession.timerTask.data field
     * Extracts a 4-byte payload
     *
     * @return 0 on success, -1 on error
     */
    public static int parseSignatureBlock() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.eventBus.major = ObuSession.timerTask.data[0];
            ObuSession.eventBus.minor = ObuSession.timerTask.data[1];
            if (ObuSession.eventBus.minor >= 2 && ObuSession.eventBus.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.eventBus.pad[0] = ObuSession.timerTask.data[ObuSession.eventBus.minor + 2 - 2];
                ObuSession.eventBus.pad[1] = ObuSession.timerTask.data[ObuSession.eventBus.minor + 2 - 1];
                if (ObuSession.eventBus.pad[0] == (byte) 0x90 && ObuSession.eventBus.pad[1] == (byte) 0x00) {
                    int offset = 2;
                    for (int i = 0; i < 4; i++) {
                        ObuSession.eventBus.payload[i] = ObuSession.timerTask.data[offset++];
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
     * Verifies T block response from ObuSession.timerTask.data field
     * Checks if the response indicates success (status 0x90 0x00)
     *
     * @return 0 on success, -1 on error
     */
    public static int verifyTBlock() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.connectionMonitor.major = ObuSession.timerTask.data[0];
            ObuSession.connectionMonitor.minor = ObuSession.timerTask.data[1];
            if (ObuSession.connectionMonitor.minor >= 2 && ObuSession.connectionMonitor.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.connectionMonitor.pad[0] = ObuSession.timerTask.data[ObuSession.connectionMonitor.minor + 2 - 2];
                ObuSession.connectionMonitor.pad[1] = ObuSession.timerTask.data[ObuSession.connectionMonitor.minor + 2 - 1];
                if (ObuSession.connectionMonitor.pad[0] == (byte) 0x90 && ObuSession.connectionMonitor.pad[1] == (byte) 0x00) {
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Parses issuer info response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseIssuerInfo() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.scanner.major = ObuSession.timerTask.data[0];
            ObuSession.scanner.minor = ObuSession.timerTask.data[1];
            if (ObuSession.scanner.minor >= 2 && ObuSession.scanner.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.scanner.pad[0] = ObuSession.timerTask.data[ObuSession.scanner.minor + 2 - 2];
                ObuSession.scanner.pad[1] = ObuSession.timerTask.data[ObuSession.scanner.minor + 2 - 1];
                if (ObuSession.scanner.pad[0] == (byte) 0x90 && ObuSession.scanner.pad[1] == (byte) 0x00) {
                    int offset = 2;
                    ObuSession.scanner.onlineSn[0] = ObuSession.timerTask.data[offset++];
                    ObuSession.scanner.onlineSn[1] = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 3; i++) {
                        ObuSession.scanner.overdrawLimit[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.scanner.transAmount[i] = ObuSession.timerTask.data[offset++];
                    }
                    ObuSession.scanner.transType = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 6; i++) {
                        ObuSession.scanner.terminalNo[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.scanner.transDate[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 3; i++) {
                        ObuSession.scanner.transTime[i] = ObuSession.timerTask.data[offset++];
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
     * Parses card status response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseCardStatus() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.packetFilter.major = ObuSession.timerTask.data[0];
            ObuSession.packetFilter.minor = ObuSession.timerTask.data[1];
            if (ObuSession.packetFilter.minor >= 2 && ObuSession.packetFilter.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.packetFilter.pad[0] = ObuSession.timerTask.data[ObuSession.packetFilter.minor + 2 - 2];
                ObuSession.packetFilter.pad[1] = ObuSession.timerTask.data[ObuSession.packetFilter.minor + 2 - 1];
                if (ObuSession.packetFilter.pad[0] == (byte) 0x90 && ObuSession.packetFilter.pad[1] == (byte) 0x00) {
                    int offset = 2;
                    ObuSession.packetFilter.status = ObuSession.timerTask.data[offset++];
                    ObuSession.packetFilter.issueState = ObuSession.timerTask.data[offset++];
                    ObuSession.packetFilter.cardType = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 2; i++) {
                        ObuSession.packetFilter.versionCode[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 2; i++) {
                        ObuSession.packetFilter.networkCode[i] = ObuSession.timerTask.data[offset++];
                    }
                    ObuSession.packetFilter.userType = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 4; i++) {
                        ObuSession.packetFilter.serialNumber[i] = ObuSession.timerTask.data[offset++];
                    }
                    ObuSession.packetFilter.vehicleClass = ObuSession.timerTask.data[offset++];
                    ObuSession.packetFilter.vehicleUse = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 9; i++) {
                        ObuSession.packetFilter.plateNumber[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 3; i++) {
                        ObuSession.packetFilter.plateSuffix[i] = ObuSession.timerTask.data[offset++];
                    }
                    ObuSession.packetFilter.mode = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 12; i++) {
                        ObuSession.packetFilter.contractNumber[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 4; i++) {
                        ObuSession.packetFilter.validity[i] = ObuSession.timerTask.data[offset++];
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
     * Parses license block response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 on error
     */
    public static int parseLicenseBlock() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.sequencer.major = ObuSession.timerTask.data[0];
            ObuSession.sequencer.minor = ObuSession.timerTask.data[1];
            if (ObuSession.sequencer.minor >= 2 && ObuSession.sequencer.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.sequencer.pad[0] = ObuSession.timerTask.data[ObuSession.sequencer.minor + 2 - 2];
                ObuSession.sequencer.pad[1] = ObuSession.timerTask.data[ObuSession.sequencer.minor + 2 - 1];
                if (ObuSession.sequencer.pad[0] == (byte) 0x90 && ObuSession.sequencer.pad[1] == (byte) 0x00) {
                    int offset = 2;
                    ObuSession.sequencer.recordType = ObuSession.timerTask.data[offset++];
                    ObuSession.sequencer.recordFlag = ObuSession.timerTask.data[offset++];
                    for (int i = 0; i < 20; i++) {
                        ObuSession.sequencer.firstBlock[i] = ObuSession.timerTask.data[offset++];
                    }
                    for (int i = 0; i < 32; i++) {
                        ObuSession.sequencer.secondBlock[i] = ObuSession.timerTask.data[offset++];
                    }
                    ObuSession.sequencer.trailer = ObuSession.timerTask.data[offset++];
                    return 0;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Stores raw BLE block x response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockX() {
        if (ObuSession.timerTask.length > 0) {
            ObuSession.errorHandler.length = ObuSession.timerTask.length;
            System.arraycopy(ObuSession.timerTask.data, 0, ObuSession.errorHandler.data, 0, ObuSession.errorHandler.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE block y response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockY() {
        if (ObuSession.timerTask.length > 0) {
            ObuSession.receiver.length = ObuSession.timerTask.length;
            System.arraycopy(ObuSession.timerTask.data, 0, ObuSession.receiver.data, 0, ObuSession.receiver.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE block z response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockZ() {
        if (ObuSession.timerTask.length > 0) {
            ObuSession.crcChecker.length = ObuSession.timerTask.length;
            System.arraycopy(ObuSession.timerTask.data, 0, ObuSession.crcChecker.data, 0, ObuSession.crcChecker.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE blockA response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockA() {
        if (ObuSession.timerTask.length > 0) {
            ObuSession.ackHandler.length = ObuSession.timerTask.length;
            System.arraycopy(ObuSession.timerTask.data, 0, ObuSession.ackHandler.data, 0, ObuSession.ackHandler.length);
            return 0;
        }
        return -1;
    }

    /**
     * Stores raw BLE blockB response from ObuSession.timerTask.data field
     *
     * @return 0 on success, -1 if no data received
     */
    public static int storeRawBlockB() {
        if (ObuSession.timerTask.length > 0) {
            ObuSession.responseQueue.length = ObuSession.timerTask.length;
            System.arraycopy(ObuSession.timerTask.data, 0, ObuSession.responseQueue.data, 0, ObuSession.responseQueue.length);
            return 0;
        }
        return -1;
    }

    /**
     * Parses operator info response from ObuSession.timerTask.data field
     * The payload length byte is range-checked before the status word is read
     *
     * @return 0 on success, -1 on error
     */
    public static int parseOperatorInfo() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.commandBuilder.major = ObuSession.timerTask.data[0];
            ObuSession.commandBuilder.minor = ObuSession.timerTask.data[1];
            if (ObuSession.commandBuilder.minor < 2 || ObuSession.commandBuilder.minor + 2 > ObuSession.timerTask.length) {
                return -1;
            }
            ObuSession.commandBuilder.pad[0] = ObuSession.timerTask.data[ObuSession.commandBuilder.minor + 2 - 2];
            ObuSession.commandBuilder.pad[1] = ObuSession.timerTask.data[ObuSession.commandBuilder.minor + 2 - 1];
            if (ObuSession.commandBuilder.pad[0] == (byte) 0x90 && ObuSession.commandBuilder.pad[1] == (byte) 0x00) {
                int offset = 2;
                for (int i = 0; i < 4; i++) {
                    ObuSession.commandBuilder.obuStatus[i] = ObuSession.timerTask.data[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.commandBuilder.serial[i] = ObuSession.timerTask.data[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.commandBuilder.overdraft[i] = ObuSession.timerTask.data[offset++];
                }
                ObuSession.commandBuilder.balance = ObuSession.timerTask.data[offset++];
                ObuSession.commandBuilder.timestamp = ObuSession.timerTask.data[offset++];
                for (int i = 0; i < 8; i++) {
                    ObuSession.commandBuilder.version[i] = ObuSession.timerTask.data[offset++];
                }
                ObuSession.commandBuilder.flags = ObuSession.timerTask.data[offset++];
                for (int i = 0; i < 12; i++) {
                    ObuSession.commandBuilder.obuId[i] = ObuSession.timerTask.data[offset++];
                }
                for (int i = 0; i < 2; i++) {
                    ObuSession.commandBuilder.signature[i] = ObuSession.timerTask.data[offset++];
                }
                for (int i = 0; i < 4; i++) {
                    ObuSession.commandBuilder.encryptedFlag[i] = ObuSession.timerTask.data[offset++];
                }
                ObuSession.commandBuilder.terminalSerial = ObuSession.timerTask.data[offset++];
                return 0;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Verifies operation block response from ObuSession.timerTask.data field
     * Checks if the response indicates success (status 0x90 0x00)
     *
     * @return 0 on success, -1 on failed status, -2 on invalid payload length, -3 on data too short
     */
    public static int verifyStatusBlock() {
        if (ObuSession.timerTask.length >= 2) {
            ObuSession.retryPolicy.major = ObuSession.timerTask.data[0];
            ObuSession.retryPolicy.minor = ObuSession.timerTask.data[1];
            if (ObuSession.retryPolicy.minor >= 2 && ObuSession.retryPolicy.minor + 2 <= ObuSession.timerTask.length) {
                ObuSession.retryPolicy.pad[0] = ObuSession.timerTask.data[ObuSession.retryPolicy.minor + 2 - 2];
                ObuSession.retryPolicy.pad[1] = ObuSession.timerTask.data[ObuSession.retryPolicy.minor + 2 - 1];
                if (ObuSession.retryPolicy.pad[0] == (byte) 0x90 && ObuSession.retryPolicy.pad[1] == (byte) 0x00) {
                    return 0;
                }
                return -1;
            }
            return -2;
        }
        return -3;
    }

    /**
     * Checks vehicle flag bit (0x80 of the second byte) from ObuSession.timerTask.data field
     *
     * @return 0 if the bit is clear, 1 if set, -1 otherwise, -2 if the data length is not 73
     */
    public static int checkVehicleFlag() {
        if (ObuSession.timerTask.length == 73) {
            LogUtil2.logError("(WJVariables.gble_rec_valid_data.Content[1])&0x80):" + (ObuSession.timerTask.data[1] & 0X80) + ": 128");
            if ((ObuSession.timerTask.data[1] & 0X80) == 0) {
                return 0;
            } else if ((ObuSession.timerTask.data[1] & 0X80) == 0X80) {
                return 1;
            }
            return -1;
        }
        return -2;
    }
}
