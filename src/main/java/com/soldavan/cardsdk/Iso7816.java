package com.soldavan.cardsdk;

import com.soldavan.cardsdk.impl.ICardCommTech;

/**
 * ISO 7816 layer over one card channel: the reply of a command (Response) and the channel with the
 * ETC card commands built on it (Tag).
 */
public class Iso7816 {

    /**
     * One reply: data followed by the status word SW1 SW2.
     */
    public static final class Response {

        /** Status words made by the channels themselves, never by a card. */
        public static final byte[] ERROR = {(byte) 0x6F, 0x00};
        public static final byte[] ERROR_TRANS = {(byte) 0x6F, 0x01};
        public static final byte[] ERROR_NOKEY = {(byte) 0x6F, 0x02};
        public static final byte[] ERROR_AUTH = {(byte) 0x6F, 0x03};
        public static final byte[] ERROR_AUTH2 = {(byte) 0x6F, 0x04};
        public static final byte[] ERROR_INVALID = {(byte) 0x6F, 0x05};
        public static final byte[] ERROR_EXCEPT = {(byte) 0x6F, 0x06};
        public static final byte[] ERROR_EXCEPT1 = {(byte) 0x6F, 0x07};
        public static final byte[] ERROR_EXCEPT2 = {(byte) 0x6F, 0x08};

        /** The raw reply, data and status word; a missing or short reply reads as ERROR. */
        public final byte[] data;

        public Response(byte[] bytes) {
            data = (bytes == null || bytes.length < 2) ? ERROR : bytes;
        }

        public byte getSw1() {
            return data[data.length - 2];
        }

        public byte getSw2() {
            return data[data.length - 1];
        }

        public short getSw12() {
            return (short) (((getSw1() & 0xFF) << 8) | (getSw2() & 0xFF));
        }

        /** Four upper-case hex digits. */
        public String getSw12S() {
            return String.format("%04X", getSw12() & 0xFFFF);
        }

        public boolean isOkey() {
            return getSw12() == (short) 0x9000;
        }

        /** The number of data bytes. */
        public int size() {
            return data.length - 2;
        }

        /** The data bytes, without the status word. */
        public byte[] getBytes() {
            byte[] out = new byte[size()];
            System.arraycopy(data, 0, out, 0, out.length);
            return out;
        }

        public String toStringNoSW() {
            return Util.ByteArrayToHexString(getBytes()).toUpperCase();
        }

        /** Upper-case hex of the data and the status word. */
        @Override
        public String toString() {
            return Util.ByteArrayToHexString(data).toUpperCase();
        }
    }

    /**
     * One card channel, with the ETC card commands.
     */
    public static final class Tag {

        /** The card's PIN. */
        private static final String PIN = "123456";

        private final ICardCommTech tech;

        public Tag(ICardCommTech tech) {
            this.tech = tech;
        }

        public int connect() throws MyException {
            return tech.connect();
        }

        public boolean isConnected() {
            return tech.isConnected();
        }

        public void disconnect() {
            tech.disconnect();
        }

        public byte[] transceive(byte[] data) {
            return tech.transceive(data);
        }

        public int getID() {
            return tech.getTechTagID();
        }

        public void setTimeOut(int timeout) {
            tech.setTimeOut(timeout);
        }

        /** "0": the card; anything else: the OBU's ESAM. */
        public int setType(String type) {
            return tech.setType(type);
        }

        public String getMac() {
            return tech.getMac();
        }

        public String getDevId() {
            return tech.getDevId();
        }

        public String getSign() {
            return tech.getSign();
        }

        public String putCardTips() {
            return tech.putCardTips();
        }

        public String reputCardTips() {
            return tech.reputCardTips();
        }

        public int queryPlungerStatus() {
            return tech.queryPlungerStatus();
        }

        public int seekCard() {
            return tech.seekCard();
        }

        public int seekCard(int maxCycle, XLResponseHandlerInterface handler) {
            return tech.seekCard(maxCycle, handler);
        }

        public int stopSeekCard() {
            return tech.stopSeekCard();
        }

        public int setDevType(boolean isSG) {
            return tech.setDevType(isSG);
        }

        public int setDevVerKey(String devKey) {
            return tech.setDevVerKey(devKey);
        }

        public int setRandom(String random) {
            return tech.setRandom(random);
        }

        public String enCryptData(byte keyIndex, String data) throws MyException {
            return tech.enCryptData(keyIndex, data);
        }

        public String deCryptData(byte keyIndex, String data) throws MyException {
            return tech.deCryptData(keyIndex, data);
        }

        private Response send(String hex) {
            return new Response(transceive(Util.HexStringToByteArray(hex)));
        }

        /** SELECT by file id: 00 A4 00 00 02 fid. */
        public Response selectByID(byte[] fid) {
            return send("00A4000002" + Util.ByteArrayToHexString(fid));
        }

        /** READ BINARY of the whole file with this short file id. */
        public Response readBinary(int sfi) {
            return send(String.format("00B0%02X0000", 0x80 | sfi));
        }

        /** GET BALANCE of the electronic purse (or the deposit). */
        public Response getBalance(boolean isEP) {
            return send(isEP ? "805C000204" : "805C000104");
        }

        /** VERIFY PIN, for cards of PIN flag 1. */
        public Response verify_old() {
            return send("0020000003" + PIN);
        }

        /** VERIFY PIN, for cards of PIN flag 4. */
        public Response verify1() {
            return send("0020000003" + PIN);
        }

        /** INITIALIZE FOR LOAD of the purse, key 01: amount (8 hex), terminal (12 hex). */
        public Response initLoad(String amount, String terminalId) {
            String terminal = (terminalId + "000000000000").substring(0, 12);
            return send("805000020B01" + amount + terminal + "10");
        }

        /** CREDIT FOR LOAD: date and time (yyyyMMddHHmmss), MAC2 (8 hex). */
        public Response load(String dateTime, String mac2) {
            return send("805200000B" + dateTime + mac2 + "04");
        }

        /** GET TRANSACTION PROVE of the purse load with this online serial. */
        public Response preventDraw(int onlineSerial) {
            return send(String.format("805A000202%04X08", onlineSerial & 0xFFFF));
        }
    }
}
