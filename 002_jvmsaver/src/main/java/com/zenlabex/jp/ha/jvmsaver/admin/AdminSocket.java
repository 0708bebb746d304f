package com.zenlabex.jp.ha.jvmsaver.admin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

/**
 * Admin management socket control data
 * 
 *
 */
public class AdminSocket {
	private final Selector lockSelector;

	private final ServerSocketChannel lockServerSocketChannel;

	/**
	 * Creates an instance of AdminSocket
	 * 
	 * @param port
	 *            management socket port number
	 */
	public AdminSocket(int port) throws AdminSocketException {
		try {
			// Selector
			lockSelector = Selector.open();

			// ServerSocketChannel
			lockServerSocketChannel = ServerSocketChannel.open();

			// Non-blocking mode
			lockServerSocketChannel.configureBlocking(false);

			// bind
			lockServerSocketChannel.socket().bind(
					new InetSocketAddress(InetAddress.getLocalHost(), port));
		} catch (Throwable e) {
			throw new AdminSocketException(e);
		}
	}

	/**
	 * Destroy the instance of AdminSocket
	 */
	public void close() {
		try {
			if (lockSelector != null) {
				lockSelector.close();
			}
		} catch (Throwable e) {
		}
		try {
			if (lockServerSocketChannel != null) {
				lockServerSocketChannel.close();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Exception of AdminSocket class
	 * 
	 *
	 */
	private class AdminSocketException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Creates an AdminSocketException object
		 * 
		 * @param e
		 *            exception to be included
		 */
		public AdminSocketException(Throwable e) {
			super(e);
		}

	}
}
