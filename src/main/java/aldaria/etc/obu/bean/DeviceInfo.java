/*
 * Holds the details of one scanned Bluetooth device as public fields with matching getters and
 * setters, and renders them as text for logging. No field is checked or derived from another, so
 * callers may set any subset and leave the rest null or zero.
 */
package aldaria.etc.obu.bean;

public class DeviceInfo {
	/*扫描信号值*/
	public int bleRssi;
	/*蓝牙名称*/
	public String bleName;
	/*蓝牙MAC*/
	public String bleAddress;
	/*mac值*/
	public String MAC;
	/*固件版本号*/
	public String version;
	/*电池电量*/
	public String batlev;
	public String obusn;
	public String issueState;
	public String getBatlev() {
		return batlev;
	}
	public String getBleAddress() {
		return bleAddress;
	}
	public String getBleName() {
		return bleName;
	}
	public int getBleRssi() {
		return bleRssi;
	}
	public String getIssueState() {
		return issueState;
	}
	public String getMAC() {
		return MAC;
	}
	public String getObusn() {
		return obusn;
	}
	public String getVersion() {
		return version;
	}
	public void setBatlev(String batlev) {
		this.batlev = batlev;
	}
	public void setBleAddress(String bleAddress) {
		this.bleAddress = bleAddress;
	}
	public void setBleName(String bleName) {
		this.bleName = bleName;
	}
	public void setBleRssi(int bleRssi) {
		this.bleRssi = bleRssi;
	}
	public void setIssueState(String issueState) {
		this.issueState = issueState;
	}
	/**
	 * The parameter differs from the field only in letter case, so the plain assignment reaches
	 * the field without this.
	 */
	public void setMAC(String mAC) {
		MAC = mAC;
	}
	public void setObusn(String obusn) {
		this.obusn = obusn;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	@Override
	public String toString() {
		// The label reads BleDevice rather than the class name, and any unset String field prints
		// as the text null.
		return "BleDevice [bleRssi=" + bleRssi + ", bleName=" + bleName + ", bleAddress=" + bleAddress + ", MAC=" + MAC
				+ ", version=" + version + ", batlev=" + batlev + ", obusn=" + obusn + ", issueState=" + issueState
				+ "]";
	}
}
