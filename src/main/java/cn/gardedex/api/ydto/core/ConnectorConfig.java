/*
 * Mutable holder for connection settings: a main address, optional standby addresses, credentials,
 * park system name and version, and a park code array. Connector.init checks only the main
 * address, name and version. The setters keep the list and array the caller passed, so later
 * changes to them show through here.
 */
package cn.gardedex.api.ydto.core;

import java.util.List;

public class ConnectorConfig {
	
	/**
	 * 主用ip地址
	 */
	private ConnectorAddress mainAddress;

	/**
	 * 备用地址
	 */
    private List<ConnectorAddress> standbyAddressList;
    
    private String username;

    private String password;
    
    private String parkSystemName;
    
    private String parkSystemVersion;
    
    /**
     * 可访问的停车场编码数组
     */
    private String[] parkCodeArray;
    
    public String[] getParkCodeArray() {
		return parkCodeArray;
	}

	public void setParkCodeArray(String[] parkCodeArray) {
		this.parkCodeArray = parkCodeArray;
	}

	public ConnectorAddress getMainAddress() {
		return mainAddress;
	}

	public void setMainAddress(ConnectorAddress mainAddress) {
		this.mainAddress = mainAddress;
	}

	public List<ConnectorAddress> getStandbyAddressList() {
		return standbyAddressList;
	}

	public void setStandbyAddressList(List<ConnectorAddress> standbyAddressList) {
		this.standbyAddressList = standbyAddressList;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getParkSystemName() {
		return parkSystemName;
	}

	public void setParkSystemName(String parkSystemName) {
		this.parkSystemName = parkSystemName;
	}

	public String getParkSystemVersion() {
		return parkSystemVersion;
	}

	public void setParkSystemVersion(String parkSystemVersion) {
		this.parkSystemVersion = parkSystemVersion;
	}

	
}
