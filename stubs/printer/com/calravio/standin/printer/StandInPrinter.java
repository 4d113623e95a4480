// Stand-in for an "Instant" photo printer, a device these machines lack. It speaks the printer's side of PPVP
// (frames of [cmd][p1][p2][p3][length u32 BE] + payload) on the links the app opens to it:
// - Bluetooth: pair() makes a bonded device in Robolectric's BluetoothAdapter shadow; when the app's BTHandler opens
//   its RFCOMM socket to it, the printer answers on that socket's shadow streams;
// - Wi-Fi: listenTcp() accepts connections on 127.0.0.1:56067;
// - USB: attachUsb() attaches an accessory to Robolectric's UsbManager shadow; StandInUsbManager hands the app one end
//   of a loopback socket as the accessory's file descriptor.
// It greets with HELLO (printer type, firmware version, battery, name), takes print jobs (NEW_PRINT, pulls the file
// with REQUEST_PARTIAL_DATA, reports STATUS printing per colour pass and then success), firmware updates (pulls the
// firmware in chunks), GET_STATS and REQUEST_STATUS, and can press its print button. It keeps every received file.
// A test can make it report an error (paper jam, battery low) or an old firmware, hold it between print steps, and
// make it say HELLO many times in a row.
// Given a folder as its memory card it serves the file commands (directory entries, files, thumbnails); with a camera
// it photographs the card's pictures (capture, last photo) and sends a live view to UDP 56068 on this machine.
// More commands are added with on(cmd, handler).
package com.calravio.standin.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.calravio.pickit.print.ppvp.BTHandler;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class StandInPrinter {

	// PPVP commands (the numbers of PrintController)
	public static final int ACK = 0x01, HELLO = 0x02, REQUEST_STATUS = 0x03, STATUS = 0x04, NEW_PRINT = 0x05,
			READY_TO_SEND = 0x07, REQUEST_PARTIAL_DATA = 0x08, SEND_PARTIAL_DATA = 0x09, RESUME_PRINT = 0x0B,
			REQUEST_FIRMWARE_UPDATE = 0x10, GET_FIRMWARE_CHUNK = 0x11, SEND_FIRMWARE_CHUNK = 0x12,
			FIRMWARE_UPDATE_STATUS = 0x13, EASY_PRINT_PRESSED = 0x14, CONNECT = 0x64, DISCONNECT = 0x65,
			GET_STATS = 0x70, FS_DIR_OPEN = 0x51, FS_DIR_GET = 0x52, FS_FILE_OPEN = 0x53, FS_FILE_SEND_PARTIAL = 0x54;
	// STATUS states (p1) and error codes (p2 of STATUS 4)
	public static final int WAITING_FOR_JOB = 1, PRINTING = 3, ERROR = 4, SUCCESS = 6;
	public static final int PAPER_JAM = 4, BATTERY_LOW = 41;
	public static final int WIFI_PORT = 56067, LIVE_VIEW_PORT = 56068;

	/** A PPVP frame. */
	public static final class Frame {
		public final int cmd, p1, p2, p3;
		public final byte[] data;

		Frame(int cmd, int p1, int p2, int p3, byte[] data) {
			this.cmd = cmd;
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			this.data = data;
		}

		public int u32(int offset) {
			return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
					| (data[offset + 3] & 0xff);
		}
	}

	/** What the printer does with a frame from the app. */
	public interface Command {
		void handle(Link link, Frame frame) throws IOException;
	}

	/** A file the printer received, with the NEW_PRINT parameters it came with. */
	public static final class Print {
		public final byte[] data;
		public final int copies, specialMode;

		Print(byte[] data, int copies, int specialMode) {
			this.data = data;
			this.copies = copies;
			this.specialMode = specialMode;
		}
	}

	// What the printer reports; set them before the app connects (or between jobs).
	public final String name;
	public volatile int type = 0x20;                     // 32: square printer, 896x896
	public volatile int firmwareMajor = 9, firmwareMinor = 9;
	public volatile int battery = 760;                   // PPVP battery value (the app's icons: 750-765 = 80%)
	public volatile boolean camera = false;
	public volatile int subModel = 0;
	public volatile int chunkSize = 4096;                // bytes asked per data or firmware chunk
	public volatile long passMillis = 30;                // time per colour pass
	public volatile long flashMillis = 5500;             // FIRMWARE_UPDATE_STATUS start -> done (the app wants >= 5 s)
	public volatile long serialNumber = 1234, pagesRemaining = 20;
	public volatile File card;                           // the memory card "0:" (none: the file commands fail)
	private volatile File lastPhoto;
	private volatile int shots;

	private volatile int errorCode, errorSub;            // reported once the next job's data is in
	private volatile boolean stepping;
	private final Semaphore steps = new Semaphore(0);

	private final List<Print> prints = new CopyOnWriteArrayList<Print>();
	private final List<Integer> received = new CopyOnWriteArrayList<Integer>();
	private volatile byte[] firmware;
	private volatile int firmwareChunks, firmwareChecksum, pagesPrinted;

	private final Map<Integer, Command> commands = new ConcurrentHashMap<Integer, Command>();
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
	private volatile boolean closed;
	private BluetoothDevice device;
	private ServerSocket tcpServer;
	static volatile StandInPrinter usbPrinter;

	public StandInPrinter(String name) {
		this.name = name;
		on(HELLO, (link, f) -> link.greeted());
		on(CONNECT, (link, f) -> {
			link.reset();
			link.sendHello();
		});
		on(DISCONNECT, (link, f) -> link.reset());
		on(REQUEST_STATUS, (link, f) -> link.statusAsked());
		on(NEW_PRINT, (link, f) -> link.newPrint(f));
		on(READY_TO_SEND, (link, f) -> link.requestData(REQUEST_PARTIAL_DATA));
		on(SEND_PARTIAL_DATA, (link, f) -> link.dataReceived(f, false));
		on(RESUME_PRINT, (link, f) -> link.resume());
		on(ACK, (link, f) -> link.acked());
		on(REQUEST_FIRMWARE_UPDATE, (link, f) -> link.firmwareUpdate(f));
		on(SEND_FIRMWARE_CHUNK, (link, f) -> link.dataReceived(f, true));
		on(GET_STATS, (link, f) -> link.sendStats());
		on(FS_DIR_OPEN, (link, f) -> link.openDir(new String(f.data, "UTF-16LE")));
		on(FS_DIR_GET, (link, f) -> link.sendEntries());
		on(FS_FILE_OPEN, (link, f) -> link.openFile(new String(f.data, "UTF-16LE"), f.p1 == 1));
		on(FS_FILE_SEND_PARTIAL, (link, f) -> link.sendFilePart());
	}

	/** Pairs a printer named "Instant-1234" with the phone. */
	public static StandInPrinter pair() {
		return pair("Instant-1234");
	}

	/**
	 * Pairs a printer of this name with the phone (Bluetooth on, device bonded, the app allowed to use Bluetooth) and
	 * answers on the RFCOMM socket the app opens to it.
	 */
	public static StandInPrinter pair(String name) {
		StandInPrinter printer = new StandInPrinter(name);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		String digits = String.format("%012d", Math.abs(name.hashCode()) % 1000000000000L);
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			address.append(i == 0 ? "" : ":").append(digits, i, i + 2);
		}
		printer.device = adapter.getRemoteDevice(address.toString());
		shadowOf(printer.device).setName(name);
		shadowOf(printer.device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(printer.device);
		shadowOf(adapter).setBondedDevices(bonded);
		printer.start("bt-watch", printer::watchBluetooth);
		return printer;
	}

	/** Listens for the app on 127.0.0.1:56067, as a Wi-Fi printer does on its network. */
	public StandInPrinter listenTcp() throws IOException {
		tcpServer = new ServerSocket();
		tcpServer.setReuseAddress(true);
		tcpServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WIFI_PORT));
		start("tcp-accept", () -> {
			while (!closed) {
				try {
					Socket s = tcpServer.accept();
					s.setTcpNoDelay(true);
					serve("tcp", s.getInputStream(), s.getOutputStream(), () -> !s.isClosed(), false, null);
				} catch (IOException e) {
					return;
				}
			}
		});
		return this;
	}

	/** Plugs the printer in as a USB accessory of the brand (needs StandInUsbManager as UsbManager's shadow). */
	public StandInPrinter attachUsb() {
		UsbAccessory accessory = new UsbAccessory("Calravio", name, "Instant printer", "1.0", null, "0001");
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		usbPrinter = this;
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		shadowOf(usb).grantPermission(accessory);
		return this;
	}

	/** Serves the printer's end of the USB accessory link (StandInUsbManager calls it when the app opens it). */
	void serveUsb(Socket s) throws IOException {
		serve("usb", s.getInputStream(), s.getOutputStream(), () -> !s.isClosed(), true, null);
	}

	/** Makes the next print job report this error (STATUS 4, code, sub) once its data is in, until RESUME_PRINT. */
	public void reportError(int code, int sub) {
		errorSub = sub;
		errorCode = code;
	}

	/** Reports this firmware version from now on (an old one makes the app offer an update). */
	public void setFirmware(int major, int minor) {
		firmwareMajor = major;
		firmwareMinor = minor;
	}

	/** When on, the printer waits for step() before each status it sends while printing (each pass, success). */
	public void setStepping(boolean on) {
		stepping = on;
	}

	public void step(int count) {
		steps.release(count);
	}

	/** Presses the printer's print button (EASY_PRINT_PRESSED to the app). */
	public void pressPrintButton() {
		for (Link link : links) {
			link.outbox.add(frame(EASY_PRINT_PRESSED, 0, 0, 0, null));
		}
	}

	/** Says HELLO this many times, the frames right after each other (the app answers each one). */
	public void sayHello(int times) throws IOException {
		for (Link link : links) {
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			for (int i = 0; i < times; i++) {
				frames.write(link.hello());
			}
			link.outbox.add(frames.toByteArray());
		}
	}

	/**
	 * Sends the camera's live view to UDP 56068 on this machine every 100 ms until close(): the card's pictures in
	 * turn, as 160x128 JPEGs split into two 6492-byte packets.
	 */
	public StandInPrinter startLiveView() {
		start("live-view", () -> {
			try (DatagramSocket udp = new DatagramSocket()) {
				for (int i = 0; !closed; i++) {
					File[] seen = pictures();
					if (seen.length > 0) {
						Bitmap b = BitmapFactory.decodeFile(seen[i % seen.length].getPath());
						ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
						Bitmap.createScaledBitmap(b, 160, 128, true).compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
						byte[] frame = Arrays.copyOf(jpeg.toByteArray(), 2 * 6492);
						InetAddress here = InetAddress.getLoopbackAddress();
						udp.send(new DatagramPacket(frame, 0, 6492, here, LIVE_VIEW_PORT));
						udp.send(new DatagramPacket(frame, 6492, 6492, here, LIVE_VIEW_PORT));
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// switched off
			}
		});
		return this;
	}

	/** The card's own pictures (not the camera's shots), in name order. */
	private File[] pictures() {
		File[] seen = card == null ? null
				: card.listFiles((dir, n) -> n.toLowerCase().endsWith(".jpg") && !n.startsWith("SHOT"));
		if (seen == null) {
			return new File[0];
		}
		Arrays.sort(seen);
		return seen;
	}

	/** The camera photographs the card's pictures in turn; each photo is saved on the card as SHOTnnnn.JPG. */
	private File takePhoto() throws IOException {
		File[] seen = pictures();
		if (!camera || seen.length == 0) {
			return null;
		}
		File shot = new File(card, String.format("SHOT%04d.JPG", ++shots));
		Files.copy(seen[(shots - 1) % seen.length].toPath(), shot.toPath());
		return lastPhoto = shot;
	}

	/** Adds or replaces what the printer does with a command from the app. */
	public void on(int cmd, Command command) {
		commands.put(cmd, command);
	}

	public List<Print> prints() {
		return new ArrayList<Print>(prints);
	}

	/** Commands received from the app, in order. */
	public List<Integer> received() {
		return new ArrayList<Integer>(received);
	}

	public byte[] firmware() {
		return firmware;
	}

	public int firmwareChunks() {
		return firmwareChunks;
	}

	public int firmwareChecksum() {
		return firmwareChecksum;
	}

	public int pagesPrinted() {
		return pagesPrinted;
	}

	public BluetoothDevice device() {
		return device;
	}

	/** Switches the printer off: ends its links and listeners and unplugs it from USB. */
	public void close() {
		closed = true;
		try {
			if (tcpServer != null) {
				tcpServer.close();
			}
		} catch (IOException e) {
		}
		if (usbPrinter == this) {
			usbPrinter = null;
		}
		for (Link link : links) {
			link.close();
		}
		for (Thread t : threads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	// --- links

	private void start(String what, Runnable r) {
		Thread t = new Thread(r, name + "-" + what);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	/** Finds the RFCOMM socket the app's BTHandler opened to this printer and serves it. */
	private void watchBluetooth() {
		BluetoothSocket current = null;
		while (!closed) {
			try {
				BluetoothSocket s = appBluetoothSocket();
				if (s != null && s != current && s.isConnected() && device.equals(s.getRemoteDevice())) {
					current = s;
					final BluetoothSocket socket = s;
					PipedInputStream appInput = (PipedInputStream) socket.getInputStream();
					serve("bt", shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(),
							socket::isConnected, false, appInput);
				}
				Thread.sleep(20);
			} catch (Exception e) {
				return;
			}
		}
	}

	private static BluetoothSocket appBluetoothSocket() throws Exception {
		Field handlerField = BTHandler.class.getDeclaredField("btHandler");
		handlerField.setAccessible(true);
		Object handler = handlerField.get(null);
		if (handler == null) {
			return null;
		}
		Field socketField = BTHandler.class.getDeclaredField("bluetoothSocket");
		socketField.setAccessible(true);
		return (BluetoothSocket) socketField.get(handler);
	}

	private void serve(String kind, InputStream in, OutputStream out, Link.Alive alive, boolean usb,
			PipedInputStream appInput) {
		Link link = new Link(in, out, alive, usb, appInput);
		links.add(link);
		start(kind, link::run);
	}

	static byte[] frame(int cmd, int p1, int p2, int p3, byte[] data) {
		int length = data == null ? 0 : data.length;
		byte[] f = new byte[8 + length];
		f[0] = (byte) cmd;
		f[1] = (byte) p1;
		f[2] = (byte) p2;
		f[3] = (byte) p3;
		putU32(f, 4, length);
		if (length > 0) {
			System.arraycopy(data, 0, f, 8, length);
		}
		return f;
	}

	static void putU32(byte[] b, int offset, long value) {
		b[offset] = (byte) (value >> 24);
		b[offset + 1] = (byte) (value >> 16);
		b[offset + 2] = (byte) (value >> 8);
		b[offset + 3] = (byte) value;
	}

	/**
	 * One connection to the app, served by one thread (it reads the app's frames, answers them and sends what the
	 * printer says on its own). Its session state is what the printer knows of the app's controller on it.
	 */
	public class Link {
		interface Alive {
			boolean get();
		}

		final InputStream in;
		final OutputStream out;
		final Alive alive;
		final boolean usb;             // USB shows no connects: a REQUEST_STATUS outside a job starts a session
		final PipedInputStream appInput;
		final ConcurrentLinkedQueue<byte[]> outbox = new ConcurrentLinkedQueue<byte[]>();
		volatile boolean ended;

		// session
		boolean greeted, readySent;
		// job: file being received or printed
		byte[] file;
		int fileReceived, copies, special, jobId;
		int phase;                     // 0 none, 1 data, 2 error, 3 printing, 4 done
		int copy, pass;
		long nextAt;
		// firmware being received
		byte[] fw;
		int fwReceived;
		long flashDoneAt;
		// file system: the folder being listed, the file being sent
		File[] listing;
		int listed, sent;
		byte[] sending;

		Link(InputStream in, OutputStream out, Alive alive, boolean usb, PipedInputStream appInput) {
			this.in = in;
			this.out = out;
			this.alive = alive;
			this.usb = usb;
			this.appInput = appInput;
		}

		void run() {
			try {
				sendHello();
				byte[] header = new byte[8];
				while (!closed && !ended && alive.get()) {
					if (in.available() >= 8) {
						readFully(header, 8);
						int length = (header[4] & 0xff) << 24 | (header[5] & 0xff) << 16 | (header[6] & 0xff) << 8
								| (header[7] & 0xff);
						byte[] data = new byte[Math.max(0, length)];
						readFully(data, data.length);
						Frame f = new Frame(header[0] & 0xff, header[1] & 0xff, header[2] & 0xff, header[3] & 0xff,
								data);
						received.add(f.cmd);
						Command c = commands.get(f.cmd);
						if (c != null) {
							c.handle(this, f);
						}
					} else if (!outbox.isEmpty()) {
						send(outbox.poll());
					} else if (!tick()) {
						Thread.sleep(2);
					}
				}
			} catch (Exception e) {
				// the app closed the link
			}
			links.remove(this);
		}

		void close() {
			ended = true;
		}

		/** Drops the link at once, as a printer switched off or out of range: the app's next write fails. */
		public void hangUp() throws IOException {
			ended = true;
			in.close();
			out.close();
		}

		private void readFully(byte[] b, int length) throws IOException {
			int n = 0;
			while (n < length) {
				int r = in.read(b, n, length - n);
				if (r < 0) {
					throw new IOException("link closed");
				}
				n += r;
			}
		}

		public void send(int cmd, int p1, int p2, int p3, byte[] data) throws IOException {
			send(frame(cmd, p1, p2, p3, data));
		}

		private void send(byte[] frame) throws IOException {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			if (appInput != null) {
				forgetDeadReader(appInput);
			}
			out.write(frame);
			out.flush();
		}

		void reset() {
			greeted = false;
			readySent = false;
			phase = 0;
		}

		void sendHello() throws IOException {
			send(hello());
		}

		byte[] hello() throws IOException {
			byte[] n = name.getBytes("US-ASCII");
			byte[] data = new byte[4 + n.length + 1];
			data[0] = (byte) (camera ? 1 : 0);
			data[1] = (byte) (battery >> 8);
			data[2] = (byte) battery;
			data[3] = (byte) subModel;
			System.arraycopy(n, 0, data, 4, n.length);
			return frame(HELLO, firmwareMajor, firmwareMinor, type, data);
		}

		void greeted() throws IOException {
			greeted = true;
			if (!readySent && phase == 0) {
				readySent = true;
				send(STATUS, WAITING_FOR_JOB, battery >> 8, battery, null);
			}
		}

		void statusAsked() throws IOException {
			if (phase == 2) {
				send(STATUS, ERROR, errorCode, errorSub, null);
			} else if (phase == 3) {
				sendPrinting();
			} else if (phase == 0 && (!greeted || usb)) {
				reset();
				sendHello();
			} else if (phase == 0) {
				send(STATUS, WAITING_FOR_JOB, battery >> 8, battery, null);
			}
		}

		void newPrint(Frame f) throws IOException {
			copies = f.p1;
			special = f.p2;
			file = new byte[f.u32(0)];
			fileReceived = 0;
			phase = 1;
			jobId = (jobId + 1) & 0x7f;
			send(ACK, NEW_PRINT, 0, jobId, null);
		}

		void requestData(int cmd) throws IOException {
			byte[] target = cmd == GET_FIRMWARE_CHUNK ? fw : file;
			int done = cmd == GET_FIRMWARE_CHUNK ? fwReceived : fileReceived;
			byte[] request = new byte[8];
			putU32(request, 0, done);
			putU32(request, 4, Math.min(chunkSize, target.length - done));
			send(cmd, jobId, done / Math.max(1, chunkSize), 0, request);
		}

		void dataReceived(Frame f, boolean isFirmware) throws IOException {
			if (isFirmware) {
				System.arraycopy(f.data, 0, fw, fwReceived, f.data.length);
				fwReceived += f.data.length;
				firmwareChunks++;
				if (fwReceived < fw.length) {
					requestData(GET_FIRMWARE_CHUNK);
				} else {
					firmware = fw;
					send(FIRMWARE_UPDATE_STATUS, 0, 0, 0, null);
					flashDoneAt = System.currentTimeMillis() + flashMillis;
				}
				return;
			}
			System.arraycopy(f.data, 0, file, fileReceived, f.data.length);
			fileReceived += f.data.length;
			if (fileReceived < file.length) {
				requestData(REQUEST_PARTIAL_DATA);
				return;
			}
			prints.add(new Print(file.clone(), copies, special));
			if (errorCode != 0) {
				phase = 2;
				send(STATUS, ERROR, errorCode, errorSub, null);
			} else {
				startPrinting();
			}
		}

		void resume() {
			if (phase == 2) {
				errorCode = 0;
				startPrinting();
			}
		}

		void acked() {
			if (phase == 4) {
				reset();
			}
		}

		private void startPrinting() {
			phase = 3;
			copy = 1;
			pass = 0;
			nextAt = 0;
		}

		private void sendPrinting() throws IOException {
			byte[] data = new byte[8];
			putU32(data, 0, pagesRemaining);
			data[7] = (byte) Math.min(pass, 3);
			send(STATUS, PRINTING, copy, 0, data);
		}

		/** Sends what the printer says on its own when due; false when there was nothing to do. */
		private boolean tick() throws IOException {
			long now = System.currentTimeMillis();
			if (flashDoneAt != 0 && now >= flashDoneAt) {
				flashDoneAt = 0;
				firmwareMajor = 9;
				firmwareMinor = 9;             // the placeholder firmware calls itself 9.9
				send(FIRMWARE_UPDATE_STATUS, 1, 0, 0, null);
				return true;
			}
			if (phase != 3 || now < nextAt || (stepping && !steps.tryAcquire())) {
				return false;
			}
			nextAt = now + passMillis;
			if (pass < 4) {
				sendPrinting();
				pass++;
			} else if (copy < copies) {
				copy++;
				pass = 0;
				sendPrinting();
				pass++;
			} else {
				pagesPrinted += copies;
				pagesRemaining = Math.max(0, pagesRemaining - copies);
				phase = 4;
				send(STATUS, SUCCESS, 0, 0, null);
			}
			return true;
		}

		void firmwareUpdate(Frame f) throws IOException {
			firmwareChecksum = (f.p1 << 8) | f.p2;
			fw = new byte[f.u32(0)];
			fwReceived = 0;
			firmwareChunks = 0;
			requestData(GET_FIRMWARE_CHUNK);
		}

		/** A path of the card, "0:" or "0:/DIR/NAME" (null when it is not on the card). */
		private File onCard(String path) {
			return card == null || !path.startsWith("0:") ? null : new File(card, path.substring(2));
		}

		void openDir(String path) throws IOException {
			File dir = onCard(path);
			if (dir == null || !dir.isDirectory()) {
				send(ACK, FS_DIR_OPEN, 1, 0, null);
				return;
			}
			listing = dir.listFiles();
			Arrays.sort(listing);
			listed = 0;
			sendEntries();
		}

		/** The next entries of the folder: [name length u16][name UTF-16LE][size u32][date u16][time u16][attr]. */
		void sendEntries() throws IOException {
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			for (int n = 0; n < 4 && listed < listing.length; n++) {
				File e = listing[listed++];
				byte[] name = e.getName().getBytes("UTF-16LE");
				byte[] entry = new byte[name.length + 11];
				entry[0] = (byte) (name.length >> 8);
				entry[1] = (byte) name.length;
				System.arraycopy(name, 0, entry, 2, name.length);
				int at = name.length + 2;
				putU32(entry, at, e.isDirectory() ? 0 : e.length());
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(e.lastModified());
				int date = (c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH);
				int time = c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
				entry[at + 4] = (byte) (date >> 8);
				entry[at + 5] = (byte) date;
				entry[at + 6] = (byte) (time >> 8);
				entry[at + 7] = (byte) time;
				entry[at + 8] = (byte) (e.isDirectory() ? 0x10 : 0x20);
				entries.write(entry);
			}
			send(FS_DIR_GET, 0, 0, 0, entries.toByteArray());
		}

		/** A file of the card (a thumbnail when asked), or the camera's: "1/" takes a photo, "0/" is the last one. */
		void openFile(String path, boolean thumbnail) throws IOException {
			File f = path.equals("1/") ? takePhoto() : path.equals("0/") && camera ? lastPhoto : onCard(path);
			if (f == null || !f.isFile()) {
				send(ACK, FS_FILE_OPEN, 1, 0, null);
				return;
			}
			sending = Files.readAllBytes(f.toPath());
			if (thumbnail) {
				BitmapFactory.Options small = new BitmapFactory.Options();
				small.inSampleSize = 8;
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				BitmapFactory.decodeByteArray(sending, 0, sending.length, small).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
				sending = jpeg.toByteArray();
			}
			sent = 0;
			send(ACK, FS_FILE_OPEN, 0, 0, null);
		}

		/** The next part of the open file; an empty part ends it. */
		void sendFilePart() throws IOException {
			int n = Math.min(chunkSize, sending.length - sent);
			send(FS_FILE_SEND_PARTIAL, 0, 0, 0, Arrays.copyOfRange(sending, sent, sent + n));
			sent += n;
		}

		void sendStats() throws IOException {
			byte[] data = new byte[53];
			data[0] = 1;                                      // OOBE done
			putU32(data, 1, 20240101);                        // manufacture date
			putU32(data, 5, serialNumber);
			putU32(data, 9, pagesPrinted);
			putU32(data, 13, pagesRemaining);
			send(GET_STATS, 0, 0, 0, data);
		}
	}

	// A pipe remembers the last thread that read it and refuses writes once that thread has ended, but each of the
	// app's print controllers reads the socket from its own thread: forget the ended reader before writing.
	private static Field readSide;

	static void forgetDeadReader(PipedInputStream pipe) {
		try {
			if (readSide == null) {
				Field f = PipedInputStream.class.getDeclaredField("readSide");
				f.setAccessible(true);
				readSide = f;
			}
			Thread reader = (Thread) readSide.get(pipe);
			if (reader != null && !reader.isAlive()) {
				readSide.set(pipe, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
