/*
 * Returns the JVM's default SSLContext, so keys and trusted certificates come from the standard
 * javax.net.ssl system properties.
 */
package cn.gardedex.api.ydto.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * 客户端TLS上下文: 使用JVM默认的密钥和信任管理器,
 * 服务端证书按javax.net.ssl.trustStore配置的信任库校验
 */
public class SslContextFactory {

	public static SSLContext getClientContext() throws NoSuchAlgorithmException {
		return SSLContext.getDefault();
	}

}
