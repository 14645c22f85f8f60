package com.prilatia.client.android.network;

import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 客户端接受服务器消息
 * 
 */
public class ReceiveMessageThread extends Thread {

	private Socket socket = null;
	private MessageHandler mHandler = null;

	public ReceiveMessageThread(Socket socket, MessageHandler mHandler) {
		this.socket = socket;
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		try {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			byte[] buffer = new byte[1024];
			while (true) {
				// One read returns up to 1024 bytes. A partial or merged server message is passed
				// on as a single string.
				int len = dis.read(buffer);
				// End of stream or a closed socket ends the thread. It reports 已断开服务器 unless
				// DisConnect, which interrupts this thread first, closed the socket.
				if (len == -1 || socket.isClosed()) {
					if (!isInterrupted()) {
						showDialog("已断开服务器");
					}
					return;
				}
				showDialog(new String(buffer, 0, len).trim());
			}
		} catch (IOException e) {
			if (!isInterrupted()) {
				showDialog("连接服务器异常");
			}
		}
	}

	private void showDialog(String message) {
		Message msg = mHandler.obtainMessage();
		msg.obj = message;
		mHandler.sendMessage(msg);
	}
}
