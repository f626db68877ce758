package aldaria.etc.obu.bean;

/**
 * One record of the card's transaction file (0018).
 */
public class CardTransactionRecord {
	/*联机交易序号*/
	public String onlineSn;
	/*透支限额*/
	public String overdrawLimit;
	/*交易金额*/
	public String transAmount;
	/*交易类型*/
	public String transType;
	/*终端机编号*/
	public String terminalNo;
	/*交易日期*/
	public String transDate;
	/*交易时间*/
	public String transTime;

	@Override
	public String toString() {
		return "CardTransactionRecord [onlineSn=" + onlineSn + ", overdrawLimit=" + overdrawLimit
				+ ", transAmount=" + transAmount + ", transType=" + transType + ", terminalNo="
				+ terminalNo + ", transDate=" + transDate + ", transTime=" + transTime + "]";
	}
}
