package com.zenlabex.jp.ha.jvmsaver.admin;

import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AdminSocketThread  extends Thread {
	private static final String rcv_message = "stop";// Received message
	 ServerSocket serverSkt = null;

	/**
	 * Creates an instance of AdminSocketThread
	 */
	public AdminSocketThread(int port) throws AdminSocketException {
		// ServerSocket
		 System.out.println("start socket, potr="+port);
		try {
			// Only this machine may send the stop message.
			serverSkt = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new AdminSocketException(e);
		}
	}

	/**
	 * Launches the thread
	 */
	public void run() {
		Object args[] = new Object[3];
		// Accept commands repeatedly
		for(;;){
			Socket clientSocket = null;
			DataInputStream in = null;
			try {
				// Connect command
				//コマンド接続
				clientSocket = serverSkt.accept();
	
				// Receive message
				//メッセージの受信
				in = new DataInputStream(clientSocket.getInputStream());
				byte[] buffer = new byte[rcv_message.length()];
				in.readFully(buffer);
				String message = new String(buffer, "UTF-8");
				message = message.trim();//Remove the spaces at the beginning and end of the word 先頭と末尾のスペースを取り除いたものに変更
		
				//Disconnect
				//切断
				in.close();
				in = null;
				clientSocket.close();
				clientSocket = null;
		
				// Compare received message and admin termination message
				args[0] = message;
				args[1] = rcv_message;
				JVMSaverLogger.writeJVMSaverLog("log_socket_001", args);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (null != message) {
					if (message.equals(rcv_message)) {
						System.exit(0);// Admin termination message 管理用終了メッセージ
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (in != null) {
						in.close();
					}
				} catch (Throwable closeError) {
					closeError.printStackTrace();
				}
				// Disconnect
				//切断
				try {
					if (null != clientSocket) {
						clientSocket.close();
					}
				} catch (Throwable closeError) {
					closeError.printStackTrace();
				}
				// A failed client is dropped and the next one served; close() ends the thread.
				if (serverSkt.isClosed()) {
					return;
				}
				// Terminate
				//終了
				if (null == clientSocket) {
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Destroy the instance of AdminSocketThread
	 */
	public void close() {
		if (serverSkt != null) {
			try {
				System.out.println("close socket");
				serverSkt.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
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
