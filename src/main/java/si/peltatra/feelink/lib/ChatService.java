/*
 * Keeps one TCP connection to the chat server on a background thread started in onCreate. The
 * thread announces the user with an "iam" frame built from Settings and reconnects whenever the
 * connection drops. It polls the input stream every 50 ms and gathers bytes into one buffer,
 * treating a poll with nothing waiting as the end of a message, which it broadcasts under
 * NEW_MESSAGE. Bound clients reach the instance through LocalBinder and send chat and typing
 * frames through the writer the thread replaces on each reconnect. onDestroy sets the stop flag,
 * closes the socket and joins the thread.
 */
package si.peltatra.feelink.lib;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ChatService extends Service {

	/**
	 * Action of the broadcast sent for each received message; the text travels in the "message"
	 * extra.
	 */
	public static final String NEW_MESSAGE = "chat_service.new_message";
	public static final String START_TYPING = "chat_service.start_typing";
	public static final String STOP_TYPING= "chat_service.stop_typing";

	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private Thread serverThread;

	/**
	 * Set by onDestroy; the reader checks it before reconnecting, so a destroyed service does not
	 * open a new connection.
	 */
	private boolean stopped = false;

	PrintWriter printwriter;
	Socket socket = null;

	OnMessageRecieved caller;

	InputStream is = null;

	Activity activity;

	String TAG = getClass().getSimpleName();

	IBinder mBinder = new LocalBinder();

	public interface OnMessageRecieved{
		public void messageRecieved(String received_msg);
	}

	public class LocalBinder extends Binder {
		public ChatService getChatServiceInstance() {
			return ChatService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Lifts the StrictMode limits on the thread running onCreate, normally the main thread, so
		// network calls made there are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll()
				.build();
		StrictMode.setThreadPolicy(policy);

		socket = new Socket();
		SocketAddress addr = new InetSocketAddress(Globals.CHAT_HOST, Globals.CHAT_PORT);
		serverThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The first connect runs here too, off the main thread
				try {
					String nick = Settings.Nick;
					// Blocks up to 15 s; on failure the catch only logs, leaving the socket
					// unconnected so the loop below retries.
					socket.connect(addr, 15000);
					printwriter = new PrintWriter(socket.getOutputStream(), true);

					//Todo dodej ALIAS nastavitve
					String connectMsg = "iam|||"+nick+"|||" + Settings.UserID +"|||" + Settings.DeviceID;

					printwriter.write(connectMsg);
					printwriter.flush();

					is = socket.getInputStream();

					Log.i(TAG, "Socket connected! MSG: " + connectMsg);

				}catch (IOException e1) {
					Log.e(TAG, "Can't open socket streams - IOException");
				}

				try {
					Helper.Log("SERVER STARTED");
					int reconnectInterval = 15000;
					int interval = 50;
					SocketAddress addr = new InetSocketAddress(Globals.CHAT_HOST, Globals.CHAT_PORT);
					ByteBuffer buf = ByteBuffer.allocate(4092);
					int beat = 0;
					// Outer loop: reconnect if needed, then read until the connection fails; an
					// interrupt ends it through the InterruptedException thrown by sleep.
					while (true && !Thread.interrupted()) {
						if ((socket == null) || !socket.isConnected()) {
							if (stopped) return;
							socket = new Socket();
							// Loop until a connection is made
							while (!socket.isConnected()) {
								try {
									socket.connect(addr, reconnectInterval);
								} catch (IOException e) {
									System.out.println("Can't connect to socket. Reconnecting...");
									Log.e(TAG,"Error socket: " + e.getMessage());
									socket = new Socket();
									Thread.sleep(reconnectInterval);
								}
							}

							try {
								is = socket.getInputStream();
								// A new connection needs a new writer and the greeting again
								printwriter = new PrintWriter(socket.getOutputStream(), true);
								printwriter.write("iam|||"+Settings.Nick+"|||" + Settings.UserID +"|||" + Settings.DeviceID);
								printwriter.flush();

							} catch (IOException e1) {
								System.out.println("Can't open socket streams - IOException");
								serverThread.interrupt();
								return;
							}

							System.out.println("Socket connected");

						}
						// isConnected stays true after a close, so leaving this loop depends on
						// the break statements below, which null the socket for the outer loop.
						while (socket.isConnected()) {
							Thread.sleep(interval);
							// Simulate heartbeat of the socket
							if (++beat > 30) {
								try {
									is.available();
									beat = 0;
									readOrFailOnClose(socket, is, buf, interval);
								} catch (IOException e1) {
									System.out.println("Can't send heartbeat");
									try { socket.close(); } catch (IOException e2) { }
									socket = null; // force reconnect
									beat = 0;
									break;
								}
							}

							try {
								// Bytes are drained while any are waiting, and a later poll with
								// none waiting ends the message. A message longer than 4092 bytes
								// fills the buffer and is delivered in 4092-byte pieces.
								if (is.available() > 0 && buf.remaining() > 0) {
									while ((is.available() > 0) && (buf.remaining() > 0)) {
										buf.put((byte) is.read());
									}
								} else if (buf.position() > 0) {

									// The whole backing array is decoded, so it is zero-filled
									// after each message and trim() drops the trailing NUL
									// characters.
									String stringMsg = new String(buf.array(),UTF8_CHARSET).trim();
									Log.d(TAG,"msgreceived: "  + stringMsg);

									msgRecieved(stringMsg);

									//所有数据读完后，清空ByteBuffer
									buf.clear();
									buf.put(new byte[4092]);
									buf.clear();
								}else{
									buf.clear();
									buf.put(new byte[4092]);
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
		} , "Server thread");
		serverThread.start();
	}

	/** With nothing waiting, one read tells a closed connection: available() stays 0 at the end of the stream. */
	static void readOrFailOnClose(Socket socket, InputStream is, ByteBuffer buf, int interval) throws IOException {
		// Only runs when nothing is waiting or buffered, so no byte is taken out of order. The
		// timeout of interval ms stays set on the socket for later reads. A -1 means the peer
		// closed, a byte that arrives becomes the start of the next message, and a timeout means
		// the connection is idle but open.
		if (is.available() == 0 && buf.position() == 0) {
			socket.setSoTimeout(interval);
			try {
				int b = is.read();
				if (b < 0) throw new IOException("Connection closed");
				buf.put((byte) b);
			} catch (SocketTimeoutException e2) {
			}
		}
	}

	/**
	 * Sends one frame "msg|||text|||uid|||uid_to" with no line ending. PrintWriter records I/O
	 * errors instead of throwing, so false comes from exceptions such as a null writer before the
	 * first connection.
	 */
	public boolean writeMSG(String msg,String uid, String uid_to){
		Log.d(TAG, "writeMSG: " + msg);
		String msgToSend = "msg|||" + msg + "|||" + uid + "|||" + uid_to;
		try {
			printwriter.write(msgToSend);
			printwriter.flush();
			return true;
		}catch (Exception e){
			Log.i(TAG,"PrintWriter: " + printwriter);
			Log.e(TAG,"Error writeMSG: " + e.getMessage());
			return false;
		}

	}

	/**
	 * Same framing as writeMSG with a "start_typing" tag; errors are only logged.
	 */
	public void sendTypingStart(String msg,String uid, String uid_to){
		String msgToSend = "start_typing|||" + msg + "|||" + uid + "|||" + uid_to;
		try{
			printwriter.write(msgToSend);
			printwriter.flush();
		}catch (Exception e){
			Log.e(TAG,"Error sendTypingStart: " + e.getMessage());
		}
	}

	public void sendTypingStop(String msg, String uid, String uid_to){
		String msgToSend = "stop_typing|||" + msg + "|||" + uid + "|||" + uid_to;
		try{
			printwriter.write(msgToSend);
			printwriter.flush();
		}catch (Exception e){
			Log.e(TAG,"Error sendTypingStop: " + e.getMessage());
		}
	}

	private void msgRecieved(String msg){
		Log.d(TAG, "msgReceived: " + msg);

		//broadcast the received message to others
		Intent chatMessage = new Intent(NEW_MESSAGE);
		// setPackage limits delivery to receivers inside this app.
		chatMessage.setPackage(getPackageName());
		chatMessage.putExtra("message", msg);
		sendBroadcast(chatMessage);

	}

	/**
	 * Reads one modified-UTF-8 string from the stream and passes it on as the id.
	 */
	private void doNotification(DataInputStream is) throws IOException
	{
		String id = is.readUTF();
		displayNotification(id);
	}


	@Override
	public void onDestroy() {

		// Order matters: the flag stops reconnection, closing the socket makes the reader's next
		// stream call fail, and the interrupt ends its sleep. join then waits for the thread to
		// finish.
		stopped = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
		serverThread.interrupt();
		try {
			serverThread.join();
		} catch (InterruptedException e) {
		}

	}

	public void displayNotification(String id){
		Helper.Log("NOTIFICATION RECEIVED");


	}


}
