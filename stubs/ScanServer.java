// A stand-in for the PC program that receives the phone's scans, which can't be had here.
// Run: java stubs/ScanServer.java [port]   (8899 when absent)
// For each connection in turn: the first read is the device model; it answers 已连接服务器 (the text
// the app takes as connected), then prints each later read on a line of its own until the phone
// hangs up.
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ScanServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("listening on port " + port);
			while (true) {
				try (Socket phone = server.accept()) {
					InputStream in = phone.getInputStream();
					byte[] buffer = new byte[1024];
					int len = in.read(buffer);
					if (len > 0) {
						System.out.println("phone connected, model: " + text(buffer, len));
						phone.getOutputStream().write("已连接服务器".getBytes(StandardCharsets.UTF_8));
						while ((len = in.read(buffer)) != -1) {
							System.out.println("scan: " + text(buffer, len));
						}
					}
					System.out.println("phone hung up");
				} catch (IOException e) {
					System.out.println("connection lost: " + e.getMessage());
				}
			}
		}
	}

	private static String text(byte[] buffer, int len) {
		return new String(buffer, 0, len, StandardCharsets.UTF_8);
	}
}
