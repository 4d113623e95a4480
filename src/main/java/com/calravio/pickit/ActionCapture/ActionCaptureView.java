/*
 * Draws a live JPEG stream received over UDP onto a surface. resume starts a background thread
 * that binds port 56068 with broadcast enabled. While running is true, that thread waits for a
 * packet that begins with the JPEG start marker, appends the next packet to it, decodes the pair
 * into bmp and draws it. pause clears running and joins the thread, and the 100 ms receive timeout
 * lets the loop notice the flag. onDraw computes the centred target frame on its first call, which
 * surfaceCreated triggers.
 */
package com.calravio.pickit.ActionCapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

class ActionCaptureView extends SurfaceView {
	private SurfaceHolder holder;
	private Bitmap bmp = null;
	Rect sourceRect = null;
	Rect destRect = null;
	Matrix m = new Matrix();
	static int port = 56068;
	static volatile boolean running;
	/**
	 * Holds one frame made of exactly two packets: 2 * 6492 = 12984 bytes.
	 */
	static byte[] buffer = new byte[12984];
	static byte[] packetBuffer = new byte[6492];
	static final Object lock = new Object();
	Thread udpStreamThread;
	boolean firstTime = true;

	public ActionCaptureView(Context context) {
		super(context);
		holder = getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			public void surfaceCreated(SurfaceHolder holder) {
				Canvas canvas = holder.lockCanvas(null);
				onDraw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		// Frames are read as 160x128, a ratio of 1.25, which matches aspectRatio in onDraw.
		sourceRect = new Rect(0, 0, 160, 128);
		// The negative scale, together with the translate that onDraw adds, turns the image 180
		// degrees about the canvas centre.
		m.setScale(-1, -1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (firstTime) {
			canvas.drawColor(Color.WHITE);
			firstTime = false;
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			Log.d("test", ":::::Surface dimensions: " + width + ", " + height);
			// The frame is two thirds of the canvas width and centred. For example, 1080x1920
			// gives 720x576, spanning (180,672) to (900,1248).
			int frameSizeX = (2 * width / 3);
			double aspectRatio = 1.25;
			int frameSizeY = (int) (frameSizeX / aspectRatio);
			destRect = new Rect((width / 2) - frameSizeX / 2, (height / 2)
					- frameSizeY / 2, (width / 2) + frameSizeX / 2,
					(height / 2) + frameSizeY / 2);
			// Done only on the first draw, because repeated translates would build up in m.
			m.postTranslate(canvas.getWidth(), canvas.getHeight());
		}
		if (bmp != null) {
			canvas.save();
			canvas.setMatrix(m);
			canvas.drawBitmap(bmp, sourceRect, destRect, null);
			canvas.restore();
		}
	}

	Runnable udpStreamCapture = new Runnable() {

		@Override
		public void run() {
			Log.d("test", "Starting UDP capture");
			DatagramSocket socket;
			try {
				socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.setBroadcast(true);
				socket.setSoTimeout(100);
				socket.bind(new InetSocketAddress(port));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			while (running) {
				try {
					DatagramPacket packet = new DatagramPacket(packetBuffer,
							packetBuffer.length);
					socket.receive(packet);

					// check the start bytes for jpg
					if (packetBuffer[0] == (byte) 0xFF
							&& packetBuffer[1] == (byte) 0xD8) {
						Log.d("test", "Received: " + packetBuffer[0] + ":"
								+ packetBuffer[1]);
						// The second receive reuses packetBuffer, so the first half must be copied
						// out before that receive.
						System.arraycopy(packetBuffer, 0, buffer, 0, packetBuffer.length);
						packet = new DatagramPacket(packetBuffer, packetBuffer.length);
						socket.receive(packet);
						System.arraycopy(packetBuffer, 0, buffer, packetBuffer.length,
								packetBuffer.length);
						bmp = BitmapFactory.decodeByteArray(buffer, 0,
								buffer.length);
						Canvas canvas = holder.lockCanvas(null);
						onDraw(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
				}
			}
			socket.close();
			Log.d("test", "Stopping UDP capture");
		}
	};

	void resume() {
		running = true;
		udpStreamThread = new Thread(udpStreamCapture);
		udpStreamThread.start();
	}

	/**
	 * join blocks the caller, here the activity's onPause or getDataFromPrinter, until the receive
	 * loop exits.
	 */
	void pause() {
		if (udpStreamThread != null) {
			running = false;
			try {
				udpStreamThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
