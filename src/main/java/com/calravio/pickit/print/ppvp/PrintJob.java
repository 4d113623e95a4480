/*
 * Mutable record of one print job's target, settings and progress, which other classes read and
 * write directly through its fields.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothDevice;

import java.net.InetAddress;

public class PrintJob
{
    public BluetoothDevice bluetoothDevice;
    public InetAddress address;

    public String fileName, extraInfo;
    public int cartridgeType, numCopies, paperValue;
    public byte paperCountCounted, paperCountCalculated;
    public int numCopiesPrinted;
    /**
     * Stays -1 until a status is stored.
     */
    public int currentStatus = -1;
    public int statusParam1, statusParam2, statusParam3;
    public byte[] currentData;
    public int dataTotalSize, dataTransferred;

    int connectionType;
    int specialMode = 0;
    int checksum = -1;
}
