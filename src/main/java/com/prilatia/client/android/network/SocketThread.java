/*
 * Connects to ip:port on its own thread, reporting progress through ProgressHandle and status text
 * through MessageHandler. After connecting it sends the device model, then starts a
 * ReceiveMessageThread on the same socket to read replies. SendMessage and DisConnect depend on
 * run having set socket.
 */
package com.prilatia.client.android.network;

import android.os.Build;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * 客户端
 */
public class SocketThread extends Thread {

	private Socket socket = null;
	private MessageHandler mHandler = null;
	private ProgressHandle progressHandle = null;
	private ReceiveMessageThread receiveMessageHandle = null;

	private String ip = null;
	private int port = 8899;

	public SocketThread(MessageHandler mHandler, ProgressHandle progressHandle,
			String ip, int port) {
		this.mHandler = mHandler;
		this.progressHandle = progressHandle;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		showProgress(1, "正在连接服务器……");
		try {
			// An unknown host fails here, before any socket is opened.
			SocketAddress socketAdd = new InetSocketAddress(
					InetAddress.getByName(ip), port);
			socket = new Socket();
			// The connect waits at most 10000 ms; a timeout arrives as an IOException and is
			// reported by its message.
			socket.connect(socketAdd, 10000);
			showProgress(0, "");
			SendMessage(Build.MODEL);
			receiveMessageHandle = new ReceiveMessageThread(socket, mHandler);
			receiveMessageHandle.start();// 启动接受消息的线程
		} catch (UnknownHostException e) {
			showProgress(0, "");
			showDialog(e.getMessage());
		} catch (IOException e) {
			showProgress(0, "");
			showDialog(e.getMessage());
		}
	}

	public void SendMessage(String msg) {
		// Before run creates the socket, or after a failed connect, nothing is sent and "连接服务器失败"
		// is reported.
		if (socket != null && socket.isConnected()) {
			try {
				DataOutputStream dos = new DataOutputStream(
						socket.getOutputStream());
				// The bytes use the platform default charset and carry no length or delimiter.
				dos.write(msg.getBytes());
				dos.flush();
			} catch (IOException e) {
				showDialog("已断开服务器");
			}
		} else {
			showDialog("连接服务器失败");
		}
	}

	public void DisConnect() {
		if (receiveMessageHandle != null) {
			// The reader checks this interrupt to stay silent when the close below ends its read.
			receiveMessageHandle.interrupt();
		}
		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showDialog(String message) {
		Message msg = mHandler.obtainMessage();
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	/**
	 * 显示进度条
	 */
	private void showProgress(int isShow, String message) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = isShow;
		msg.obj = message;
		progressHandle.sendMessage(msg);
	}

}
