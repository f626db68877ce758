/*
 * Pairs a numeric service status code with its descriptive text as public fields plus accessors,
 * and formats both for logging.
 */
package aldaria.etc.obu.bean;

public class ServiceStatus {
	/*服务状态值*/
	public int ServiceCode;
	/*服务状态码信息*/
	public String ServiceInfo;
	public int getServiceCode() {
		return ServiceCode;
	}
	public String getServiceInfo() {
		return ServiceInfo;
	}
	public void setServiceCode(int serviceCode) {
		ServiceCode = serviceCode;
	}
	public void setServiceInfo(String serviceInfo) {
		ServiceInfo = serviceInfo;
	}
	@Override
	public String toString() {
		return "ServiceStatus [ServiceCode=" + ServiceCode + ", ServiceInfo=" + ServiceInfo + "]";
	}
}
