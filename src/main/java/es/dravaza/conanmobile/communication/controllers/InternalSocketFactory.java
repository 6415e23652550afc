/*
 * Wraps a platform SSLSocketFactory and restricts each socket it returns. Protocols are limited to
 * CommunicationController.ENABLED_PROTOCOLS and cipher suites to ENABLED_CIPHERS, each filtered by
 * what the platform supports. Every createSocket overload delegates creation, then passes the
 * socket through restrictProtocolsAndCiphers. That step enables the chosen protocols and whatever
 * getSupportedCipherSuites reports, so the cipher fallback rule there governs real connections.
 */
package es.dravaza.conanmobile.communication.controllers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class InternalSocketFactory extends SSLSocketFactory {
	private final transient SSLSocketFactory delegate;

	public InternalSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Returns the same filtered list as getSupportedCipherSuites, so the default and supported
		// lists always agree.
		String[] cipherSuites = chooseCiphers();
		return cipherSuites.length == 0 ? delegate
				.getDefaultCipherSuites() : cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		// restrictProtocolsAndCiphers uses this result as the enabled suites, so the delegate
		// fallback also applies to real sockets.
		String[] cipherSuites = chooseCiphers();
		return cipherSuites.length == 0 ? delegate
				.getSupportedCipherSuites() : cipherSuites;
	}

	private void logSecurityIssue(SSLException ssle) {
		System.out.println(" logSecurityIssue ssle: " + ssle);
	}

	@Override
	public Socket createSocket(String address, int port) throws IOException {
		// If the delegate throws SSLException, the exception is printed and null is returned;
		// other IOExceptions reach the caller. The other overloads follow the same rule.
		Socket socket = null;
		try {
			socket = delegate.createSocket(address, port);
			socket = restrictProtocolsAndCiphers(socket);
		} catch (SSLException ssle) {
			logSecurityIssue(ssle);
		}
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		Socket socket = null;
		try {
			socket = delegate.createSocket(address, port);
			socket = restrictProtocolsAndCiphers(socket);
		} catch (SSLException ssle) {
			logSecurityIssue(ssle);
		}
		return socket;
	}

	@Override
	public Socket createSocket(String address, int port, InetAddress clientAddress, int clientPort) throws IOException {
		Socket socket = null;
		try {
			socket = delegate.createSocket(address, port,
					clientAddress, clientPort);
			socket = restrictProtocolsAndCiphers(socket);
		} catch (SSLException ssle) {
			logSecurityIssue(ssle);
		}
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
		Socket socket = null;
		try {
			socket = delegate.createSocket(address, port,
					clientAddress, clientPort);
			socket = restrictProtocolsAndCiphers(socket);
		} catch (SSLException ssle) {
			logSecurityIssue(ssle);
		}
		return socket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; with autoClose set, closing the TLS socket
		// also closes the one passed in.
		Socket newSocket = null;
		try {
			newSocket = delegate.createSocket(socket, host,
					port, autoClose);
			newSocket = restrictProtocolsAndCiphers(newSocket);
		} catch (SSLException ssle) {
			logSecurityIssue(ssle);
		}
		return newSocket;
	}

	private String[] chooseCiphers() {
		List<String> selectedCiphers = new ArrayList<>();
		// Walks ENABLED_CIPHERS in order and keeps each suite the delegate lists as supported, so
		// the result keeps that order. For example, if the delegate supports only the two
		// ECDHE_RSA CBC suites, the result is TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA then
		// TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA.
		List<String> sc = Arrays.asList(delegate
				.getSupportedCipherSuites());
		for (int i = 0; i < CommunicationController.ENABLED_CIPHERS.length; i++) {
			if (sc.contains(CommunicationController.ENABLED_CIPHERS[i])) {
				selectedCiphers.add(CommunicationController.ENABLED_CIPHERS[i]);
			}
		}

		return selectedCiphers.toArray(new String[0]);
	}

	private String[] chooseProtocols(SSLSocket socket) {
		List<String> protocols = new ArrayList<>();
		// This asks the socket, not the factory; with ENABLED_PROTOCOLS as {"TLSv1.2"}, the result
		// is either that one entry or an empty array.
		List<String> supportedP = Arrays.asList(socket.getSupportedProtocols());
		for (int i = 0; i < CommunicationController.ENABLED_PROTOCOLS.length; i++) {
			if (supportedP.contains(CommunicationController.ENABLED_PROTOCOLS[i])) {
				protocols.add(CommunicationController.ENABLED_PROTOCOLS[i]);
			}
		}

		return protocols.toArray(new String[0]);
	}

	private Socket restrictProtocolsAndCiphers(Socket socket) {
		SSLSocket sslSocket = (SSLSocket) socket;
		// This runs before the socket is handed out, so the first handshake already uses these
		// settings.
		sslSocket.setEnabledProtocols(chooseProtocols(sslSocket));
		sslSocket.setEnabledCipherSuites(getSupportedCipherSuites());
		return sslSocket;
	}
}
