/*
 * Drives one session with a printer over a Bluetooth socket, a TCP connection accepted from a USB
 * accessory link, or a TCP connection to the printer's address. Every message is an 8-byte header
 * (command, three parameter bytes, big-endian 32-bit payload length) followed by the payload. run
 * reads and dispatches incoming frames on this thread, while an inner output thread writes
 * outgoing frames. Callers and the reader queue a frame through sendPPVPCommand, which fills the
 * shared ppvpData buffer and raises ppvpCommandReady; the output thread writes the buffer and
 * clears the flag. Results reach the app through Handler messages and fields of the PrintJob.
 * Setting stopThread ends both loops, after which run closes what it owns and decides whether the
 * Bluetooth socket stays open for the next session.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PrintController handles all Pickit printer specific commands
 */
public class PrintController extends Thread {

	/**
	 * TCP socket for the Wi-Fi and USB paths. In USB mode the server thread assigns it; in
	 * Bluetooth mode it stays null.
	 */
	private Socket clientSocket = null;
	
	/**
	 * Firmware transfer codes. The printer asks for image pieces with GET_FIRMWARE_CHUNK, and run
	 * serves that request through the same branch as REQUEST_PARTIAL_DATA.
	 */
	public static final byte PPVP_CMD_GET_FIRMWARE_CHUNK = (byte) 0x11;
	public static final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = (byte) 0x10;
	
	/**
	 * When wifiOnly is set, the session sends fileData as a SETTINGS_ACK frame. Receiving either
	 * of these two codes back ends the session.
	 */
	public static final byte PPVP_CMD_SETTINGS_ACK = (byte) 0x41;
	public static final byte PPVP_CMD_SETTINGS_ACK_FAILED = (byte) 0x40;

	/**
	 * File system codes. DIR_OPEN and FILE_OPEN carry a UTF-16LE path. DIR_GET and
	 * FS_FILE_SEND_PARTIAL are requested again and again until the printer answers with an empty
	 * payload.
	 */
	public static final byte PPVP_CMD_FS_DIR_OPEN = (byte) 0x51;
	public static final byte PPVP_CMD_FS_DIR_GET = (byte) 0x52;
	public static final byte PPVP_CMD_FS_FILE_OPEN = (byte) 0x53;
	public static final byte PPVP_CMD_FS_FILE_SEND_PARTIAL = (byte) 0x54;
	public static final byte PPVP_CMD_FS_ERROR = (byte) 0x55;

	/**
	 * GET_STATS is queued by the output thread when doGetStats is 1. Its reply payload is parsed
	 * into a PrinterStats object.
	 */
	public static final byte PPVP_CMD_GET_STATS = (byte) 0x70;
	public static final byte PPVP_CMD_GET_LOGS = (byte) 0x20;
	public static final byte PPVP_CMD_SEND_LOGS = (byte) 0x21;
	

	/**
	 * Single outgoing frame shared by every producer and the output thread. It holds at most one
	 * pending frame and is replaced only after ppvpCommandReady has been cleared.
	 */
	byte[] ppvpData;
	
	/**
	 * Target firmware versions per printer family, checked against the version reported in HELLO.
	 * Both sides become major + minor/10, or major + minor/100 when minor is above 9. For example,
	 * 8 and 4 give 8.4, and 3 and 17 give 3.17.
	 */
	public static int FIRMWARE_MINOR_VERSION_6110 = 4;
	public static int FIRMWARE_MAJOR_VERSION_6110 = 8;
	
	public static int FIRMWARE_MINOR_VERSION_ROCKCHIP = 17;
	public static int FIRMWARE_MAJOR_VERSION_ROCKCHIP = 3;
	
	public static int FIRMWARE_MINOR_VERSION_MRVL = 3;
	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	
	
	public static int FIRMWARE_MINOR_VERSION_MRVL_COMMON = 3; // PPVP PRINTERS - MARVELL ( COMMON CHECKSUM)
	public static int FIRMWARE_MAJOR_VERSION_MRVL_COMMON = 8;

	public static int FIRMWARE_MINOR_VERSION_MRVL_3_COMMON = 5; // PPVP PRINTERS - MARVELL ( COMMON CHECKSUM)
	public static int FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON = 8;
	
	public static int FIRMWARE_MINOR_VERSION_MRVL_4_COMMON = 3; // PPVP PRINTERS - MARVELL ( COMMON CHECKSUM)
	public static int FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON = 8;


	/**
	 * These have no initializer and start at 0, so the target version is 0.0. An update is then
	 * offered only if the reported version is below that.
	 */
	public static int FIRMWARE_MINOR_VERSION_MRVL_3;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_3;

	public static int FIRMWARE_MINOR_VERSION_MRVL_4;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_4;
	
	public static int FIRMWARE_MINOR_VERSION_MRVL_450;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_450;

	/**
	 * Checksums sent as the two parameter bytes of REQUEST_FIRMWARE_UPDATE.
	 * prepareUpdateFirmware(int) overwrites FIRMWARE_MRVL_CHECKSUM for all instances.
	 */
	public static int FIRMWARE_MRVL_CHECKSUM = 12231;
	public static int FIRMWARE_MRVL_CHECKSUM_COMMON = 21930;
	public static int FIRMWARE_MRVL_CHECKSUM_3_COMMON = 62730;
	public static int FIRMWARE_MRVL_CHECKSUM_4_COMMON;
	public static int FIRMWARE_MRVL_CHECKSUM_3;
	public static int FIRMWARE_MRVL_CHECKSUM_4;
	public static int FIRMWARE_MRVL_CHECKSUM_450;
	
	/**
	 * Has no initializer, so it is 0 unless assigned elsewhere.
	 */
	public static int FIRMWARE_6110_CHECKSUM_COMMON;
	public static int FIRMWARE_ROCKCHIP_CHECKSUM_COMMON = 31274;

	/**
	 * Context is used to open bundled assets and to reach BTHandler. fileData is the print
	 * payload, or the settings payload when wifiOnly is set.
	 */
	Context context;
	byte[] fileData;
	/**
	 * currentJob is the PrintJob that receives every incoming header and payload. Handler message
	 * 0 means status changed, 1 means a firmware result is ready, and 2 means older firmware was
	 * found and confirmation is awaited.
	 */
	PrintJob currentJob;
	Handler handler;
	Thread serverThread;

	/**
	 * Command byte values, sent in byte 0 of the header.
	 */
	public static final byte PPVP_CMD_HELLO = 2;
	public static final byte PPVP_CMD_REQUEST_STATUS = 3;
	public static final byte PPVP_CMD_STATUS = 4;
	public static final byte PPVP_CMD_NEW_PRINT = 5;

	public static final byte PPVP_CMD_CANCEL_PRINT= 10;
	public static final byte PPVP_CMD_RESUME_PRINT = 11;
	public final static byte PPVP_CMD_EASY_PRINT_PRESSED = 0x14;
  

	public final static byte PPVP_CMD_ACK = 0x1;
	public final static byte PPVP_CMD_READY_TO_SEND = 0x7;
	public final static byte PPVP_CMD_SEND_PARTIAL_DATA = 0x9;
	public final static byte PPVP_CMD_REQUEST_PARTIAL_DATA = 0x8;
	public final static byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = 0x13;
	public final static byte PPVP_CMD_SEND_FIRMWARE_CHUNK = 0x12;
	
	public final static byte PPVP_CMD_RESET_PRINTER = 0x30 ;
	public final static byte PPVP_CMD_CHARGING_STATUS = 0x31;
	public final static byte PPVP_CMD_PREHEATING = 0x32;
	public final static byte PPVP_CMD_CONNECT = 0x64;
	public final static byte PPVP_CMD_DISCONNECT = 0x65;
	public final static byte PPVP_CMD_TIMEOUT = 0x66;

	/**
	 * Printer states, carried in parameter 1 of a STATUS frame. run also compares
	 * PPVP_STATE_STOP_PANORAMA against the command byte. INSERT_CARTRIDGE and
	 * ERROR_UNSUPPORTED_CARTRIDGE share the value 11.
	 */
	public final static byte PPVP_STATE_WAITING_FOR_DEVICE = 0x00;
	public final static byte PPVP_STATE_WAITING_FOR_JOB = 0x01;
	public final static byte PPVP_STATE_WAITING_FOR_DATA = 0x02;
	public final static byte PPVP_STATE_PRINTING = 0x03;
	public final static byte PPVP_STATE_RECOVERABLE_ERROR = 0x04;
	public final static byte PPVP_STATE_UNRECOVERABLE_ERROR = 0x05;
	public final static byte PPVP_STATE_PRINT_SUCCESS = 0x06;
	public final static byte PPVP_STATE_UNKNOWN = 0x07;
	public final static byte PPVP_STATE_CANCELLING = 0x08;
	public final static byte PPVP_STATE_CARTRIDGE_OLD = 0x09;
	public final static byte PPVP_STATE_STOP_PANORAMA = 10;
	public final static byte PPVP_STATE_INSERT_CARTRIDGE = 11;
	public final static byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE = 11;
	public final static byte PPVP_STATE_SETTING_WIFI = 12;

	/**
	 * Streams of whichever socket this session uses. Apart from the final DISCONNECT, only the
	 * output thread writes to ostream.
	 */
	OutputStream ostream;
	InputStream istream;
	Thread outputThread;

	/**
	 * Static printer facts taken from the HELLO payload and from status frames. They are shared by
	 * all instances and outlive a session.
	 */
	public static int batteryLevel; 
	public static boolean cameraAvailable = false;
	public static int subModel = 0;
	public static String btName = null;
	
	/**
	 * The raw type from HELLO is kept in actualPrinterType. A type above 50 is remapped to
	 * (type-50)*10+2 for printerType and connectedPrinterType, so 51 becomes 12 and 53 becomes 32.
	 */
	static byte printerType = -1;
	static byte firmwareMajorVersion = 1;
	static byte firmwareMinorVersion = 0;
	public static int connectedPrinterType = 0;
	
	public static byte actualPrinterType = -1;

	/**
	 * forceFirmwareUpdate is consumed by one HELLO from a type above 50 that passes the battery
	 * check. It raises the target to the reported version plus 1.
	 */
	public static boolean forceFirmwareUpdate = false;
	public static boolean check450ModelFirmwareAlso = false;
	
	/**
	 * When set, the Bluetooth socket is kept open after a session only if the firmware is 14.3 or
	 * later.
	 */
	public static boolean minishotOldFirmwareFix = false;
	
	/**
	 * Set on write errors, timeouts, DISCONNECT and a finished firmware update. At the end of run
	 * it makes the Bluetooth socket close instead of staying open.
	 */
	boolean forceCloseBTSocket = false;
	// Set when the Bluetooth socket is kept open, so the next job sends CONNECT again
	public static boolean sendBTConnectAgain = false;

	/**
	 * Set by the first WAITING_FOR_JOB status. A PRINT_SUCCESS status is acted on only after this
	 * is set.
	 */
	private static boolean readyReceived = false;
	/**
	 * Countdown of output-thread passes, armed to 10000 after each data chunk is served and
	 * cleared by any received frame. When it reaches 1, the session is stopped and a pending
	 * firmware update is reported as failed.
	 */
	private static int receiveTimeOut = 0;
	/**
	 * Counts firmware bytes sent over Bluetooth since the last pause.
	 */
	private static int firmwareSendSleepCount = 0;
			
	/**
	 * Only stores the arguments; run opens the connection. wifiOnly is cleared here, so
	 * setWiFiOnly must be called after construction.
	 */
	public PrintController(Context context, PrintJob currentJob, Handler handler, byte[] fileData) {
		this.context = context;
		this.handler = handler;
		this.fileData = fileData;
		this.currentJob = currentJob;
		wifiOnly = false;
	}

	/**
	 * True until stopThread is set by either loop, by forceStop, or by the end of run.
	 */
	public boolean isRunning() {
		return !stopThread;
	}

	/**
	 * Besides stopping both loops, for non-Bluetooth links it closes the streams and the socket.
	 * That makes a blocked read or write throw and exit. Streams or a socket not yet opened are
	 * null, and the empty catches swallow the resulting exceptions. The Bluetooth socket is left
	 * to BTHandler.
	 */
	public void forceStop() {
		stopThread = true;
		if (currentJob.connectionType != P2PService.CONNECTION_TYPE_BT) {
			try {
				ostream.close();
			} catch (Exception e) {
				
			}
			try {
				istream.close();
			} catch (Exception e) {
				
			}
			try {
				clientSocket.close();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Makes the WAITING_FOR_JOB branch send fileData as SETTINGS_ACK instead of starting a print.
	 */
	public void setWiFiOnly() {
		wifiOnly = true;
	}

	
	/**
	 * Consumed by the output thread, which clears it and queues one RESUME_PRINT when no frame is
	 * pending.
	 */
	public boolean sendResume = false;
	
	/**
	 * Loads a bundled firmware image into firmwareData. The choice depends on
	 * P2PService.printerType and on the static actualPrinterType from the last HELLO. If nothing
	 * matches, updateFirmware keeps its old value. On IOException the trace is printed and
	 * firmwareData may stay unset.
	 */
	public void prepareUpdateFirmware(byte printerType) {
		AssetManager am = context.getAssets();
		try {
			
			if (P2PService.printerType == 0) {
				
				// The exact types 12, 24, 31 and 42 and the range above 50 are tested before the
				// 22-29, 30-39 and 40-49 ranges. Type 24 therefore gets the common image rather
				// than the 22-29 one.
				if (PrintController.actualPrinterType == 12) {
					InputStream is = am.open("6110.bin");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType > 50) {
					InputStream is = am.open("rockchip.bin");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;						
				} else if (PrintController.actualPrinterType == 24) {
					InputStream is = am.open("firmware_mrvl_common.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType == 31) {
					InputStream is = am.open("firmware_mrvl_3_common.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType == 42) {
					InputStream is = am.open("firmware_mrvl_4_common.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType >= 22 && PrintController.actualPrinterType < 30) {
					InputStream is = am.open("firmware_mrvl.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType >= 30 && PrintController.actualPrinterType < 40) {
					InputStream is = am.open("firmware_mrvl_3.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType >= 40 && PrintController.actualPrinterType < 50) {
					InputStream is = am.open("firmware_mrvl_4.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				} else if (PrintController.actualPrinterType == 21) {
					InputStream is = am.open("firmware_mrvl_450.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				}
			} else if (P2PService.printerType == 24) {
				if (PrintController.actualPrinterType == 22 || 
						PrintController.actualPrinterType == 23 || 
						PrintController.actualPrinterType == 24) {
					InputStream is = am.open("firmware_mrvl.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				}
			} else {
				// For any other nonzero app type, the image is loaded only when the reported type
				// equals it.
				if (PrintController.actualPrinterType == P2PService.printerType) {
					InputStream is = am.open("firmware_mrvl.png");
					firmwareData = new byte[is.available()];
					is.read(firmwareData);
					updateFirmware = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only replaces the static checksum and raises updateFirmware; no image is loaded. The
	 * instance field firmwareChecksum was copied at construction, so it changes only when HELLO
	 * handling copies the static value again.
	 */
	public void prepareUpdateFirmware(int checksum) {
		FIRMWARE_MRVL_CHECKSUM = checksum;
		updateFirmware = true;
	}
	
	/**
	 * Reads four bytes big-endian starting at start; 00 00 01 02 gives 258. It needs start+4 to be
	 * within the array or it throws ArrayIndexOutOfBoundsException.
	 */
	public static long toLong(byte[] data, int start) {
		long result = 0;
		for (int i=0; i<4; i++) {
			result += (data[i+start] & 0xff) << ((3-i) * 8);
		}
		return result;
	}

	/**
	 * Same big-endian read as toLong but into an int. Example: 00 00 10 00 gives 4096, and a first
	 * byte of 0x80 or more yields a negative value.
	 */
	public static int toInt(byte[] data, int start) {
		int result = 0;
		for (int i=0; i<4; i++) {
			result += (data[i+start] & 0xff) << ((3-i) * 8);
		}
		return result;
	}

	
	/**
	 * Keeps only the low byte of each parameter, so 300 becomes 44 and 256 becomes 0.
	 */
	void sendPPVPCommand(byte command, int param1, int param2, int param3, int length, byte[] data) {
		sendPPVPCommand(command, (byte) param1, (byte) param2,(byte) param3, length, data);
	}

	/**
	 * Send a command to Pickit printer. NOTE: The command is not sent
	 * immediately: It is queued and written by the output thread
	 */
	void sendPPVPCommand(byte command, byte param1, byte param2, byte param3, int length, byte[] data) {
		// Wait until the previous command is sent
		while (ppvpCommandReady && !stopThread) {
		}

		// Prepare the ppvp command
		ppvpData = new byte[8 + length];
		// Header layout: command, three parameter bytes, then the length big-endian in bytes 4-7.
		// For example, a length of 300 is written as 00 00 01 2C.
		ppvpData[0] = command;
		ppvpData[1] = param1;
		ppvpData[2] = param2;
		ppvpData[3] = param3;
		ppvpData[4] = (byte) (length >> 24);
		ppvpData[5] = (byte) (length >> 16);
		ppvpData[6] = (byte) (length >> 8);
		ppvpData[7] = (byte) length;

		// Copy data, if available
		if (data != null) {
			// Copies exactly length bytes, so data must hold at least that many or this throws.
			// With null data the payload stays zero-filled.
			for (int i = 0; i < length; i++) {
				ppvpData[i + 8] = data[i];
			}
		}

		// Raised only after the frame is complete. Because the flag is volatile, the output thread
		// sees the finished buffer.
		ppvpCommandReady = true;
	}

	/**
	 * Continues after the reader loop was paused by waitingForConfirmation. It loads the image and
	 * sets ignoreFirmware, so the next WAITING_FOR_JOB status sends REQUEST_FIRMWARE_UPDATE
	 * instead of rechecking versions. It then unpauses the reader and asks for a status to prompt
	 * that reply.
	 */
	public void resumeFirmwareUpdate() {
		Log.d("test", "resumeFirmwareUpdate");
		prepareUpdateFirmware(printerType);
		ignoreFirmware = true;
		waitingForConfirmation = false;
		sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
	}

	/**
	 * Handoff flag. Producers spin while it is true; the output thread writes ppvpData and then
	 * clears it.
	 */
	volatile boolean ppvpCommandReady = false;

	/**
	 * Shared stop signal checked by both loops. It is set by either thread, by forceStop, or by
	 * protocol events such as PRINT_SUCCESS.
	 */
	boolean stopThread = false;

	boolean isFirmware_1_0 = false;
	boolean isFirmware_1_0_finalChunk = false;

	/**
	 * While true, chunk requests are served from firmwareData instead of fileData, and timeouts
	 * are handled more leniently.
	 */
	boolean updateFirmware = false;

	/**
	 * A nonzero panoramaMode makes NEW_PRINT carry the three panorama sizes instead of the total
	 * length. idphotoMode sets parameter 3 of NEW_PRINT to 1.
	 */
	int panoramaMode = 0;
	boolean idphotoMode = false;
	
	boolean resumePrintAfterInsertCartridge = false;

	/**
	 * Counts socket read timeouts and is reset by every received frame.
	 */
	int timeoutCount = 0;

	boolean wifiOnly = false;

	/**
	 * While set, the reader loop sleeps 500 ms per pass and reads nothing until
	 * resumeFirmwareUpdate clears it.
	 */
	boolean waitingForConfirmation = false;
	boolean ignoreFirmware = false;
	
	int panoramaSize1;
	int panoramaSize2;
	int panoramaSize3;
	
	/**
	 * When true, a WAITING_FOR_JOB status does not start a print, so the session serves only file
	 * system requests.
	 */
	public boolean fileSystemMode = false;
	/**
	 * The pending file request: a null file means list dir. currentFilePtr is the write position
	 * in usbFileData, and files collects the filtered directory entries.
	 */
	CalravioFile file = null;
	String dir = "0:";
	int currentFilePtr = 0;
	public byte[] usbFileData;
	public List<CalravioFile> files = new ArrayList<CalravioFile>();
	/**
	 * Start time of the last file transfer, used only for the timing log.
	 */
	long startTime = System.currentTimeMillis();
	boolean doGetFileSystem = false;

	
	/**
	 * Records a request; the output thread sends it once readyforFileGet is set. If a print is in
	 * progress, message 6 is sent and nothing is recorded. Earlier results are cleared before the
	 * new request is marked.
	 */
	public void fileSystemGet(String dir, CalravioFile file, boolean getThumb) throws Exception {
		
		if (PrintService.printInProgress()) {
			if (fileSystemHandler != null) {
				fileSystemHandler.sendEmptyMessage(6);
			}
			return;
		}
		
		if (stopThread) {
			throw new Exception("PrintController already stopped...");
		}
		
		this.dir  = dir;
		this.file = file;
		usbFileData = null;
		currentFilePtr = 0;
		files.clear();
		doGetFileSystem = true;
		fileSystemGetThumbnail = getThumb;
	}
	/**
	 * Sends FILE_OPEN with parameter 1 and completes with message 5 instead of 1.
	 */
	boolean fileSystemGetThumbnail = false;

	/**
	 * fileSystemHandler messages: 1 means done, 2 means failure or timeout, 3 means the session
	 * ended with a request open, 5 means thumbnail done, and 6 means busy.
	 */
	public Handler fileSystemHandler = null;
	/**
	 * Countdowns in output-thread passes, where -1 means idle. On reaching 0 they send failure
	 * message 2 and then drop to -1.
	 */
	int timedGetDir = -1;
	int timedGetFile = -1;
	/**
	 * Set by a WAITING_FOR_JOB status and cleared at start and end of run. It gates when file
	 * system requests may go out.
	 */
	boolean readyforFileGet = false;
	/**
	 * When true, socket read timeouts are not counted at all.
	 */
	public boolean ignoreTimeout = false;	
	/**
	 * Borrowed from BTHandler. It is closed at the end of run only when the keep-open condition
	 * fails.
	 */
	private BluetoothSocket btSocket = null;
	

	
	/**
	 * Opens the link, starts the output thread, waits 1 s, then loops reading frames until
	 * stopThread is set. Afterwards it reports open file requests or a failed update, joins the
	 * writer and releases the link. Handler message 0 is always sent last, except when the job is
	 * null.
	 */
	public void run() {
		try {
			
			// Returns before any link is opened, skipping all cleanup and the final handler
			// message.
			if (currentJob == null) {
				return;
			}
			
			readyforFileGet = false;
				
			if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT){
				
				// Bluetooth mode
				
				// Get the existing bluetooth socket...
				Log.d("test", "Getting BT Socket...");
				
				// Polls every 100 ms until BTHandler is free, then reuses its existing socket
				// instead of opening one.
				while (BTHandler.isBusy()) {
					Thread.sleep(100);
				}

				btSocket = BTHandler.btHandler.getBluetoothSocket();
				
			} else if (currentJob.connectionType == P2PService.CONNECTION_TYPE_USB){
				// USB path: listens on a fixed local port with a 5 s accept timeout. The 100 ms
				// sleep gives the server thread time to reach accept before the accessory is told
				// to connect, and join waits until a client is accepted or all tries fail. If none
				// connects, clientSocket stays null and the getInputStream call below throws,
				// ending run.
				server = new ServerSocket(56065);
				server.setSoTimeout(5000);
				startServerThread();
				Thread.sleep(100);
				AccessoryHandler.connectToServer();
				serverThread.join();
			} else {
				
				// Only the Wi-Fi type calls checkWiFiOverData and pauses 250 ms; other
				// non-Bluetooth, non-USB types connect directly.
				if (currentJob.connectionType == P2PService.CONNECTION_TYPE_WIFI) {
					P2PService.checkWiFiOverData();
					Thread.sleep(250);
				}
	
				// Wifi mode
				clientSocket = new Socket();
				InetSocketAddress address = new InetSocketAddress(currentJob.address, 56067);
				// Connect waits up to 5 s. A linger of 0 makes close reset the connection, and the
				// 5 s read timeout turns a stalled read into the SocketTimeoutException counted by
				// the reader loop.
				clientSocket.connect(address, 5000);
				clientSocket.setSoLinger(true, 0);
				clientSocket.setKeepAlive(true);
				clientSocket.setTcpNoDelay(true);
				clientSocket.setSoTimeout(5000);
			}
			
			if (currentJob.connectionType != P2PService.CONNECTION_TYPE_BT) {
				istream = clientSocket.getInputStream();
				ostream = clientSocket.getOutputStream();					
			} else {
				istream = btSocket.getInputStream();
				ostream = btSocket.getOutputStream();										
			}

			// Reused for every incoming header.
			byte[] headerBuffer = new byte[8];

			// Until HELLO arrives, any frame other than HELLO or CONNECT is dropped.
			readyReceived = false;
			waitingForHello = true;

			// Each pass may queue stats or resume, then either writes the pending frame or issues
			// a pending file system request. It then ticks the countdowns and sleeps 1 ms, so each
			// tick is at least 1 ms. The queued commands are sent only when no frame is pending,
			// so this thread never spins waiting on itself.
			outputThread = new Thread() {
				public void run() {
					
					while (!stopThread) {

						try {
							// doGetStats is reset before queuing, so one request from a caller
							// produces one GET_STATS.
							if (doGetStats == 1 && !ppvpCommandReady) {

								doGetStats = 0;
								sendPPVPCommand(PPVP_CMD_GET_STATS, 0, 0,0,
										0, null);
								
							}
							else if (sendResume
									&& !ppvpCommandReady) 
							{
								sendResume = false;

								sendPPVPCommand(PPVP_CMD_RESUME_PRINT, 0,0,0,
										0, null);
								
							} 
						

							// TCP gets the whole frame in one write. Bluetooth gets 2048-byte
							// pieces with a 1 ms pause between them; for example, a 5000-byte
							// frame goes out as 2048, 2048 and 904.
							if (ppvpCommandReady) {
										
								if (currentJob.connectionType != P2PService.CONNECTION_TYPE_BT) {
									ostream.write(ppvpData);
									ostream.flush();										
								} else {
									try {
										int bytesToWrite = 0;												
										for (int offset = 0; offset < ppvpData.length; offset += bytesToWrite) {
											
											int size = 2048;											    								
											
											if (offset + size >= ppvpData.length) {
												bytesToWrite = ppvpData.length - offset;
											} else {
												bytesToWrite = size;
											}
											
											try {
												ostream.write(ppvpData, offset, bytesToWrite);
												ostream.flush();	
											} catch (Exception e) {
												currentJob.currentStatus = PPVP_CMD_TIMEOUT;
												forceCloseBTSocket = true;
												stopThread = true;
												e.printStackTrace();
											}

											Thread.sleep(1);
										}
										ostream.flush();
									} catch (IOException e) {
										e.printStackTrace();
										currentJob.currentStatus = PPVP_CMD_TIMEOUT;
										handler.sendEmptyMessage(0);
										stopThread = true;
										forceCloseBTSocket = true;
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								// Cleared after writing, whether the write succeeded or failed, so
								// the next producer can fill ppvpData.
								ppvpCommandReady = false;

							} else if (doGetFileSystem && readyforFileGet){
								
								try {
									if (file == null) {
										// Directory path as UTF-16LE, so "0:" is 4 bytes. The
										// reply must arrive within 4000 passes.
										byte[] bytes = dir.getBytes("UTF-16LE");
										Log.d("test", "Getting dir: " + bytes.length);
										sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN, 0, 0, 0, bytes.length, bytes);
										timedGetDir = 4000;
									} else {
										// File path is dir + "/" + name. The receive buffer is
										// three times the listed size and is trimmed when the
										// transfer ends.
										String dirFile = dir + "/" + file.filename;
										
										byte[] bytes = dirFile.getBytes("UTF-16LE");
																					
										usbFileData = new byte[file.size * 3];
										Log.d("test", "Opening file (print controller) " + dirFile + " (" + file.size + " bytes)");
										startTime = System.currentTimeMillis();
										if (!fileSystemGetThumbnail) {
											sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0, 0, 0, bytes.length, bytes);
										} else {												
											sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 1, 0, 0, bytes.length, bytes);
										}
										timedGetFile = 10000;
									}
									// The request is consumed only if queuing did not throw;
									// otherwise it is retried on a later pass.
									doGetFileSystem = false;
								} catch (Exception e){
									e.printStackTrace();
								}									
								
							}
						} catch (Exception e) {
							// Any exception here ends the output thread at once, skipping the
							// DISCONNECT step below.
							return;
						}
							
						try {
							// When the file countdown hits 0, failure message 2 is sent. On
							// Bluetooth, forceStop only sets stopThread.
							if (timedGetFile >= 0) {
								if (timedGetFile == 0) {
									if (fileSystemHandler != null) {
										fileSystemHandler.sendEmptyMessage(2);
									}
									if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT) {
										forceStop();
									}
								}
								
								timedGetFile--;
							}
							if (timedGetDir >= 0) {
								if (timedGetDir == 0) {
									if (fileSystemHandler != null) {
										fileSystemHandler.sendEmptyMessage(2);
									}
								}
								timedGetDir--;
							}
							// Decremented before the test, so an armed value of 10000 fires after
							// 9999 passes without any received frame. A pending firmware update is
							// then reported as FIRMWARE_UPDATE_STATUS with parameter 1 set to 2
							// through message 1.
							if (receiveTimeOut > 0) {
								receiveTimeOut--;
								if (receiveTimeOut == 1) {
									Log.d("test", "RECEIVE TIMEOUT");
									
									if (updateFirmware) {
										Log.d("test", "Firmware update failed");
										currentJob.currentStatus = PPVP_CMD_FIRMWARE_UPDATE_STATUS;
										currentJob.statusParam1 = 2;
										// Firmware update failed!
										updateFirmware = false;
										handler.sendEmptyMessage(1);
										Thread.sleep(100);
										firmwareData = null;
										System.gc();
									}
									forceCloseBTSocket = true;
									forceStop();											
								}
							} 
																		
							Thread.sleep(1);	
						} catch (Exception e){
							return;
						}
						
					}

					// On Bluetooth, a DISCONNECT is built after the loop has ended and written
					// directly. The spin in sendPPVPCommand exits because stopThread is set, and
					// no other writer remains.
					try {
						if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT) {
							ostream.flush();
							
							Log.d("test", "Sending disconnect");
							sendPPVPCommand(PPVP_CMD_DISCONNECT, 1, 0, 0, 0, null);
							ostream.write(ppvpData);
							
						}
					} catch (Exception e) {
					}
					
					try {
						ostream.flush();
					} catch (Exception e) {
						
					}

				}
			};

			outputThread.start();

			// Give the Pickit printer some time to initialize.
			Thread.sleep(1000);
			
			// If the previous session kept the Bluetooth socket open, CONNECT is sent and the loop
			// waits for a fresh HELLO.
			if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT) {
				forceCloseBTSocket = false;				
				if (sendBTConnectAgain) {
					waitingForHello = true;
					sendPPVPCommand(PPVP_CMD_CONNECT, 1, 0, 0, 0, null);
				}
			} 

			int headerCount = 0;
			int available = 0;
			
			while (!stopThread) {
			
				// Paused while firmware confirmation is pending; nothing is read in the meantime.
				if (waitingForConfirmation) {
					Thread.sleep(500);
					continue;
				}
				
				// Read the header first: 8 bytes
				try {						
					// Reads only when bytes are waiting, so idle passes fall through to the
					// statusTimeout branch. The header is then read until all 8 bytes have
					// arrived.
					if ((available = istream.available()) > 0) {
						headerCount = 0;
						while (headerCount < 8) {
							headerCount += istream.read(headerBuffer,headerCount, 8 - headerCount);
						}

						// Read the length
						int dataLength = toUnsigned(headerBuffer[4]) << 24 | 
										 toUnsigned(headerBuffer[5]) << 16
										| toUnsigned(headerBuffer[6]) << 8 | 
										  toUnsigned(headerBuffer[7]);

						if (dataLength < 0) {
							dataLength = 0;
						}

						// Based on the data length, read the data (if
						// available)
						byte[] dataBuffer = new byte[dataLength];

						if (dataLength > 0) {
							int byteRead = 0;
							while (byteRead < dataLength) {
								byteRead += istream.read(dataBuffer,
										byteRead, dataLength - byteRead);
							}
						}
						// Any received frame proves the link is alive, so all three timeout
						// counters restart.
						statusTimeout = 0;
						timeoutCount = 0;
						receiveTimeOut = 0;
						
						Log.d("test", "Recv: " + headerBuffer[0] + ", " + headerBuffer[1] + ", " + headerBuffer[2] + ", " + headerBuffer[3]);
						// Update the current job
						currentJob.currentStatus = headerBuffer[0];
						currentJob.statusParam1 = headerBuffer[1];
						currentJob.statusParam2 = headerBuffer[2];
						currentJob.statusParam3 = headerBuffer[3];
						currentJob.currentData = dataBuffer;
						
						// Before HELLO, a CONNECT frame is handled by echoing CONNECT back; other
						// frames are logged and dropped.
						if (!waitingForHello || headerBuffer[0] == PPVP_CMD_HELLO || headerBuffer[0] == PPVP_CMD_CONNECT) {			
							
							// HELLO carries major version, minor version and type in parameters
							// 1-3. Its payload holds a camera flag, two battery bytes, a submodel
							// byte and a zero-terminated name.
							if (headerBuffer[0] == PPVP_CMD_HELLO) {
								
								
								waitingForHello = false;
								
								Log.d("test", "Firmware type and version: " + headerBuffer[3] + ", " + headerBuffer[1] + ", " + headerBuffer[2]  + "(" + FIRMWARE_MINOR_VERSION_MRVL + "," + FIRMWARE_MINOR_VERSION_MRVL + ")");
								
								// Get actual printer type 
								printerType = headerBuffer[3];
								actualPrinterType = headerBuffer[3];
								
								firmwareMajorVersion = headerBuffer[1];
								firmwareMinorVersion = headerBuffer[2];
								
								connectedPrinterType = headerBuffer[3];
								
								// Raw types above 50 are remapped, so 53 becomes (53-50)*10+2 =
								// 32.
								if (headerBuffer[3] > 50){
									actualPrinterType = headerBuffer[3];
									printerType = (byte) ((headerBuffer[3] - 50) * 10 + 2);
									connectedPrinterType = (headerBuffer[3] - 50) * 10 + 2;
								}
								
								// Notify other modules
								Constants.setPrinterType(connectedPrinterType);
									
								// The reported version is scaled like the targets, so 1 and 3 give
								// 1.3 and 3 and 17 give 3.17.
								float version = firmwareMajorVersion + firmwareMinorVersion / 10.f;
								
								if (firmwareMinorVersion > 9) {
									version = firmwareMajorVersion + firmwareMinorVersion / 100.f;
								}
								

								// Runs only when the app's printer type is 0 and the check is not
								// suppressed, and it branches on the raw type. For older firmware
								// it fills extraInfo as "(current -> target)", picks the checksum,
								// sends message 2 and pauses the reader.
								if (P2PService.printerType == 0 && !ignoreFirmware) {
	
									if (headerBuffer[3] == 12) {
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_6110 + FIRMWARE_MINOR_VERSION_6110 / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_6110 > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_6110 + FIRMWARE_MINOR_VERSION_6110 / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_6110 + "." + FIRMWARE_MINOR_VERSION_6110+ ")";
											firmwareChecksum = FIRMWARE_6110_CHECKSUM_COMMON;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}										
									} else if (headerBuffer[3] > 50){
										// Rockchip
										
										if (batteryLevel >= 703) {
	
											float firmwareVersion = FIRMWARE_MAJOR_VERSION_ROCKCHIP + FIRMWARE_MINOR_VERSION_ROCKCHIP / 10.f;
											
											if (FIRMWARE_MINOR_VERSION_ROCKCHIP > 9) {
												firmwareVersion = FIRMWARE_MAJOR_VERSION_ROCKCHIP + FIRMWARE_MINOR_VERSION_ROCKCHIP / 100.f;
											}
											Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
											// Consumed once, making any reported version look
											// older than the target.
											if (forceFirmwareUpdate) {
												firmwareVersion = version + 1;
												forceFirmwareUpdate = false;
											}
											
											if (firmwareVersion > version) {
												Log.d("test", "Old firmware found!");
												currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_ROCKCHIP + "." + FIRMWARE_MINOR_VERSION_ROCKCHIP+ ")";
												firmwareChecksum = FIRMWARE_ROCKCHIP_CHECKSUM_COMMON;
												handler.sendEmptyMessage(2);
												waitingForConfirmation = true;
											}										
										} else {
											// Battery too low for a firmware update
											currentJob.currentStatus = PPVP_CMD_STATUS;
											currentJob.statusParam1 = PPVP_STATE_RECOVERABLE_ERROR;
											currentJob.statusParam2 = 41;
										}
									} else if (headerBuffer[3] == 24) {
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_COMMON + FIRMWARE_MINOR_VERSION_MRVL_COMMON / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_COMMON > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_COMMON + FIRMWARE_MINOR_VERSION_MRVL_COMMON / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_COMMON + "." + FIRMWARE_MINOR_VERSION_MRVL_COMMON+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_COMMON;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}		
									} else if (headerBuffer[3] == 31) {
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON + FIRMWARE_MINOR_VERSION_MRVL_3_COMMON / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_COMMON > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON + FIRMWARE_MINOR_VERSION_MRVL_3_COMMON / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON + "." + FIRMWARE_MINOR_VERSION_MRVL_3_COMMON+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_3_COMMON;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}		
									} else if (headerBuffer[3] == 42) {
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON + FIRMWARE_MINOR_VERSION_MRVL_4_COMMON / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_COMMON > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON + FIRMWARE_MINOR_VERSION_MRVL_4_COMMON / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON + "." + FIRMWARE_MINOR_VERSION_MRVL_4_COMMON+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_4_COMMON;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}		
									} else if (headerBuffer[3] >= 22 && headerBuffer[3] < 30 ){

										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL + FIRMWARE_MINOR_VERSION_MRVL / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL + FIRMWARE_MINOR_VERSION_MRVL / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									} else if (headerBuffer[3] >= 30 && headerBuffer[3] < 40) {
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_3 + FIRMWARE_MINOR_VERSION_MRVL_3 / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_3 > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_3 + FIRMWARE_MINOR_VERSION_MRVL_3 / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_3 + "." + FIRMWARE_MINOR_VERSION_MRVL_3+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_3;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									} else if (headerBuffer[3] >= 40 && headerBuffer[3] < 50) { 
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_4 + FIRMWARE_MINOR_VERSION_MRVL_4 / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_4 > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_4 + FIRMWARE_MINOR_VERSION_MRVL_4 / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_4 + "." + FIRMWARE_MINOR_VERSION_MRVL_4+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_4;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									} else if (headerBuffer[3] == 21) {
										
										float firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_450 + FIRMWARE_MINOR_VERSION_MRVL_450 / 10.f;
										
										if (FIRMWARE_MINOR_VERSION_MRVL_450 > 9) {
											firmwareVersion = FIRMWARE_MAJOR_VERSION_MRVL_450 + FIRMWARE_MINOR_VERSION_MRVL_450 / 100.f;
										}
										Log.d("test", "Firmware comparison: " + firmwareVersion + ", " + version);
										if (firmwareVersion > version) {
											Log.d("test", "Old firmware found!");
											currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL_450 + "." + FIRMWARE_MINOR_VERSION_MRVL_450+ ")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_450;
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
								} 
	
								else if (headerBuffer[3] == P2PService.printerType && !ignoreFirmware) {
									
									if (headerBuffer[1] < FIRMWARE_MAJOR_VERSION_MRVL || 
										(headerBuffer[1] <= FIRMWARE_MAJOR_VERSION_MRVL && headerBuffer[2] < FIRMWARE_MINOR_VERSION_MRVL)) {
										Log.d("test", "Old firmware found!");
										firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;
										currentJob.extraInfo = "(" + headerBuffer[1] + "." + headerBuffer[2] + " -> " + FIRMWARE_MAJOR_VERSION_MRVL + "." + FIRMWARE_MINOR_VERSION_MRVL+ ")";
										handler.sendEmptyMessage(2);
										waitingForConfirmation = true;
									}
								}
								
								// Each payload field has its own try, so a short payload keeps the
								// earlier camera and battery values. It resets subModel to 0 and
								// leaves btName empty or partial.
								try {
									Log.d("test", ":: " + dataBuffer[0] + ":" + dataBuffer[1] + ":" + dataBuffer[2]);
									if (dataBuffer[0] == 1) {
										cameraAvailable = true;
									} else {
										cameraAvailable = false;
									}
								} catch (Exception e) {
									
								}
								
								try {
									// High byte signed and shifted by 8, plus the unsigned low
									// byte; 01 2C gives 300.
									batteryLevel = (dataBuffer[1] << 8) + (dataBuffer[2] & 0xff);
									Log.d("test", "Battery level: " + batteryLevel);
								} catch (Exception e) {
									
								}
								
								
								try {
									subModel = (dataBuffer[3] & 0xf);
									Log.d("test", "Submodel: " + subModel);
								} catch (Exception e) {
									subModel = 0;
								}
								
								try {
									btName = "";
									// Each byte from index 4 becomes one char, stopping at the
									// first zero or at the payload end.
									for (int i=4; i<dataLength; i++) {
										if (dataBuffer[i] != 0) {
											btName += (char) dataBuffer[i];
										} else {
											break;
										}
									}									
									Log.d("test", "BT Name: " + btName);
								} catch (Exception e) {
									
								}
								
								// Answers HELLO and then tells the handler the session is ready.
								// This is queued even when the reader has just paused for
								// confirmation.
								sendPPVPCommand(PPVP_CMD_HELLO, 1, 37, 0, 0, null);
								
								// Pickit printer is ready to receive commands
								handler.sendEmptyMessage(0);
								
							} else if (headerBuffer[0] == PPVP_CMD_ACK) {
	
								// Parameter 1 names the command being acknowledged. A NEW_PRINT
								// ack is answered with READY_TO_SEND, echoing parameter 3; it also
								// falls through to the final else below, so the handler receives
								// message 0 twice.
								if (headerBuffer[1] == PPVP_CMD_NEW_PRINT) {
									sendPPVPCommand(PPVP_CMD_READY_TO_SEND, headerBuffer[3], 0, 0, 0, null);
									
									// New print job is acknowledged
									handler.sendEmptyMessage(0);
								} 
								
								// An ACK for DIR_OPEN is always treated as a failure, because
								// listings arrive only as DIR_GET frames.
								if (headerBuffer[1] == PPVP_CMD_FS_DIR_OPEN) {								
								
									Log.d("test", "Failed to open dir: " + headerBuffer[2]);
									
									timedGetDir = -1;
									
									if (fileSystemHandler != null) {
										fileSystemHandler.sendEmptyMessage(2);
									}
									
								} else if (headerBuffer[1] == PPVP_CMD_FS_FILE_OPEN) {								
									
									// A zero result in parameter 2 starts the pull loop of
									// FS_FILE_SEND_PARTIAL requests; any other value fails the
									// request.
									if (headerBuffer[2] == 0) {
										sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);										
									} else {
										Log.d("test", "Failed to open file: " + headerBuffer[2]);
										
										timedGetFile = -1;
										
										if (fileSystemHandler != null) {
											fileSystemHandler.sendEmptyMessage(2);
										}
									}
									
								} else {
	
									// Command given by Pickit printer is acknowledged
									handler.sendEmptyMessage(0);
								}
	
							} else if (headerBuffer[0] == PPVP_CMD_FIRMWARE_UPDATE_STATUS) {
								// Parameter 1 of 0 marks the start of the update. A value of 1
								// ends it, and an end less than 5 s after the start counts as
								// failure with parameter 1 set to 2. If no start was seen, the
								// start time is 0 and the end counts as success. Either way the
								// image is released, the result is published, and the session
								// stops with a forced Bluetooth close.
								if (headerBuffer[1] == 0) {
									firmwareUpdateStartTime = System.currentTimeMillis();
								} else if (headerBuffer[1] == 1) {
									if (System.currentTimeMillis() - firmwareUpdateStartTime < 5000) {
										Log.d("test", "Firmware update failed");
										currentJob.statusParam1 = headerBuffer[1] = 2;
										Thread.sleep(100);
										// Firmware update failed!
									} else {
										updateFirmware = false;
									}
									
									handler.sendEmptyMessage(1);	
									
									firmwareData = null;
									System.gc();
									PickitApplication.showUpgradeSuccess = !updateFirmware;
									
									AccessoryHandler.close();
									stopThread = true;
									forceCloseBTSocket = true;
								} else {									
									handler.sendEmptyMessage(0);									
								}
							} else if (headerBuffer[0] == PPVP_CMD_SETTINGS_ACK || headerBuffer[0] == PPVP_CMD_SETTINGS_ACK_FAILED) {

								handler.sendEmptyMessage(0);
								
								stopThread = true;

							} else if (headerBuffer[0] == PPVP_STATE_STOP_PANORAMA) {
								handler.sendEmptyMessage(0);
							} else if (headerBuffer[0] == PPVP_CMD_REQUEST_PARTIAL_DATA
									|| headerBuffer[0] == PPVP_CMD_GET_FIRMWARE_CHUNK) {
								
								try {
									int currentOffset = toInt(dataBuffer, 0);
	
									int size = toInt(dataBuffer, 4);
									
									byte[] partialData = new byte[size];
									
									byte[] finalData = fileData;
									if (updateFirmware) {
										finalData = firmwareData;
									}
									
									for (int i = 0; i < partialData.length; i++) {
										partialData[i] = finalData[currentOffset + i];
									}
	
									if (updateFirmware) {
										
										// Pauses the reader for 500 ms once more than 102400 bytes
										// have been sent. With 4096-byte chunks, the 26th chunk
										// reaches 106496 and triggers the pause.
										if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT) {
											firmwareSendSleepCount += partialData.length;
											
											if (firmwareSendSleepCount > 100 * 1024) {
												Log.d("test", "Firmware sent " + firmwareSendSleepCount + "bytes");
												try {
													Thread.sleep(500);
												} catch (Exception e) {
													
												}
												firmwareSendSleepCount = 0;
											}
										}										
										
										
										sendPPVPCommand(PPVP_CMD_SEND_FIRMWARE_CHUNK, headerBuffer[1], headerBuffer[2], 0, partialData.length, partialData);
										
									} else {
										sendPPVPCommand(PPVP_CMD_SEND_PARTIAL_DATA, headerBuffer[1], headerBuffer[2], 0, partialData.length, partialData);
									}
	
									// Print job is still being received by
									// Pickit printer
									currentJob.dataTransferred = currentOffset + partialData.length;									
									handler.sendEmptyMessage(0);
									
									// Arms the output-thread countdown; the next request must
									// arrive before it runs out.
									receiveTimeOut = 10000;
									
								} catch (Exception e) {
									
								}
	
							} else if (headerBuffer[0] == PPVP_CMD_STATUS) {
	
								// The printer is idle and ready. It may also carry battery bytes
								// in parameters 2 and 3.
								if (headerBuffer[1] == PPVP_STATE_WAITING_FOR_JOB) {
	
									// Pickit printer is ready to receive the print job
									// data.
									
									readyReceived = true;
									readyforFileGet = true;
									
									if (headerBuffer[2] != 0) {
										
										try {
											batteryLevel = (headerBuffer[2] << 8) + (headerBuffer[3] & 0xff);
											Log.d("test", "Battery level: " + batteryLevel);
										} catch (Exception e) {
											
										}
										
									}
	
									// Verify the firmware version for Marvell printers
									if (fileData != null && !fileSystemMode) {
										// A USB link to the app's own printer type gets a second
										// integer version check here.
										if (currentJob.connectionType == P2PService.CONNECTION_TYPE_USB
												&& printerType == P2PService.printerType && !ignoreFirmware && !updateFirmware) {
	
											// Check if previous firmware is old!
											Log.d("test", "Checking firmware, " + PrintController.firmwareMajorVersion + "." + PrintController.firmwareMinorVersion + " with " + FIRMWARE_MAJOR_VERSION_MRVL+ "." + FIRMWARE_MINOR_VERSION_MRVL);
											if (firmwareMajorVersion < FIRMWARE_MAJOR_VERSION_MRVL
													|| (firmwareMajorVersion <= FIRMWARE_MAJOR_VERSION_MRVL && firmwareMinorVersion < FIRMWARE_MINOR_VERSION_MRVL)) {
												Log.d("test", "Old firmware found!");
												currentJob.extraInfo = "(" + PrintController.firmwareMajorVersion + "." + PrintController.firmwareMinorVersion + " -> " + FIRMWARE_MAJOR_VERSION_MRVL+ "." + FIRMWARE_MINOR_VERSION_MRVL+ ")";
	
												handler.sendEmptyMessage(2);
												waitingForConfirmation = true;
	
											}	
																				
										}
	
										// The first 4 bytes hold the total length big-endian, for
										// example 300 as 00 00 01 2C. The other 8 bytes stay zero
										// unless panorama sizes replace the whole block.
										if (!waitingForConfirmation) {																				
											
											byte[] finalData = fileData;
											if (updateFirmware) {
												finalData = firmwareData;
											}
	
											currentJob.dataTotalSize = finalData.length;
																				
											byte[] data = new byte[12];
											data[0] = (byte) (finalData.length >> 24);
											data[1] = (byte) (finalData.length >> 16);
											data[2] = (byte) (finalData.length >> 8);
											data[3] = (byte) finalData.length;										
											
											// Pickit printer is ready to accept data. Send the print job data length, mode and number of copies to print.
											if (!updateFirmware) {
							
												if (wifiOnly) {
													
													Log.d("test", fileData.length + "......" + fileData[0] + ", " + fileData[1] + "," + fileData[2]);
													sendPPVPCommand(PPVP_CMD_SETTINGS_ACK, 0, 0, 0, fileData.length, fileData);
												} else {
													
													if (panoramaMode != 0) {
														data = new byte[12];
														data[0] = (byte) (panoramaSize1 >> 24);
														data[1] = (byte) (panoramaSize1 >> 16);
														data[2] = (byte) (panoramaSize1 >> 8);
														data[3] = (byte) panoramaSize1;
													
														data[4] = (byte) (panoramaSize2 >> 24);
														data[5] = (byte) (panoramaSize2 >> 16);
														data[6] = (byte) (panoramaSize2 >> 8);
														data[7] = (byte) panoramaSize2;
													
														data[8] = (byte) (panoramaSize3 >> 24);
														data[9] = (byte) (panoramaSize3 >> 16);
														data[10] = (byte) (panoramaSize3 >> 8);
														data[11] = (byte) panoramaSize3;
														currentJob.specialMode = panoramaMode;
													}
													
													if (idphotoMode) {
														// NEW_PRINT parameters are copies, special mode and
														// the ID-photo flag, followed by the 12-byte size
														// block.
														sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies, currentJob.specialMode, 1, data.length, data);
													} else {
														sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies, currentJob.specialMode, 0, data.length, data);
													}												
												}
											} else if (ignoreFirmware) {
												Log.d("test", "Requesting firmware update:" + ignoreFirmware + " " + waitingForConfirmation + " " + updateFirmware);
												ignoreFirmware = false;
												sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE,firmwareChecksum >> 8, firmwareChecksum,0, 4, data);
											}												
	
										}
	
									}
								} else if (headerBuffer[1] == PPVP_STATE_PRINTING) {
	
									// Expects a payload of at least 6 bytes: a big-endian int at
									// 0, counts at 4 and 5, and an optional cartridge byte at 6.
									if (dataLength > 0) {
										currentJob.numCopiesPrinted = headerBuffer[2];
										currentJob.paperCountCounted = dataBuffer[5];
										currentJob.paperCountCalculated = dataBuffer[4];
										currentJob.paperValue = toInt(dataBuffer,0);
										
										try {
											currentJob.cartridgeType = dataBuffer[6];
										} catch (Exception e) {
											
										}
									}
									
								} else if (headerBuffer[1] == PPVP_STATE_PRINT_SUCCESS) {
	
									// Acknowledged and the session stops after 1 s. This happens
									// only once WAITING_FOR_JOB has been seen in this session.
									if (readyReceived) {
										sendPPVPCommand(PPVP_CMD_ACK, 0, 0, 0, 0,null);
	
										// Print job is complete
										Thread.sleep(1000);
										Log.d("test", "PPVP_STATE_PRINT_SUCCESS received!");
										
										stopThread = true;
									}
								}
								
								// The handler gets message 0 after every STATUS frame, whatever
								// its state.
								handler.sendEmptyMessage(0);
	
							} else if (headerBuffer[0] == PPVP_CMD_GET_STATS) {
								// stats is published before it is filled. Its layout is the first
								// byte followed by 13 big-endian four-byte fields at offsets 1
								// through 49, and a short payload leaves later fields unset.
								stats = new PrinterStats();
								try {
									stats.OOBE = dataBuffer[0];
									stats.manufactureDate = toLong(dataBuffer,1);
									stats.serialNumber = toLong(dataBuffer,5);
									stats.pagesPrinted = toLong(dataBuffer,9);
									stats.pagesRemaining = toLong(dataBuffer,13);
									stats.batteryChargeCount = toLong(dataBuffer,17);
									stats.batteryChargedToFullCount = toLong(dataBuffer,21);
									stats.hardwareErrorOutOfRibbonCount = toLong(dataBuffer,25);									
									stats.hardwareErrorPickupCount = toLong(dataBuffer,29);
									stats.hardwareErrorJamCount = toLong(dataBuffer,33);
									stats.hardwareErrorBatteryCount = toLong(dataBuffer,37);
									stats.hardwareErrorPaperTrayNotClearCount = toLong(dataBuffer,41);
									stats.hardwareErrorPaperSensorUnexpectedCount = toLong(dataBuffer,45);									
									stats.dataErrorCount = toLong(dataBuffer,49);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (headerBuffer[0] == PPVP_CMD_PREHEATING) {
								// The handler is told only while parameter 1 exceeds parameter 2.
								if (headerBuffer[1] > headerBuffer[2]) {
									handler.sendEmptyMessage(0);
								}
							} else if (headerBuffer[0] == PPVP_CMD_EASY_PRINT_PRESSED) {
								// Printer requests new print!
	
								Log.d("test", "Easy print button presss event!");
								 
								DeviceButtonListener.notifyEasyButtonPressed();
								
							} else if (headerBuffer[0] == PPVP_CMD_DISCONNECT) {
								Log.d("test", "Disconnect received");
								
								// Blocks the reader for 5 s, then stops with a forced Bluetooth
								// close.
								Thread.sleep(5000);
								
								stopThread = true;
								forceCloseBTSocket = true;						
								
							} else if (headerBuffer[0] == PPVP_CMD_CONNECT) {
								sendPPVPCommand(PPVP_CMD_CONNECT, 1, 0, 0, 0, null);
								
							} else if (headerBuffer[0] == PPVP_CMD_FS_DIR_GET) {
								
								// Each entry is a 2-byte name length in bytes, the UTF-16LE name,
								// a 4-byte size, 2-byte date, 2-byte time and a 1-byte attribute.
								// A 10-byte name "A.JPG" therefore takes 21 bytes.
								int offset = 0;
								
								while (offset < dataLength) {
									
									CalravioFile f = new CalravioFile();
									
									int fileNameLength = toUnsigned(dataBuffer[offset]) << 8 | toUnsigned(dataBuffer[offset+1]);
									offset += 2;
									
									String fileName = "< file>";
									
									try {
										// If decoding fails, the placeholder name is kept and
										// parsing continues.
										fileName = new String(dataBuffer, offset, fileNameLength, "UTF-16LE");
									} catch (Exception e) {
										Log.d("test", "Unable to get file name: " + offset + ", " + fileNameLength + ", " + dataBuffer[0] + ", " + dataBuffer[1]);
										e.printStackTrace();
									}
									
									offset += fileNameLength;
									f.filename = fileName;
									f.size = (toUnsigned(dataBuffer[offset]) << 24) | 
											 (toUnsigned(dataBuffer[offset+1]) << 16) |
											 (toUnsigned(dataBuffer[offset+2]) << 8) |
											 (toUnsigned(dataBuffer[offset+3]));
									offset += 4;
									f.date = (toUnsigned(dataBuffer[offset]) << 8) | toUnsigned(dataBuffer[offset+1]);
									offset += 2;
									f.time = (toUnsigned(dataBuffer[offset]) << 8) | toUnsigned(dataBuffer[offset+1]);
									offset += 2;
									f.attributes = dataBuffer[offset];
									offset += 1;
									
									// Skip entries with attribute bits 0x02, 0x04 or 0x08;
									// keep directories (0x10) and JPEG files
									if ((f.attributes & 0x2) != 0x2 && 
										(f.attributes & 0x4) != 0x4 && 
										(f.attributes & 0x8) != 0x8 &&
										((f.attributes & 0x10) == 0x10 
												|| f.filename.toLowerCase().endsWith("jpg")
												|| f.filename.toLowerCase().endsWith("jpeg"))) {
										files.add(f);
									}
									
									Log.d("test", "Entry: " + fileNameLength + ": " + f.filename + "," + f.size + "," + f.date + "," + f.time + "," + f.attributes);
									
								}
								
								// A non-empty batch asks for the next one, and an empty batch
								// completes the listing with message 1.
								if (dataLength != 0) {
									sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0,null);
								} else {
									if (fileSystemHandler != null) {
										fileSystemHandler.sendEmptyMessage(1);
									}
								}
								// Disarmed after every batch, so waiting for the next batch has no
								// timeout.
								timedGetDir = -1;
								
							} else if (headerBuffer[0] == PPVP_CMD_FS_FILE_SEND_PARTIAL) {
								
								// Each chunk rearms the 10000-pass timeout, is appended, and
								// triggers a request for the next chunk. An empty payload ends the
								// transfer. If usbFileData is null, the chunk is dropped and no
								// further request is sent.
								timedGetFile = 10000;
								
								if (dataLength != 0) {
									if (usbFileData != null) {
										System.arraycopy(dataBuffer, 0, usbFileData, currentFilePtr, dataLength);
										currentFilePtr += dataLength;
										
										Log.d("test", "Received " + dataLength + " bytes. Total: " + currentFilePtr);
										sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
									}
									
								} else {
									
									Log.d("test", "File transfer time: " + (System.currentTimeMillis() - startTime) + "ms");
									
									timedGetFile = -1;
									if (usbFileData != null) {
										// Trimmed to the bytes actually received, so a 1000-byte
										// file in a 3000-byte buffer becomes 1000 bytes.
										usbFileData = Arrays.copyOf(usbFileData, currentFilePtr);
									}
									
									if (fileSystemHandler != null) {
										if (!fileSystemGetThumbnail) {											
											fileSystemHandler.sendEmptyMessage(1);
										} else {
											fileSystemHandler.sendEmptyMessage(5);
										}
									}
								}
								
							} 
						} else {
							// Frame dropped because HELLO has not arrived yet.
							Log.d("test", "NOT HELLO");
							continue;
						}
					} else {
						// Counts idle passes of at least 1 ms each. At 5000 it asks for status
						// once, and beyond 10000 it reports a timeout, closes the BTHandler socket
						// for any link type and stops. This check is skipped during a firmware
						// update.
						statusTimeout++;
						if (!updateFirmware) {
							if (statusTimeout == 5000) {
								sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0, null);
							} else if (statusTimeout > 10000) {
								Log.d("test", "Ping timeout");
								currentJob.currentStatus = PPVP_CMD_TIMEOUT;
								handler.sendEmptyMessage(0);
								try {
									BTHandler.getBtHandler(context).closeSocket();
								} catch (Exception e) {
								}
								stopThread = true;
								forceCloseBTSocket = true;
							}
						}
					}
					
					Thread.sleep(1);
				} catch (SocketTimeoutException e){
					if (!ignoreTimeout) {
						timeoutCount++;				
						if (!updateFirmware && !waitingForConfirmation) {
							Log.d("test", "TIMEOUT " + timeoutCount);
							if (timeoutCount > 3) {						
								stopThread = true;
							} else {
								Log.d("test", "Rquesting status : " + timeoutCount);
								sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0, 0, 0, 0,null);
								Thread.sleep(1);	
							}				
						} else {
							if (timeoutCount > 30) {
								stopThread = true;
							}
						}
					}
				}
			}
		} catch (Exception e){
			stopThread = true;
			e.printStackTrace();
		}
		
		// A file request still counting down at the end gets message 3.
		if (timedGetFile >= 0 || timedGetDir >= 0) {
			if (fileSystemHandler != null) {
				fileSystemHandler.sendEmptyMessage(3);
			}
		}
		
		// The success path clears updateFirmware, so still being true here means the update never
		// confirmed. In that case jobs are purged and the failure flag is set.
		if (updateFirmware) {
			PrintService.updateFinished();
			PrintService.purgeAllJobs();
			PickitApplication.showUpgradeFail = true;
		}
		
		readyforFileGet = false;
		
		// Setting stopThread again guarantees the writer exits. On Bluetooth it sends DISCONNECT
		// before finishing.
		Log.d("test", "Joining output thread");
		stopThread = true;
		try {
			outputThread.join();
		} catch (Exception e) {
		}
		
		try {
			// Only TCP streams are closed here; the Bluetooth streams belong to the shared socket.
			if (currentJob.connectionType != P2PService.CONNECTION_TYPE_BT) {
				try {
					ostream.close();
				} catch (Exception e) {
				}
				istream.close();
			}
		} catch (Exception e) {
		}
		
		// Cleared first and set again only when the Bluetooth socket stays open, so the next
		// session knows to send CONNECT.
		sendBTConnectAgain = false;
		
		try {
			if (currentJob.connectionType != P2PService.CONNECTION_TYPE_BT) {
				clientSocket.close();
			} else {
				// Keep the Bluetooth socket open unless it must be closed
				if (!forceCloseBTSocket
						&& (!minishotOldFirmwareFix
							|| firmwareMajorVersion > 14
							|| (firmwareMajorVersion == 14 && firmwareMinorVersion >= 3))) {
					sendBTConnectAgain = true;
				} else {
					BTHandler.getBtHandler(context).closeSocket();
				}
			}
		} catch (Exception e) {
		}
		
		// Closes the accessory link if accessory mode is in use and it is still running.
		if (P2PService.useAccessoryMode && AccessoryHandler.running()) {
			AccessoryHandler.close();
		}
		
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		
		// Runs after a one-second pause and only for Wi-Fi jobs.
		try {
			if (currentJob.connectionType == P2PService.CONNECTION_TYPE_WIFI) {
				P2PService.resetWifiOverData();
			}
		} catch (Exception e) {
		}
		
		Log.d("test", "PRINT CONTROLLER DONE");
		// Sent on every exit path except a null job, so handlers should check isRunning to tell an
		// ended session from a status update.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Starts true; the reader sets it back to true when sending CONNECT and clears it on HELLO.
	 */
	boolean waitingForHello = true;

	/**
	 * Set when a firmware update reports that it started, and compared when the update reports
	 * that it ended.
	 */
	long firmwareUpdateStartTime = 0L;

	/**
	 * Copied from the static checksum at construction. HELLO handling replaces it with the
	 * checksum for the detected type.
	 */
	int firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;

	private int statusTimeout = 0;

	/**
	 * A caller sets this to 1; the output thread resets it and queues GET_STATS.
	 */
	public int doGetStats = 0;

	/**
	 * Replaced by a new object on each GET_STATS reply.
	 */
	public PrinterStats stats = null;
	ServerSocket server = null;

	/**
	 * Image loaded by prepareUpdateFirmware and dropped once an update result is known.
	 */
	byte[] firmwareData;

	
	
	/**
	 * Makes up to three accept attempts, each limited by the 5 s server timeout, so about 15 s at
	 * most. The server socket is then closed and clientSocket stays null if no client connected.
	 * run joins this thread before using clientSocket.
	 */
	public void startServerThread() {
		
		serverThread = new Thread(new Runnable() {

			@Override
			public void run() {

				
				try {
					clientSocket = null;
					int tries = 3;
					
					while (tries-- > 0 ) {
						try {
							clientSocket = server.accept();
							clientSocket.setSoLinger(true, 0);
							clientSocket.setKeepAlive(true);
							clientSocket.setTcpNoDelay(true);
							clientSocket.setSoTimeout(5000);
							Log.d("test","Client connected!");
							
							if (clientSocket != null) {
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					
					server.close();
					
				} catch (Exception e) {
					e.printStackTrace();
					clientSocket = null;
				} catch (Error er) {
					er.printStackTrace();
					clientSocket = null;
				}
			}

		});
		serverThread.start();
	}

	/**
	 * Widens a byte without sign extension, so -1 becomes 255.
	 */
	int toUnsigned(byte b) {
		return b & 0xff;
	}

	/**
	 * One directory entry from a DIR_GET reply. toString returns the file name, and bitmap is not
	 * filled by this class.
	 */
	public class CalravioFile {
		public byte attributes;
		public int date;
		public String filename;
		public int size;
		public int time;
		public Bitmap bitmap = null;

		@Override
		public String toString() {
			return filename;
		}
	}

}
