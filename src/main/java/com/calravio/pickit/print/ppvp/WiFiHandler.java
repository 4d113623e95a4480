package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds Pickit printers on the Wi-Fi network (or at a Wi-Fi Direct group owner):
 * every printer listens on TCP 56067 and greets a new connection with a PPVP HELLO.
 */
public class WiFiHandler {
    static final int PRINTER_PORT = 56067;
    static final int CONNECT_TIMEOUT = 300;
    static final int HELLO_TIMEOUT = 2000;
    /**
     * Hosts are split by stride: thread t probes hosts t, t+32, t+64 and so on. A /24 of 253 hosts
     * gives each thread at most 8.
     */
    static final int SCAN_THREADS = 32;

    // "name,deviceType,battery" for every printer found, same order as printerAddressList
    public List<String> printerNameList = new ArrayList<String>();
    public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();

    WifiManager wifiManager;

    public WiFiHandler(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Blocks until the search is done.
     * groupOwnerAddress null: scan the subnet of the current Wi-Fi connection,
     * otherwise ask only the Wi-Fi Direct group owner (the printer).
     */
    public void start(Context context, InetAddress groupOwnerAddress) {
        // The lists are refilled on every call, so they hold only this search's printers.
        printerNameList.clear();
        printerAddressList.clear();

        if (groupOwnerAddress != null) {
            probe(groupOwnerAddress);
            // One probe and no threads: the group owner is the only candidate.
            return;
        }

        final List<InetAddress> hosts = getSubnetHosts();
        Log.d("test", "WiFiHandler: scanning " + hosts.size() + " hosts");

        Thread[] threads = new Thread[SCAN_THREADS];
        for (int t = 0; t < SCAN_THREADS; t++) {
            final int first = t;
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = first; i < hosts.size(); i += SCAN_THREADS) {
                        probe(hosts.get(i));
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            try {
                // Returns only after every thread is done, which makes start() blocking. An
                // interrupt skips waiting for that one thread.
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    // All host addresses of the Wi-Fi subnet except our own (at most a /24 around our address)
    List<InetAddress> getSubnetHosts() {
        List<InetAddress> hosts = new ArrayList<InetAddress>();
        try {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null || dhcp.ipAddress == 0) {
                return hosts;
            }
            // DhcpInfo holds the addresses in little-endian order
            int ip = Integer.reverseBytes(dhcp.ipAddress);
            int mask = Integer.reverseBytes(dhcp.netmask);
            if (mask == 0 || Integer.bitCount(mask) < 24) {
                mask = 0xffffff00;
            }
            int network = ip & mask;
            int broadcast = network | ~mask;
            // Network and broadcast addresses are left out.
            for (int host = network + 1; host < broadcast; host++) {
                if (host != ip) {
                    hosts.add(InetAddress.getByAddress(new byte[]{
                            (byte) (host >> 24), (byte) (host >> 16), (byte) (host >> 8), (byte) host}));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hosts;
    }

    // Connects to the printer port and waits for the printer's HELLO, as PrintController does
    void probe(InetAddress address) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, PRINTER_PORT), CONNECT_TIMEOUT);
            // HELLO_TIMEOUT bounds each read and, through endTime, the whole wait. The deadline is
            // checked only between packets.
            socket.setSoTimeout(HELLO_TIMEOUT);
            InputStream istream = socket.getInputStream();
            byte[] header = new byte[8];
            long endTime = System.currentTimeMillis() + HELLO_TIMEOUT;

            while (System.currentTimeMillis() < endTime) {
                readFully(istream, header, 8);
                int dataLength = PrintController.toInt(header, 4);
                // A negative length is read as an empty body.
                if (dataLength < 0) {
                    dataLength = 0;
                }
                byte[] data = new byte[dataLength];
                readFully(istream, data, dataLength);

                // Other packets are skipped until HELLO arrives or time runs out.
                if (header[0] != PrintController.PPVP_CMD_HELLO) {
                    continue;
                }

                // HELLO: [cmd][fw major][fw minor][printer type], data: [camera][battery hi][battery lo][submodel][name...0]
                int deviceType = header[3];
                // Default when the body has no battery bytes. Bytes 0x03, 0x20 also give 800.
                int battery = 800;
                if (dataLength > 2) {
                    battery = (data[1] << 8) + (data[2] & 0xff);
                }
                String name = "";
                for (int i = 4; i < dataLength && data[i] != 0; i++) {
                    // Each byte becomes one char; the name stops at the first zero byte or the end
                    // of data.
                    name += (char) data[i];
                }
                // Commas would break the "name,deviceType,battery" entry.
                name = name.replace(",", " ");
                if (name.length() == 0) {
                    name = address.getHostAddress();
                }
                Log.d("test", "WiFiHandler: printer " + name + " at " + address.getHostAddress());

                // Probes run on many threads; both lists are appended together so their indexes
                // stay paired.
                synchronized (this) {
                    printerNameList.add(name + "," + deviceType + "," + battery);
                    printerAddressList.add(address);
                }
                // Only the first HELLO counts.
                break;
            }
        } catch (Exception e) {
            // no printer there
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Throws if the stream ends before length bytes arrive; length 0 reads nothing.
     */
    static void readFully(InputStream istream, byte[] buffer, int length) throws Exception {
        int count = 0;
        while (count < length) {
            int n = istream.read(buffer, count, length - count);
            if (n < 0) {
                throw new Exception("Connection closed");
            }
            count += n;
        }
    }
}
