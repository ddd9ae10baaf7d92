/*
 * Thread variant of the same chat client. The constructor connects and sends an "iam" greeting on
 * the calling thread, and run then polls the stream, reconnects on failure and hands each message
 * to the activity through OnMessageRecieved. A message ends at a 50 ms poll with nothing waiting,
 * and the liveness probe shared with ChatService checks the connection about every 31 polls. pause
 * interrupts the thread and closes the socket.
 */
package si.peltatra.feelink.lib;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ChatThread extends Thread {

	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	PrintWriter printwriter;

	OnMessageRecieved caller;

	Socket socket = null;

	InputStream is = null;

	String connectMsg;

	public ChatThread(Activity activity, String uid){
		// The activity must implement OnMessageRecieved, or this cast throws ClassCastException.
		caller = (OnMessageRecieved) activity;
		// Sent on the first connection and again on each reconnection
		//Todo dodej ALIAS nastavitve
		connectMsg = "iam|||User-android|||" + uid +"|||" + "987654321";

		socket = new Socket();
		SocketAddress addr = new InetSocketAddress(Globals.CHAT_HOST, Globals.CHAT_PORT);
		// Blocks the caller for up to 15 s; if the connect fails the socket stays unconnected, and
		// run retries the connection.
		try {
			socket.connect(addr, 15000);
			printwriter = new PrintWriter(socket.getOutputStream(), true);

			printwriter.write(connectMsg);
			printwriter.flush();

			is = socket.getInputStream();

			Helper.Log("SOCKET CONNECTED!");

		}catch (IOException e1) {
			System.out.println("Can't open socket streams - IOException");
			interrupt();
		}


	}

	/**
	 * Fire-and-forget frame; an exception such as a null writer before any connection is caught
	 * and printed.
	 */
	public void writeMSG(String msg,String uid,String uid_to){
		String msgToSend = "msg|||" + msg + "|||" + uid + "|||" + uid_to;
		try {
			printwriter.write(msgToSend);
			printwriter.flush();
		}catch (Exception e){
			System.out.println("ERRR: " + e.getMessage());
		}

	}

	@Override
	public void run() {
		try {
			Helper.Log("SERVER STARTED");
			int reconnectInterval = 15000;
			int interval = 50;
			SocketAddress addr = new InetSocketAddress(Globals.CHAT_HOST, Globals.CHAT_PORT);
			ByteBuffer buf = ByteBuffer.allocate(4092);
			int beat = 0;
			while (true && !interrupted()) {
				// There is no stop flag here, unlike ChatService, so only an interrupt ends the
				// reconnection attempts.
				if ((socket == null) || !socket.isConnected()) {
					socket = new Socket();
					// Loop until a connection is made
					while (!socket.isConnected()) {
						try {
							socket.connect(addr, reconnectInterval);
						} catch (IOException e) {
							System.out.println("Can't connect to socket. Reconnecting...");
							socket = new Socket();
							sleep(reconnectInterval);
						}
					}

					try {
						is = socket.getInputStream();
						// A new connection needs a new writer and the greeting again
						printwriter = new PrintWriter(socket.getOutputStream(), true);
						printwriter.write(connectMsg);
						printwriter.flush();

					} catch (IOException e1) {
						System.out.println("Can't open socket streams - IOException");
						interrupt();
						return;
					}

					System.out.println("Socket connected");

				}
				while (socket.isConnected()) {
					sleep(interval);
					// Simulate heartbeat of the socket
					if (++beat > 30) {
						try {
							is.available();
							beat = 0;
							ChatService.readOrFailOnClose(socket, is, buf, interval);
						} catch (IOException e1) {
							System.out.println("Can't send heartbeat");
							try { socket.close(); } catch (IOException e2) { }
							socket = null; // force reconnect
							beat = 0;
							break;
						}
					}

					try {
						if (is.available() > 0 && buf.remaining() > 0) {
							while ((is.available() > 0) && (buf.remaining() > 0)) {
								buf.put((byte) is.read());
							}
						} else if (buf.position() > 0) {

							// decode only the bytes read for this message
							String stringMsg = new String(buf.array(), 0, buf.position(), UTF8_CHARSET).trim();
							// Called on this background thread, not the UI thread, so the activity
							// must switch threads before touching views.
							caller.messageRecieved(stringMsg);
							// clear resets the position so the next message overwrites from index
							// 0; the old bytes stay in the array but are never decoded.
							buf.clear();
						}else{
							buf.clear();
						}
					} catch (IOException e) {
						System.out.println("Can't read from socket - IOException");
						socket = null; // force reconnect
						break;
					}
				}
			}

		} catch (InterruptedException e1) {
			System.out.println("Interrupted exception has occured");
		}
	}

	/**
	 * The interrupt flag makes the next sleep throw and end run; closing the socket fails a
	 * pending stream call so the loop reaches that sleep.
	 */
	public void pause(){
		interrupt();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			Helper.Log("ERROR");
		}
	}

	/**
	 * Callback implemented by the activity passed to the constructor; it receives each trimmed
	 * message.
	 */
	public interface OnMessageRecieved{

		public void messageRecieved(String received_msg);
	}


}
