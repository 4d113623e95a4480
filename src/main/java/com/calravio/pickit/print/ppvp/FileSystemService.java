/*
 * Runs one session of a small framed request/response protocol with a device: a direct TCP
 * connection to the given address, or, when AccessoryHandler reports it is running, a local server
 * socket that the accessory connects into. run() reads 8-byte headers and their payloads on this
 * thread and answers each command. A separate output thread writes whatever frame sendPPVPCommand
 * has placed in the single shared slot ppvpData. With no file given the session lists a directory
 * into files; with a file given it downloads that file into fileData chunk by chunk. Results go to
 * the Handler as empty messages, and the shared stopThread flag ends every loop.
 */
package com.calravio.pickit.print.ppvp;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class FileSystemService extends Thread
{
    /**
     * Command codes go in header byte 0; in an ACK, byte 1 holds the code of the command being
     * answered and byte 2 its result.
     */
    public static final byte PPVP_CMD_ACK = 1;
    public static final byte PPVP_CMD_HELLO = 2;
    public static final byte PPVP_CMD_STATUS = 4;
    public static final byte PPVP_CMD_FS_DIR_OPEN = 0x51;
    public static final byte PPVP_CMD_FS_DIR_GET = 0x52;
    public static final byte PPVP_CMD_FS_FILE_OPEN = 0x53;
    public static final byte PPVP_CMD_FS_FILE_SEND_PARTIAL = 0x54;
    public static final byte PPVP_CMD_FS_ERROR = 0x55;
    public static final byte PPVP_STATE_WAITING_FOR_JOB = 1;

    /**
     * Directory entries that pass the attribute and name filter in the DIR_GET handler, in the
     * order received.
     */
    public List<CalravioFile> files = new ArrayList<CalravioFile>();
    /**
     * Allocated at file.size when the file is opened, then filled in order by FILE_SEND_PARTIAL
     * chunks.
     */
    public byte[] fileData = null;

    /**
     * Sent as US-ASCII in DIR_OPEN, or joined with "/" to the file name for FILE_OPEN.
     */
    String dir = "0:";

    CalravioFile file = null;
    /**
     * Offset in fileData where the next chunk is copied, which also equals the number of bytes
     * received so far.
     */
    int currentFilePtr = 0;

    /**
     * One-slot mailbox shared with the output thread: sendPPVPCommand fills ppvpData and sets
     * ppvpCommandReady, and the output thread writes the frame and clears the flag, so a new frame
     * is built only after the previous one has been written.
     */
    byte[] ppvpData;
    boolean ppvpCommandReady = false;
    /**
     * Set by run on completion, failure or timeout, and by forceStop; both the read loop and the
     * output thread exit when they see it.
     */
    boolean stopThread = false;

    InputStream istream;
    OutputStream ostream;

    private Socket clientSocket = null;
    Thread serverThread;
    Thread outputThread;

    ServerSocket server = null;

    InetAddress address;
    Handler handler;

    /**
     * Directory entry decoded from a DIR_GET packet; size is the byte count used to allocate
     * fileData, while date, time and attributes keep the raw 16-bit and 8-bit values.
     */
    public class CalravioFile
    {
        public String filename;
        public int size;
        public int date, time;
        public byte attributes;

        /**
         * The string form is the file name alone.
         */
        @Override
        public String toString()
        {
            return filename;
        }
    }

    /**
     * Accepts the accessory's connection on a background thread, so run can ask AccessoryHandler
     * to connect only after the socket is listening, then join this thread; the server socket is
     * closed after a client is accepted or all tries are used.
     */
    private void startServerThread()
    {
        serverThread = new Thread(new Runnable() {
            public void run() {
                try
                {
                    // With the 1000 ms accept timeout set in run, 1000 * 30 / 1000 = 30 tries give
                    // the accessory about 30 seconds to connect.
                    int tries = 1000 * 30 / 1000;
                    clientSocket = null;

                    while( tries > 0 )
                    {
                        tries --;
                        try {
                            clientSocket = server.accept();
                            // Linger 0 makes close reset the connection at once, no-delay sends
                            // small frames without batching, and the 1000 ms read timeout makes a
                            // stalled read in run raise SocketTimeoutException.
                            clientSocket.setSoLinger(true, 0);
                            clientSocket.setKeepAlive(true);
                            clientSocket.setTcpNoDelay(true);
                            clientSocket.setSoTimeout(1000);
                            if( clientSocket != null )
                                break;
                        }
                        catch( Exception e )
                        {
                        }
                    }

                    server.close();
                }
                catch( Exception e )
                {
                    clientSocket = null;
                }
                catch( Error e )
                {
                    clientSocket = null;
                }
            }
        });

        serverThread.start();
    }

    /**
     * Ends the session from another thread: it closes the streams and socket so that a read
     * blocked in run, or a write in the output thread, fails instead of waiting; run's cleanup
     * still does the join and sends message 0.
     */
    public void forceStop()
    {
        stopThread = true;
        try { ostream.close(); } catch (Exception e) { }
        try { istream.close(); } catch (Exception e) { }
        try { clientSocket.close(); } catch (Exception e) { }
    }

    /**
     * Directory-listing session: file stays null, so the waiting-for-job status opens dir.
     */
    public FileSystemService(InetAddress address, String dir, Handler handler)
    {
        this.address = address;
        this.handler = handler;
        this.dir = dir;
    }

    /**
     * Download session for one file in dir; file.size must be the exact byte count, because
     * fileData is sized from it and the transfer ends when that many bytes have arrived.
     */
    public FileSystemService(InetAddress address, String dir, CalravioFile file, Handler handler)
    {
        this.address = address;
        this.handler = handler;
        this.dir = dir;
        this.file = file;
    }

    /**
     * Each int parameter is cut to its low 8 bits, e.g. 37 stays 37 and 256 becomes 0.
     */
    void sendPPVPCommand(byte command, int param1, int param2, int param3, int size, byte[] data)
    {
        sendPPVPCommand(command, (byte)param1, (byte)param2, (byte)param3, size, data);
    }

    /**
     * Builds a frame of command, three parameter bytes, payload length as 4 big-endian bytes, then
     * the payload; e.g. a 2-byte payload gives a 10-byte frame with bytes 4 to 7 equal to 0,0,0,2.
     * It first sleeps in 1 ms steps until the previous frame has been taken; with null data the
     * payload bytes stay zero.
     */
    void sendPPVPCommand(byte command, byte param1, byte param2, byte param3, int size, byte[] data)
    {
        while( ppvpCommandReady )
        {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }

        ppvpData = new byte[ size + 8 ];

        ppvpData[ 0  ] = command;
        ppvpData[ 1  ] = param1;
        ppvpData[ 2  ] = param2;
        ppvpData[ 3  ] = param3;
        ppvpData[ 4  ] = (byte)(size >> 24);
        ppvpData[ 5  ] = (byte)(size >> 16);
        ppvpData[ 6  ] = (byte)(size >> 8);
        ppvpData[ 7  ] = (byte)(size);

        if( data != null )
        {
            for (int i = 0; i < size; i++)
                ppvpData[i + 8] = data[i];
        }

        // Set only after the frame is complete, so the output thread never writes a half-built
        // array.
        ppvpCommandReady = true;
    }

    public void run()
    {
        int packetSize, i;
        byte data[];
        byte header[] = new byte[8];
        long startTime = System.currentTimeMillis();

        try
        {
            Log.d("test", "FileSystemService thread run, accessory status: " + AccessoryHandler.running());
            if( AccessoryHandler.running() )
            {
                Thread.sleep(100);
                // Listens on local port 56065 before starting the acceptor and asking the
                // accessory to connect; the 100 ms sleeps space those steps.
                server = new ServerSocket(56065);
                server.setSoTimeout(1000);
                startServerThread();
                Thread.sleep(100);
                AccessoryHandler.connectToServer();
                serverThread.join();
            }
            else
            {
                clientSocket = new Socket();
                // Direct mode connects to port 56067 with a 5 s connect timeout; the 50 ms read
                // timeout below means any pause longer than 50 ms in incoming data ends the
                // session through SocketTimeoutException.
                clientSocket.connect(new InetSocketAddress(address, 56067), 1000 * 5);
                clientSocket.setSoLinger(true, 0);
                clientSocket.setKeepAlive(true);
                clientSocket.setTcpNoDelay(true);
                clientSocket.setSoTimeout(50);
            }

            istream = clientSocket.getInputStream();
            ostream = clientSocket.getOutputStream();

            Log.v("test", "check4");

            // Polls the mailbox every 1 ms, flushes once stopThread is set, and ends silently on
            // any write error.
            outputThread = new Thread() {
                public void run() {
                    try {
                        while( !stopThread )
                        {
                            if( ppvpCommandReady )
                            {
                                ostream.write(ppvpData);
                                ppvpCommandReady = false;
                            }
                            Thread.sleep(1);
                        }
                        ostream.flush();
                    } catch( Exception e ) { }
                }
            };

            outputThread.start();

            while( !stopThread )
            {
                try
                {
                    i = 0;
                    // Loops because read may return fewer than 8 bytes; -1 means the peer closed,
                    // and the EOFException ends the session through the outer catch.
                    while(i < 8 && i >= 0 )
                    {
                        int n = istream.read(header, i, 8 - i);
                        if( n < 0 )
                            throw new EOFException();
                        i += n;
                        Log.d("test", "Bytes read: " + i + "," + header[0] + "," + header[1] + "," + header[2]);
                    }

                    // Big-endian payload length from header bytes 4 to 7, each made unsigned
                    // first; 0,0,1,0 gives 256, and a first byte of 0x80 or more gives a negative
                    // size that readPacket rejects.
                    packetSize = (toUnsigned(header[4]) << 24) |
                            (toUnsigned(header[5]) << 16) |
                            (toUnsigned(header[6]) <<  8) |
                            (toUnsigned(header[7]));

                    Log.d("test", "Size for fs: " + packetSize + ", " + header[4] + ", " + header[5]+ "," +  header[6]+ "," + header[7]);

                    // The whole payload is consumed before dispatch, even for commands that ignore
                    // it, so the next read starts on a header.
                    data = readPacket(packetSize);
                    i = 0;
                    int m = 0;

                    switch( header[0] )
                    {
                        case PPVP_CMD_HELLO:
                            sendPPVPCommand(PPVP_CMD_HELLO, 1, 37, 0, 0, null);
                            Log.d("test", "Hello received");
                            break;
                        case PPVP_CMD_STATUS:
                            // Work starts only in the waiting-for-job state, and the request sent
                            // depends on whether a file was given.
                            if( header[1] == PPVP_STATE_WAITING_FOR_JOB )
                            {
                                if( file == null )
                                {
                                    byte[] bytes = dir.getBytes("US-ASCII");
                                    sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN, 0, 0, 0, bytes.length, bytes);
                                }
                                else
                                {
                                    // fileData is allocated here and startTime reset, so the
                                    // logged transfer time covers only the download.
                                    String filename = dir + "/" + file.filename;
                                    byte[] bytes = filename.getBytes("US-ASCII");
                                    fileData = new byte[file.size];
                                    Log.d("test", "Opening file " + filename + " (" + file.size + " bytes)");
                                    startTime = System.currentTimeMillis();
                                    sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0, 0, 0, bytes.length, bytes);
                                }

                            }
                            break;
                        case PPVP_CMD_ACK:
                            // An ACK for DIR_OPEN is treated as failure whatever its result byte
                            // and ends with message 2; an ACK for FILE_OPEN with result 0 starts
                            // the transfer by requesting the first chunk, and any other result
                            // ends with message 2.
                            if( header[1] == PPVP_CMD_FS_DIR_OPEN )
                            {
                                Log.d("test", "Failed to open dir: " + header[2]);
                                stopThread = true;
                                handler.sendEmptyMessage(2);
                            }
                            else
                                if( header[1] == PPVP_CMD_FS_FILE_OPEN )
                                {
                                    if( header[2] == 0 )
                                    {
                                        sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
                                    }
                                    else
                                    {
                                        Log.d("test", "Failed to open file: " + header[2]);
                                        stopThread = true;
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                            break;
                        // Each entry is a 2-byte name length, the name, a 4-byte size, a 2-byte
                        // date, a 2-byte time and 1 attribute byte, so after the length field it
                        // needs length + 9 bytes; e.g. a 5-byte name makes a 16-byte entry. The
                        // local file shadows the field of the same name.
                        case PPVP_CMD_FS_DIR_GET:
                            i = 0;
                            while (i < packetSize) {
                                CalravioFile file = new CalravioFile();
                                if( packetSize - i < 2 )
                                    throw new IOException("Malformed directory entry");
                                // The high byte is not masked, so a value of 0x80 or more yields a
                                // negative length, which the check below rejects along with
                                // truncated entries.
                                m = data[i++] << 8;
                                m |= data[i++] & 0xFF;
                                int nameLength = m;
                                if( m < 0 || packetSize - i < m + 9 )
                                    throw new IOException("Malformed directory entry");
                                String filename = new String(data, i, m);
                                i += m;
                                file.filename = filename;
                                m = toUnsigned(data[i++]) << 24;
                                m |= toUnsigned(data[i++]) << 16;
                                m |= toUnsigned(data[i++]) << 8;
                                m |= toUnsigned(data[i++]);
                                file.size = m;
                                m = toUnsigned(data[i++]) << 8;
                                m |= toUnsigned(data[i++]);
                                file.date = m;
                                m = toUnsigned(data[i++]) << 8;
                                m |= toUnsigned(data[i++]);
                                file.time = m;
                                file.attributes = data[i++];
                                // Keeps an entry only when attribute bits 2, 4 and 8 are all clear
                                // and either bit 0x10 is set or the name ends in "jpg" or "jpeg",
                                // compared case-sensitively; e.g. attributes 0 with a name ending
                                // "jpg" is kept, while attributes 0x12 is dropped because bit 2 is
                                // set.
                                if( (file.attributes & 2) != 2 &&
                                    (file.attributes & 4) != 4 &&
                                    (file.attributes & 8) != 8 &&
                                    (
                                        (file.attributes & 0x10) == 0x10 ||
                                        file.filename.endsWith("jpg") ||
                                        file.filename.endsWith("jpeg")
                                    )
                                  )
                                    files.add(file);

                                Log.d("test", "Entry: " + nameLength + ": " + file.filename + "," + file.size + "," + file.date + "," + file.time + "," + file.attributes);
                            }
                            // A non-empty packet triggers a request for the next batch; an empty
                            // one marks the end of the listing, stops the session and sends
                            // message 1.
                            if( packetSize != 0 )
                                sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0, null);
                            else
                            {
                                stopThread = true;
                                handler.sendEmptyMessage(1);
                            }
                            break;
                        case PPVP_CMD_FS_FILE_SEND_PARTIAL:
                            // A chunk is rejected when no file is open or when it would write past
                            // the end; the IOException ends the session through the outer catch,
                            // without message 1.
                            if( fileData == null || packetSize > fileData.length - currentFilePtr )
                                throw new IOException("Unexpected file data size: " + packetSize);
                            System.arraycopy(data, 0, fileData, currentFilePtr, packetSize);
                            currentFilePtr += packetSize;
                            Log.d("test", "Received " + packetSize + " bytes. Total: " + currentFilePtr);
                            // The device sends one chunk per request, so the transfer is done when
                            // the received count equals file.size, and otherwise the next chunk is
                            // requested.
                            if( currentFilePtr == file.size )
                            {
                                stopThread = true;

                                Log.d("test", "File transfer time: " + (System.currentTimeMillis() - startTime) + "ms");

                                handler.sendEmptyMessage(1);
                            }
                            else
                            {
                                Log.d("test", "Requesting after: " + currentFilePtr);
                                sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0,0,0,0, null);
                            }
                            break;
                        default:
                            break;
                    }
                    Thread.sleep(1);
                }
                catch( SocketTimeoutException e )
                {
                    stopThread = true;
                    // A read timeout in either the header or the payload ends the session with
                    // message 3.
                    handler.sendEmptyMessage(3);
                }
            }
        }
        catch (Exception e)
        {
            // Any other exception, such as EOF or a malformed packet, stops the session, and the
            // cleanup below still runs.
            stopThread = true;
            e.printStackTrace();
        }

        Log.d("test", "Joining output thread");
        stopThread = true;
        // The output thread is joined before the streams close, so it can see stopThread and
        // flush; in accessory mode the accessory is also closed and button listening resumed, and
        // message 0 is sent last on every path.
        try { outputThread.join(); } catch( Exception e ) { }
        try { ostream.close(); } catch( Exception e ) { }
        try { istream.close(); } catch( Exception e ) { }
        try { clientSocket.close(); } catch( Exception e ) { }

        if( AccessoryHandler.running() )
        {
            AccessoryHandler.close();
            DeviceButtonListener.resumeListening();
        }

        handler.sendEmptyMessage(0);
    }

    int toUnsigned(byte b)
    {
        // Masks the sign, so -1 becomes 255.
        return b & 0xff;
    }

    /**
     * Reads exactly packetSize bytes in reads of at most 8192, looping over short reads; a size of
     * 0 returns an empty array. The initial buffer capacity is capped at 8192, so a large declared
     * size grows the buffer only as data actually arrives.
     */
    private byte[] readPacket(int packetSize) throws IOException
    {
        if( packetSize < 0 )
            throw new IOException("Invalid packet size: " + packetSize);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(packetSize, 8192));
        byte[] chunk = new byte[8192];
        int remaining = packetSize;
        while( remaining > 0 )
        {
            int n = istream.read(chunk, 0, Math.min(chunk.length, remaining));
            if( n < 0 )
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
}
