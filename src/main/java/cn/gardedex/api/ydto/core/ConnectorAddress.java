/*
 * Holds one server host and port with its position index and a main-line flag. The constructor
 * does not set the flag, so it stays false until setIsMain(true) is called.
 */
package cn.gardedex.api.ydto.core;

/**
 * 服务器地址, index为0的是init生成的主用地址
 */
public class ConnectorAddress {

	/**
	 * In the shown tests index 0 is the main address and standby addresses take 1, 2 and so on.
	 */
	private int index;

	private String host;

	private int port;

	/**
	 * 是否主用地址
	 */
	private boolean isMain;

	public ConnectorAddress(int index, String host, int port) {
		this.index = index;
		this.host = host;
		this.port = port;
	}

	public int getIndex() {
		return index;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getIsMain() {
		return isMain;
	}

	public void setIsMain(boolean isMain) {
		this.isMain = isMain;
	}

	@Override
	public String toString() {
		return "ConnectorAddress [index=" + index + ", host=" + host + ", port=" + port + ", isMain=" + isMain + "]";
	}

}
