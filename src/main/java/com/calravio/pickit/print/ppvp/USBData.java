package com.calravio.pickit.print.ppvp;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Relays the USB accessory link to the app's own PPVP server on 127.0.0.1:56065
 * (PrintController / FileSystemService listen there for a USB job): the bytes of the
 * accessory go to the socket and the bytes of the socket go to the accessory, unchanged.
 * The accessory link lives from start() to stop(); each job gets its own socket,
 * opened by connectToServer() and dropped by close().
 */
public class USBData {
    static final String SERVER_HOST = "127.0.0.1";
    static final int SERVER_PORT = 56065;
    /**
     * Read size per transfer in both directions.
     */
    static final int BUFFER_SIZE = 16384;

    public ParcelFileDescriptor pfd;
    public volatile boolean running = false;

    FileInputStream usbInput;
    FileOutputStream usbOutput;
    Socket socket;
    Thread usbThread;
    final Object socketLock = new Object();

    // Starts reading the accessory; what it sends goes to the server socket, if one is connected
    public void start() {
        usbInput = new FileInputStream(pfd.getFileDescriptor());
        usbOutput = new FileOutputStream(pfd.getFileDescriptor());
        running = true;

        usbThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (running) {
                    try {
                        int n = usbInput.read(buffer);
                        if (n <= 0) {
                            // a zero-length USB packet reads as -1: nothing to relay yet
                            Thread.sleep(10);
                            continue;
                        }
                        OutputStream out = null;
                        synchronized (socketLock) {
                            if (socket != null) {
                                // Only the stream is taken under the lock. The write happens
                                // outside it, so a slow server cannot block close() or
                                // connectToServer(). Without a connected socket, the accessory
                                // bytes are dropped.
                                out = socket.getOutputStream();
                            }
                        }
                        if (out != null) {
                            try {
                                out.write(buffer, 0, n);
                                out.flush();
                            } catch (IOException e) {
                                // A failed write ends only this job's socket; the accessory loop
                                // keeps reading.
                                close();
                            }
                        }
                    } catch (Exception e) {
                        // the accessory is gone
                        Log.d("test", "USBData: accessory read ended " + e);
                        // Also ends the server reader threads, which check running before each
                        // read.
                        running = false;
                    }
                }
                close();
            }
        });
        usbThread.start();
    }

    // Opens a new connection to the local server and relays what it sends to the accessory
    public void connectToServer() throws IOException {
        // Only one job socket exists at a time; the old reader thread then fails on its closed
        // socket.
        close();

        final Socket s = new Socket();
        // Blocks up to 5 s; throws IOException if the server is not listening.
        s.connect(new InetSocketAddress(SERVER_HOST, SERVER_PORT), 5000);
        // Replies are small packets that would otherwise wait to be coalesced.
        s.setTcpNoDelay(true);
        synchronized (socketLock) {
            socket = s;
        }
        Log.d("test", "USBData: connected to server");

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BUFFER_SIZE];
                try {
                    InputStream in = s.getInputStream();
                    int n;
                    while (running && (n = in.read(buffer)) >= 0) {
                        // Old and new reader threads can overlap briefly, so accessory writes are
                        // serialized.
                        synchronized (usbOutput) {
                            usbOutput.write(buffer, 0, n);
                            usbOutput.flush();
                        }
                    }
                } catch (Exception e) {
                }
                synchronized (socketLock) {
                    // A reader of a replaced socket must not clear its successor.
                    if (socket == s) {
                        socket = null;
                    }
                }
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    // Drops the connection to the server (the job is over); the accessory link stays
    public void close() {
        synchronized (socketLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }
        }
    }

    // Ends the accessory link
    public void stop() {
        // Cleared first so both loops end at their next check.
        running = false;
        close();
        try {
            usbInput.close();
        } catch (Exception e) {
        }
        try {
            usbOutput.close();
        } catch (Exception e) {
        }
        try {
            pfd.close();
        } catch (Exception e) {
        }
    }
}
