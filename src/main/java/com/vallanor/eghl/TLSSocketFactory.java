/*
 * Wraps the factory of a default SSLContext. Every createSocket variant passes through enableTLS,
 * so no path returns a socket without the protocol change. Cipher suite queries go straight to the
 * wrapped factory.
 */
package com.vallanor.eghl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default TLS socket factory with TLSv1.1 and TLSv1.2 switched on for every
 * socket it makes, since older Android versions support them but leave them off. Protocols that
 * were already on, such as TLSv1.3, stay on.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source select the platform defaults for
		// each.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// For an unconnected socket, the protocols are set before connect and the handshake, which
		// is when they take effect.
		return enableTLS(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This variant layers TLS over an existing connected socket, for example one opened
		// through a proxy.
		return enableTLS(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Adds TLSv1.1 and TLSv1.2 to the protocols already enabled, where the socket supports them.
	 */
	private Socket enableTLS(Socket socket) {
		// Sockets that are not SSLSockets are returned untouched.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// Only supported names are added, since setEnabledProtocols rejects unknown ones with
			// IllegalArgumentException.
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			// LinkedHashSet keeps the existing order and drops duplicates. For example, [TLSv1]
			// with both versions supported becomes [TLSv1, TLSv1.1, TLSv1.2].
			Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
			for (String protocol : new String[]{"TLSv1.1", "TLSv1.2"}) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}
}
