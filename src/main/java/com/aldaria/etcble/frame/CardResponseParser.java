/*
 * Decodes the response frame held in StateHolder.ackHandler into CardInfo, CardBasicInfo,
 * CardExtraInfo, AppRecord, CardTransactionRecord and DeviceInfo values. Most card responses are
 * framed as an index byte, a length byte L and L body bytes whose last two are a status word, and
 * each parser checks that word for 90 00 before reading fields at fixed offsets. Raw field bytes
 * are first copied into a per-command holder in StateHolder, then turned into strings or numbers
 * by ByteUtil and HexUtil. The caller must fill ackHandler before each call, and because every
 * method reads and overwrites static state, calls must run one at a time. Most methods return 0 on
 * success and a distinct negative code for each failed check.
 */
package com.aldaria.etcble.frame;

import com.aldaria.etcble.data.AppRecord;
import com.aldaria.etcble.data.CardBasicInfo;
import com.aldaria.etcble.data.CardExtraInfo;
import com.aldaria.etcble.data.CardInfo;
import com.aldaria.etcble.util.ByteUtil;
import com.aldaria.etcble.util.HexUtil;
import com.aldaria.etcble.util.LogUtil2;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.aldaria.etcble.state.StateHolder;

import java.io.UnsupportedEncodingException;
import java.util.List;

import aldaria.etc.obu.bean.CardTransactionRecord;
import aldaria.etc.obu.bean.DeviceInfo;

public class CardResponseParser {
	/**
	 * Checks only the status word of a single frame: with L = data[1], the word sits at data[L]
	 * and data[L+1], because (L+2)-2 is L. For the frame 01 02 90 00, L is 2 and bytes 2 and 3 are
	 * 90 00, so it returns 0; any other word, or L below 2, returns -1. data[1] is a signed byte,
	 * so a length of 0x80 or more reads as negative and fails the L >= 2 test.
	 */
	public static int verifySw() {
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.commandSender.cla = StateHolder.ackHandler.data[0];
			StateHolder.commandSender.length = StateHolder.ackHandler.data[1];
			if(StateHolder.commandSender.length >= 2)
			{
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.commandSender.length+2) - 2, StateHolder.commandSender.statusWord, 0, 2);
				if (StateHolder.commandSender.statusWord[0] != (byte)0x90 || StateHolder.commandSender.statusWord[1] != (byte)0)
				{
					return -1;
				}
				return 0;
			}			
		}
		return -1;
	}
	
	/**
	 * Reads a card-info response made of two frames and fills info. Codes are -5 when fewer than
	 * two bytes arrived, -2 when L is below 2, -1 when the first status word is not 90 00, -4 when
	 * the second frame's length byte is below 2, -3 when its status word fails, and 0 on success.
	 * Only status words and lengths are checked, so the data must reach every fixed offset read
	 * here.
	 */
	public static int parseCardInfo(CardInfo info) {
		
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.statusReader.cla = StateHolder.ackHandler.data[0];
			StateHolder.statusReader.length = StateHolder.ackHandler.data[1];
			if(StateHolder.statusReader.length >= 2)
			{
				int offset = 2;
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.statusReader.length+2) - 2, StateHolder.statusReader.statusWord, 0, 2);
				if (StateHolder.statusReader.statusWord[0] != (byte)0x90 || StateHolder.statusReader.statusWord[1] != (byte)0)
				{
					return -1;
				}
				// The first body starts at offset 2: 8 serial bytes, type, version, a 10-byte card
				// number, two 4-byte dates, a 12-byte user id and three flag bytes, 43 bytes in
				// all, ending before offset 45.
				for(int i = 0; i < 8; ++i) {
					StateHolder.statusReader.cardSerial[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 8;
				StateHolder.statusReader.cardType = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.statusReader.cardVersion = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 10; ++i) {
					StateHolder.statusReader.cardNo[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 10;
				for(int i = 0; i < 4; ++i) {
					StateHolder.statusReader.startDate[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				for(int i = 0; i < 4; ++i) {
					StateHolder.statusReader.expireDate[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				for(int i = 0; i < 12; ++i) {
					StateHolder.statusReader.userId[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 12;
				StateHolder.statusReader.flagA = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.statusReader.flagB = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.statusReader.flagC = StateHolder.ackHandler.data[offset];
				++offset;
				// For versions below 0x40 the byte read third is moved into flagB and flagC is
				// reported as 00. Being a signed byte, a version of 0x80 or above also counts as
				// below 0x40, here and in the serial choice further down.
				if(StateHolder.statusReader.cardVersion < 0x40) {
					StateHolder.statusReader.flagB = StateHolder.statusReader.flagC;
					StateHolder.statusReader.flagC = (byte)0;
				}
				// When L is 45 (43 data bytes plus status word), the two skipped bytes are the
				// first frame's status word, and flagD and dataLength then take the second frame's
				// leading byte and length byte.
				offset += 2;// skip 2 bytes
				StateHolder.statusReader.flagD = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.statusReader.dataLength = StateHolder.ackHandler.data[offset];
				++offset;
				if(StateHolder.statusReader.dataLength < 2) {
					return -4;
				}
				// The second status word lies dataLength - 2 bytes past the start of the second
				// body; for example dataLength 6 places it at offset + 4, right after the four
				// balance bytes read next.
				System.arraycopy(StateHolder.ackHandler.data, offset + (StateHolder.statusReader.dataLength - 2), StateHolder.statusReader.statusWord2, 0, 2);
				if (StateHolder.statusReader.statusWord2[0] != (byte)0x90 || StateHolder.statusReader.statusWord2[1] != (byte)0)
				{
					return -3;
				}
				for(int i = 0; i < 4; ++i) {
					StateHolder.statusReader.balance[i] = StateHolder.ackHandler.data[offset + i];
				}
				info.setCardNo(ByteUtil.bytesToText(StateHolder.statusReader.cardNo, 10, 0, 10, ""));
				info.setCardType(ByteUtil.byteToHex(StateHolder.statusReader.cardType));
				info.setCardVersion(ByteUtil.byteToHex(StateHolder.statusReader.cardVersion));
				String strCardNo;
				// Serial text depends on the version: below 0x40 all 8 bytes go through
				// bcdToString; otherwise the first 4 do, the last 4 go through bytesToText, and
				// the two strings are joined.
				if(StateHolder.statusReader.cardVersion < 0x40) {
					strCardNo = ByteUtil.bcdToString(StateHolder.statusReader.cardSerial, 8, 0, 8);
				}
				else {
					String part1 = ByteUtil.bcdToString(StateHolder.statusReader.cardSerial, 8, 0, 4);
					String part2 = ByteUtil.bytesToText(StateHolder.statusReader.cardSerial, 8, 4, 8, "");
					strCardNo = part1 + part2;
				}
				info.setCardSerial(strCardNo);
				info.setStartDate(HexUtil.toHexString(StateHolder.statusReader.startDate));
				info.setExpireDate(HexUtil.toHexString(StateHolder.statusReader.expireDate));
				info.setUserId(ByteUtil.toDigits(StateHolder.statusReader.userId, 12, 0, 12));
				LogUtil2.info(ByteUtil.toDigits(StateHolder.statusReader.userId, 12, 0, 12));
				info.setFlagA(ByteUtil.byteToHex(StateHolder.statusReader.flagA));
				info.setFlagB(ByteUtil.byteToHex(StateHolder.statusReader.flagB));
				info.setFlagC(ByteUtil.byteToHex(StateHolder.statusReader.flagC));
				// Balance is the four bytes read big-endian and unsigned: 00 01 86 A0 gives
				// 1*65536 + 134*256 + 160 = 100000. Masking each byte with 0xFF keeps bytes of
				// 0x80 and above positive, and the long result holds values up to 4294967295
				// without overflow.
				long iBalance = (long)(StateHolder.statusReader.balance[0]&0xFF) * (long)Math.pow(2, 24) + 
						(long)(StateHolder.statusReader.balance[1]&0xFF) * (long)Math.pow(2, 16) + 
						(long)(StateHolder.statusReader.balance[2]&0xFF) * (long)Math.pow(2, 8) +
						(StateHolder.statusReader.balance[3]&0xFF);
				info.setBalance(iBalance);
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -5;
	}
	
	/**
	 * Reads one frame of card holder data into info: type and version at offsets 2 and 3, a
	 * 20-byte name, a 32-byte English name and a status byte at offset 56. Codes are -3 when fewer
	 * than two bytes arrived, -2 when L is below 2, -1 when the status word is not 90 00, and 0
	 * otherwise; the status word is checked before any field is read.
	 */
	public static int parseCardBasicInfo(CardBasicInfo info) {
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.keyInfo.partCount = StateHolder.ackHandler.data[0];
			StateHolder.keyInfo.partLength = StateHolder.ackHandler.data[1];
			if(StateHolder.keyInfo.partLength >= 2)
			{

				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.keyInfo.partLength+2) - 2, StateHolder.keyInfo.sw, 0, 2);
				if (StateHolder.keyInfo.sw[0] != (byte)0x90 || StateHolder.keyInfo.sw[1] != (byte)0)
				{
					return -1;
				}
				int offset = 2;
				StateHolder.keyInfo.cardType = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.keyInfo.cardVersion = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 20; ++i) {
					StateHolder.keyInfo.name[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 20;
				for(int i = 0; i < 32; ++i) {
					StateHolder.keyInfo.englishName[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 32;

				StateHolder.keyInfo.cardStatus = StateHolder.ackHandler.data[offset];
				info.setCardType(ByteUtil.byteToHex(StateHolder.keyInfo.cardType));
				info.setCardVersion(ByteUtil.byteToHex(StateHolder.keyInfo.cardVersion));
				// Both names pass through decodeBcd and are then decoded as GBK text; a null from
				// decodeBcd yields an empty name. If GBK were unsupported the exception is only
				// printed, any name not yet set stays unset, and the card status below is still
				// filled in and 0 returned.
				try {
					byte[] nameBuffer;
					nameBuffer = ByteUtil.decodeBcd(StateHolder.keyInfo.name);
					if(nameBuffer != null) {
						info.setName(new String(nameBuffer, "GBK"));
					}
					else {
						info.setName("");
					}
					nameBuffer = ByteUtil.decodeBcd(StateHolder.keyInfo.englishName);
					if(nameBuffer != null) {
						info.setEnglishName(new String(nameBuffer, "GBK"));
					}
					else {
						info.setEnglishName("");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				info.setCardStatus(ByteUtil.byteToHex(StateHolder.keyInfo.cardStatus));
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -3;
	}
	
	/**
	 * Reads one frame laid out as 8 card-number bytes, status, type, 8 date bytes, two 4-byte
	 * detail fields and a flag byte at offset 28, converting multi-byte fields with bytesToText
	 * and single bytes with byteToHex. Codes match parseCardBasicInfo: -3, -2 and -1 for a short
	 * frame, a short length and a bad status word.
	 */
	public static int parseCardExtraInfo(CardExtraInfo info) {
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.logHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.logHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.logHandler.length >= 2)
			{
				int offset = 2;
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.logHandler.length+2) - 2, StateHolder.logHandler.statusWord, 0, 2);
				if (StateHolder.logHandler.statusWord[0] != (byte)0x90 || StateHolder.logHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				for(int i = 0; i < 8; ++i) {
					StateHolder.logHandler.cardNoBytes[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 8;
				StateHolder.logHandler.cardStatus = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.logHandler.cardType = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 8; ++i) {
					StateHolder.logHandler.dateBytes[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 8;
				for(int i = 0; i < 4; ++i) {
					StateHolder.logHandler.detailA[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				for(int i = 0; i < 4; ++i) {
					StateHolder.logHandler.detailB[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				StateHolder.logHandler.flagByte = StateHolder.ackHandler.data[offset];
				info.setDate(ByteUtil.bytesToText(StateHolder.logHandler.dateBytes, 8, 0, 8, ""));
				info.setFlag(ByteUtil.byteToHex(StateHolder.logHandler.flagByte));
				info.setType(ByteUtil.byteToHex(StateHolder.logHandler.cardType));
				info.setStatus(ByteUtil.byteToHex(StateHolder.logHandler.cardStatus));
				// A failure converting the card number is printed and skipped, so the detail
				// fields after it are still set and 0 is returned.
				try {
					info.setCardNo(ByteUtil.bytesToText(StateHolder.logHandler.cardNoBytes, 8, 0, 8, ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				info.setDetailA(ByteUtil.bytesToText(StateHolder.logHandler.detailA, 4, 0, 4, ""));
				info.setDetailB(ByteUtil.bytesToText(StateHolder.logHandler.detailB, 4, 0, 4, ""));
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -3;
	}
	
	/**
	 * Decodes one application record from the current frame and appends it to list, so repeated
	 * calls over successive frames build the list; nothing is appended on any failure. The body
	 * runs from offset 2 for 43 bytes: type, version, status, 2-byte name, 2-byte code, priority,
	 * 4-byte issuer, limit, flags, 9-byte number, 3-byte sub number, state, 12-byte label and 4
	 * more bytes. Codes follow parseCardBasicInfo: -3, -2, -1, then 0 after the append.
	 */
	public static int parseAppRecords(List list) {
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.dataFrame.partCount = StateHolder.ackHandler.data[0];
			StateHolder.dataFrame.partLength = StateHolder.ackHandler.data[1];
			if(StateHolder.dataFrame.partLength >= 2)
			{
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.dataFrame.partLength+2) - 2, StateHolder.dataFrame.sw, 0, 2);
				if (StateHolder.dataFrame.sw[0] != (byte)0x90 || StateHolder.dataFrame.sw[1] != (byte)0)
				{
					return -1;
				}
				int offset = 2;
				StateHolder.dataFrame.appType = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.dataFrame.appVersion = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.dataFrame.appStatus = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 2; ++i) {
					StateHolder.dataFrame.appName[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 2;
				for(int i = 0; i < 2; ++i) {
					StateHolder.dataFrame.appCode[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 2;
				StateHolder.dataFrame.priority = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 4; ++i) {
					StateHolder.dataFrame.issuer[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				StateHolder.dataFrame.limit = StateHolder.ackHandler.data[offset];
				++offset;
				StateHolder.dataFrame.flags = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 9; ++i) {
					StateHolder.dataFrame.number[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 9;
				for(int i = 0; i < 3; ++i) {
					StateHolder.dataFrame.subNumber[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 3;
				StateHolder.dataFrame.state = StateHolder.ackHandler.data[offset];
				++offset;
				for(int i = 0; i < 12; ++i) {
					StateHolder.dataFrame.label[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 12;
				for(int i = 0; i < 4; ++i) {
					StateHolder.dataFrame.signature[i] = StateHolder.ackHandler.data[offset + i];
				}
				AppRecord record = new AppRecord();
				record.setAppType(ByteUtil.byteToHex(StateHolder.dataFrame.appType));
				record.setAppVersion(ByteUtil.byteToHex(StateHolder.dataFrame.appVersion));
				record.setAppStatus(ByteUtil.byteToHex(StateHolder.dataFrame.appStatus));
				record.setAppName(ByteUtil.bytesToText(StateHolder.dataFrame.appName, 2, 0, 2, ""));
				record.setAppCode(ByteUtil.bytesToText(StateHolder.dataFrame.appCode, 2, 0, 2, ""));
				byte[] labelBuffer;
				// The label is set only when the shared label array is longer than 7; otherwise
				// the record keeps whatever label AppRecord starts with. A null from decodeBcd
				// gives an empty label, and a GBK failure is printed and leaves it unset.
				if(StateHolder.dataFrame.label.length > 7) {
					labelBuffer = ByteUtil.decodeBcd(StateHolder.dataFrame.label);
					if(labelBuffer != null) {
						try {
							record.setLabel(new String(labelBuffer, "GBK"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else {
						record.setLabel("");
					}
				}
					
				record.setPriority(ByteUtil.byteToHex(StateHolder.dataFrame.priority));
				record.setIssuer(ByteUtil.nullToDefault(ByteUtil.bytesToNumber(StateHolder.dataFrame.issuer) + "", ""));
				record.setLimit(ByteUtil.byteToHex(StateHolder.dataFrame.limit));
				record.setFlags(ByteUtil.byteToHex(StateHolder.dataFrame.flags));
				record.setNumber(ByteUtil.bytesToText(StateHolder.dataFrame.number, 9, 0, 9, ""));
				record.setSubNumber(ByteUtil.bytesToText(StateHolder.dataFrame.subNumber, 3, 0, 3, ""));
				record.setState(ByteUtil.byteToHex(StateHolder.dataFrame.state));
				list.add(record);
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -3;
	}
	
	/**
	 * Walks up to count back-to-back frames, one transaction per frame, appending a record for
	 * each until a frame's status word is not 90 00 or a record is empty; both stops return 0 and
	 * keep the records already added. Only data shorter than 4 bytes returns -1. The caller's
	 * count must not exceed the frames present, since each frame's offsets are not checked against
	 * the data length.
	 */
	public static int parseTransactionRecords(List list, int count) {
		if (StateHolder.ackHandler.length >= 4) {
			int index = 0;
			for(int i = 0; i < count; ++i)
			{				
				StateHolder.tollRecord.recordId = StateHolder.ackHandler.data[index];
				++index;
				StateHolder.tollRecord.recordLength = StateHolder.ackHandler.data[index];
				++index;
				// index already sits past the frame's index and length bytes, so the status word
				// is at index + L - 2, the last two bytes of the body.
				System.arraycopy(StateHolder.ackHandler.data, (index + StateHolder.tollRecord.recordLength) - 2, StateHolder.tollRecord.sw, 0, 2);
				if (StateHolder.tollRecord.sw[0] != (byte)0x90 || StateHolder.tollRecord.sw[1] != (byte)0)
				{
					return 0;
				}
				// Body fields take 2+3+4+1+6+4+3 = 23 bytes, and the two increments after the time
				// skip the status word, so each frame advances index by 27. The next frame is
				// therefore found only when every L is 25; with L = 25 the first status word is at
				// 2+25-2 = 25 and the next frame starts at 27.
				StateHolder.tollRecord.onlineSn[0] = StateHolder.ackHandler.data[index];
				++index;
				StateHolder.tollRecord.onlineSn[1] = StateHolder.ackHandler.data[index];
				++index;
				for(int j = 0; j < 3; ++j) {
					StateHolder.tollRecord.overdrawLimit[j] = StateHolder.ackHandler.data[index + j];
				}
				index += 3;
				for(int j = 0; j < 4; ++j) {
					StateHolder.tollRecord.transAmount[j] = StateHolder.ackHandler.data[index + j];
				}
				index += 4;
				StateHolder.tollRecord.transType = StateHolder.ackHandler.data[index];
				++index;
				for(int j = 0; j < 6; ++j) {
					StateHolder.tollRecord.terminalNo[j] = StateHolder.ackHandler.data[index + j];
				}
				index += 6;
				for(int j = 0; j < 4; ++j) {
					StateHolder.tollRecord.transDate[j] = StateHolder.ackHandler.data[index + j];
				}
				index += 4;
				for(int j = 0; j < 3; ++j) {
					StateHolder.tollRecord.transTime[j] = StateHolder.ackHandler.data[index + j];
				}
				index += 3;
				++index;
				++index;
				
				CardTransactionRecord record = new CardTransactionRecord();
				record.onlineSn = ByteUtil.byteToHex(StateHolder.tollRecord.onlineSn[0])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.onlineSn[1]);
				LogUtil2.info("l_record.onlineSn:" + record.onlineSn);
				
				// Overdraw limit and amount go through bytesToInt over 3 and 4 bytes and are
				// stored as decimal strings; the copies hand bytesToInt arrays of exactly those
				// sizes.
				byte[] moneyBytes = new byte[3];
				System.arraycopy(StateHolder.tollRecord.overdrawLimit, 0, moneyBytes, 0, 3);
				int transMoney = ByteUtil.bytesToInt(moneyBytes, 3);
				record.overdrawLimit = transMoney + "";
				
				byte[] restBytes = new byte[4];
				System.arraycopy(StateHolder.tollRecord.transAmount, 0, restBytes, 0, 4);
				int restMoney = ByteUtil.bytesToInt(restBytes, 4);
				record.transAmount = restMoney + "";
				
				record.transType = ByteUtil.byteToHex(StateHolder.tollRecord.transType);
				
				byte[] bytes = new byte[6];
				System.arraycopy(StateHolder.tollRecord.terminalNo, 0, bytes, 0, 6);			
				record.terminalNo = ByteUtil.bytesToText(bytes, bytes.length, 0, bytes.length, "");
				
				record.transDate = ByteUtil.byteToHex(StateHolder.tollRecord.transDate[0])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.transDate[1])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.transDate[2])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.transDate[3]);
				record.transTime = ByteUtil.byteToHex(StateHolder.tollRecord.transTime[0])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.transTime[1])
						+ ByteUtil.byteToHex(StateHolder.tollRecord.transTime[2]);
				// an empty record ends the list
				if (record.onlineSn.equals("ffff") || record.onlineSn.equals("0000")) {
					return 0;
				}
				list.add(record);
				LogUtil2.info(record.toString());				
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * Dispatches on the first byte of the frame, each tag carrying a different subset of device
	 * fields; fields a tag does not carry keep their existing values in info. Unknown tags return
	 * -2. data[0] is read before any length check, so ackHandler.data must hold at least one byte.
	 */
	public static int parseDeviceInfo(DeviceInfo info) {
		if(StateHolder.ackHandler.data[0] == (byte)0xCC) {
			// The 18-byte form is tag, 2 version bytes, battery level, 8 serial bytes and 6
			// bleAddress bytes (1+2+1+8+6 = 18); the 22-byte form adds 4 bytes at offset 18 that
			// become info.MAC. Any other length with this tag returns -1. bleName comes from
			// BleCommonVariable2.deviceName, not from the frame.
			if(StateHolder.ackHandler.length == 18){
				for(int i = 0; i < 2; ++i) {
					StateHolder.sessionHandler.versionBytes[i] = StateHolder.ackHandler.data[1 + i];
				}
				StateHolder.sessionHandler.batteryLevel = StateHolder.ackHandler.data[3];
				for(int i = 0; i < 8; ++i) {
					StateHolder.sessionHandler.obusnBytes[i] = StateHolder.ackHandler.data[4 + i];
				}
				for(int i = 0; i < 6; ++i) {
					StateHolder.sessionHandler.bleAddressBytes[i] = StateHolder.ackHandler.data[12 + i];
				}	
				info.bleName = BleCommonVariable2.deviceName;
				info.bleAddress = ByteUtil.bytesToText(StateHolder.sessionHandler.bleAddressBytes, 6, 0, 6, "");
				info.version = ByteUtil.bytesToText(StateHolder.sessionHandler.versionBytes, 2, 0, 2, "");
				info.batlev = ByteUtil.byteToHex(StateHolder.sessionHandler.batteryLevel);
				info.obusn = ByteUtil.bytesToText(StateHolder.sessionHandler.obusnBytes, 8, 0, 8, "");			
			}
			else if(StateHolder.ackHandler.length == 22){
				for(int i = 0; i < 2; ++i) {
					StateHolder.sessionHandler.versionBytes[i] = StateHolder.ackHandler.data[1 + i];
				}
				StateHolder.sessionHandler.batteryLevel = StateHolder.ackHandler.data[3];
				for(int i = 0; i < 8; ++i) {
					StateHolder.sessionHandler.obusnBytes[i] = StateHolder.ackHandler.data[4 + i];
				}
				for(int i = 0; i < 6; ++i) {
					StateHolder.sessionHandler.bleAddressBytes[i] = StateHolder.ackHandler.data[12 + i];
				}
				for(int i = 0; i < 4; ++i) {
					StateHolder.sessionHandler.macBytes[i] = StateHolder.ackHandler.data[18 + i];
				}
				info.MAC = ByteUtil.bytesToText(StateHolder.sessionHandler.macBytes, 4, 0, 4, "");
				info.bleName = BleCommonVariable2.deviceName;
				info.bleAddress = ByteUtil.bytesToText(StateHolder.sessionHandler.bleAddressBytes, 6, 0, 6, "");
				info.version = ByteUtil.bytesToText(StateHolder.sessionHandler.versionBytes, 2, 0, 2, "");
				info.batlev = ByteUtil.byteToHex(StateHolder.sessionHandler.batteryLevel);
				info.obusn = ByteUtil.bytesToText(StateHolder.sessionHandler.obusnBytes, 8, 0, 8, "");
			}
			else {
				return -1;
			}
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC0) {
			// Copies 16 bytes after the tag into obusnBytes, so that array must have at least 16
			// elements, and decodes all 16 as GBK; if GBK is unsupported the same bytes go through
			// bytesToText instead.
			for(int i=0; i< 16; ++i) {
				StateHolder.sessionHandler.obusnBytes[i] = StateHolder.ackHandler.data[1 + i];
			}
			try {
				info.obusn = new String(StateHolder.sessionHandler.obusnBytes, "GBK");
			} catch (UnsupportedEncodingException e) {
				info.obusn = ByteUtil.bytesToText(StateHolder.sessionHandler.obusnBytes, 16, 0, 16, "");
				e.printStackTrace();
			}
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC1) {
			for(int i = 0; i < 2; ++i) {
				StateHolder.sessionHandler.versionBytes[i] = StateHolder.ackHandler.data[1 + i];
			}
			info.version = ByteUtil.bytesToText(StateHolder.sessionHandler.versionBytes, 2, 0, 2, "");
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC2) {
			StateHolder.sessionHandler.batteryLevel = StateHolder.ackHandler.data[1];
			info.batlev = ByteUtil.byteToHex(StateHolder.sessionHandler.batteryLevel);
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC3) {
			// Tags 0xC3 and 0xC4 carry nothing to read and only report success.
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC4) {
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == (byte)0xC5) {
			for(int i=0; i < 6; ++i) {
				StateHolder.sessionHandler.bleAddressBytes[i] = StateHolder.ackHandler.data[1 + i];
			}
			info.bleAddress = ByteUtil.bytesToText(StateHolder.sessionHandler.bleAddressBytes, 6, 0, 6, "");
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == 2) {
			// Tag 2 is length-prefixed: n is data[1] read unsigned, and n bytes from offset 2
			// become the serial string. It returns -1 when n exceeds obusnBytes or the data array,
			// so n = 5 needs at least 7 data bytes. The string uses the platform default charset
			// over the first n bytes only.
			int nLen = StateHolder.ackHandler.data[1] & 0xFF;
			if(nLen > StateHolder.sessionHandler.obusnBytes.length
					|| 2 + nLen > StateHolder.ackHandler.data.length) {
				return -1;
			}
			for(int i = 0; i < nLen; ++i) {
				StateHolder.sessionHandler.obusnBytes[i] = StateHolder.ackHandler.data[2 + i];
			}
			info.obusn = new String(StateHolder.sessionHandler.obusnBytes, 0, nLen);
			return 0;
		}
		else if (StateHolder.ackHandler.data[0] == 3) {
			// Tag 3 takes the battery level from offset 2, one byte later than tag 0xC2 does.
			byte flag = StateHolder.ackHandler.data[1];
			StateHolder.sessionHandler.batteryLevel = StateHolder.ackHandler.data[2];
			info.batlev = ByteUtil.byteToHex(StateHolder.sessionHandler.batteryLevel);
			return 0;
		}
		return -2;
	}
	
	/**
	 * Checks every frame in a buffer of concatenated frames, each an index byte, a length byte L
	 * and L body bytes ending in a status word, and returns 0 only if all status words are 90 00.
	 * Unlike the parsers above, L is masked to 0..255 here. Codes are -3 when length is below 4,
	 * -2 for a frame with L below 2 (logged with its index byte) and -1 for the first bad status
	 * word.
	 */
	public static int checkApduResponses(byte[] buffer, int length) {
		if(length >= 4)
		{
			int index = 0;
			byte byIndex;
			while(index < length)
			{
				byIndex = buffer[index];
				++index;
				int byLength = buffer[index] & 0xFF;
				// index now points at the status word
				index += byLength - 1;
				if(byLength >= 2)
				{
					LogUtil2.info("9000校验第" + byIndex + " 条 " + ByteUtil.byteToHex(buffer[index]) + "  " + ByteUtil.byteToHex(buffer[index + 1]));
					if(buffer[index] == (byte)0x90 && buffer[index + 1] == (byte)0)
					{
						index += 2;
						continue;
					}
					else {
						return -1;
					}					
				}
				else {
					LogUtil2.warn("9000校验第" + byIndex + " 条长度 " + byLength);
					return -2;
				}
			}
			return 0;
		}
		else {
			LogUtil2.warn("9000校验长度 " + length);
			return -3;
		}
	}
	
	/**
	 * Reads one frame into keyHandler only: 4 old-balance bytes, 2 exInfo bytes, a key version
	 * byte, one skipped byte, 4 trade serial bytes and 4 mac1 bytes, 16 bytes from offset 2.
	 * Returns -1 when fewer than two bytes arrived or the status word fails, and 0 both on success
	 * and when L is below 2, in which case the key fields keep their earlier values.
	 */
	public static int parseStatusBlock() {
		
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.keyHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.keyHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.keyHandler.length >= 2)
			{
				int offset = 2;
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.keyHandler.length+2) - 2, StateHolder.keyHandler.statusWord, 0, 2);
				if (StateHolder.keyHandler.statusWord[0] != (byte)0x90 || StateHolder.keyHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				for(int i = 0; i < 4; ++i) {
					StateHolder.keyHandler.oldBalance[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;				
				StateHolder.keyHandler.exInfo[0] = StateHolder.ackHandler.data[offset];
				offset += 1;
				StateHolder.keyHandler.exInfo[1] = StateHolder.ackHandler.data[offset];
				offset += 1;
				// key version, then the algorithm id (skipped)
				StateHolder.keyHandler.keyVersion[0] = StateHolder.ackHandler.data[offset];
				offset += 1;
				offset += 1;
				for(int i = 0; i < 4; ++i) {
					StateHolder.keyHandler.tradeSerial[i] = StateHolder.ackHandler.data[offset + i];
				}
				offset += 4;
				for(int i = 0; i < 4; ++i) {
					StateHolder.keyHandler.mac1[i] = StateHolder.ackHandler.data[offset + i];
				}
				return 0;
			}
			else
			{
				return 0;
			}			
		}
		return -1;
	}

	/**
	 * Keeps the first 4 body bytes in recordHandler.tac once the status word is 90 00; -1 covers a
	 * short frame, L below 2 and a bad status word alike.
	 */
	public static int parseFileBlock() {
		
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.recordHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.recordHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.recordHandler.length >= 2)
			{
				int offset = 2;
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.recordHandler.length+2) - 2, StateHolder.recordHandler.statusWord, 0, 2);
				if (StateHolder.recordHandler.statusWord[0] != (byte)0x90 || StateHolder.recordHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				for(int i = 0; i < 4; ++i) {
					StateHolder.recordHandler.tac[i] = StateHolder.ackHandler.data[offset + i];
				}
				return 0;
			}				
		}
		return -1;
	}
	
	/**
	 * Same status-word check as verifySw, but records the leading byte, length and word in
	 * dataHandler instead of commandSender.
	 */
	public static int verifyStatusBlock() {
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.dataHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.dataHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.dataHandler.length >= 2)
			{
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.dataHandler.length+2) - 2, StateHolder.dataHandler.statusWord, 0, 2);
				if (StateHolder.dataHandler.statusWord[0] != (byte)0x90 || StateHolder.dataHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				return 0;
			}			
		}
		return -1;
	}
	
	/**
	 * Stores the first 4 body bytes in timerHandler.random after the 90 00 check; returns -3, -2
	 * or -1 for a short frame, L below 2 or a bad status word.
	 */
	public static int parseFourByteBlock() {		
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.timerHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.timerHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.timerHandler.length >= 2)
			{
				int offset = 2;
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.timerHandler.length+2) - 2, StateHolder.timerHandler.statusWord, 0, 2);
				if (StateHolder.timerHandler.statusWord[0] != (byte)0x90 || StateHolder.timerHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				for(int i = 0; i < 4; ++i) {
					StateHolder.timerHandler.random[i] = StateHolder.ackHandler.data[offset + i];
				}
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -3;
	}
	
	/**
	 * Checks only the status word, using the same timerHandler fields as parseFourByteBlock, so
	 * calling it overwrites the leading byte, length and status word kept by that method but
	 * leaves random untouched. Codes are -3, -2, -1 and 0 as there.
	 */
	public static int checkStatusSimple() {
		
		if (StateHolder.ackHandler.length >= 2) {
			StateHolder.timerHandler.cla = StateHolder.ackHandler.data[0];
			StateHolder.timerHandler.length = StateHolder.ackHandler.data[1];
			if(StateHolder.timerHandler.length >= 2)
			{
				System.arraycopy(StateHolder.ackHandler.data, (StateHolder.timerHandler.length+2) - 2, StateHolder.timerHandler.statusWord, 0, 2);
				if (StateHolder.timerHandler.statusWord[0] != (byte)0x90 || StateHolder.timerHandler.statusWord[1] != (byte)0)
				{
					return -1;
				}
				return 0;
			}
			else
			{
				return -2;
			}			
		}
		return -3;
	}
	
	/**
	 * Applies only to 73-byte frames, returning 1 when the high bit of data[1] is set and 0 when
	 * it is clear, so 0x85 gives 1 and 0x05 gives 0; any other length returns -2.
	 */
	public static int isValidFlag() {
		if((StateHolder.ackHandler.length == 73)) {
			LogUtil2.warn("(WJVariables.gble_rec_valid_data.Content[1])&0x80):" + (StateHolder.ackHandler.data[1] & 0x80) +": " + 0x80);
			// high bit of the second byte
			if((StateHolder.ackHandler.data[1] & 0x80) == 0) {
				return 0;
			}
			else if((StateHolder.ackHandler.data[1] & 0x80) == 0x80) {
				return 1;
			}
			return -1;
		}
		return -2;
	}
}
