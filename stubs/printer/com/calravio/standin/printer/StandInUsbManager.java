// Stand-in for the USB accessory link of the stand-in printer: Robolectric's UsbManager shadow opens a plain file as the
// accessory, which cannot carry data both ways, so this shadow (register it with @Config(shadows = ...)) hands the app
// one end of a loopback socket instead and lets StandInPrinter (attachUsb()) answer on the other end.
package com.calravio.standin.printer;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		StandInPrinter printer = StandInPrinter.usbPrinter;
		if (printer == null) {
			return super.openAccessory(accessory);
		}
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final SocketChannel appEnd = SocketChannel.open(new InetSocketAddress(server.getInetAddress(),
					server.getLocalPort()));
			Socket printerEnd = server.accept();
			printerEnd.setTcpNoDelay(true);
			printer.serveUsb(printerEnd);
			// The socket's own descriptor (the app reads and writes it as the accessory file)
			Field fdField = appEnd.getClass().getDeclaredField("fd");
			fdField.setAccessible(true);
			final FileDescriptor fd = (FileDescriptor) fdField.get(appEnd);
			File holder = File.createTempFile("usb-accessory", null);
			holder.deleteOnExit();
			ParcelFileDescriptor base = ParcelFileDescriptor.open(holder, ParcelFileDescriptor.MODE_READ_WRITE);
			return new ParcelFileDescriptor(base) {
				@Override
				public FileDescriptor getFileDescriptor() {
					return fd;
				}

				@Override
				public void close() throws IOException {
					super.close();
					appEnd.close();
				}
			};
		} catch (IOException | ReflectiveOperationException e) {
			// Failing to set up the link throws here, whereas Android's UsbManager.openAccessory
			// returns null for an accessory it cannot open.
			throw new IllegalStateException("cannot open the stand-in printer's USB link", e);
		}
	}
}
