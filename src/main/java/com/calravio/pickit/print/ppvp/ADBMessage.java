/*
 * Holds one message's command, two arguments and a private copy of its payload; the other two
 * integer fields are always set to zero.
 */
package com.calravio.pickit.print.ppvp;

class ADBMessage {
    int command;
    int arg0;
    int arg1;
    int data_length;
    @SuppressWarnings("unused")
    int data_check;
    @SuppressWarnings("unused")
    int magic;

    byte[] data;

    public ADBMessage(int command, int arg0, int arg1, int dataLength, byte[] buf) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;

        this.data_length = dataLength;
        this.data_check = 0;
        this.magic = 0;

        // Copies exactly dataLength bytes, so buf must hold at least that many or the loop throws
        // ArrayIndexOutOfBoundsException.
        data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++)
            data[i] = buf[i];
    }
}
