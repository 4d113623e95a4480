// Stands in for the phone's hardware video output, which Robolectric lacks ("TextureView is not supported"): a
// TextureView makes its SurfaceTexture on its first draw and tells its listener (onSurfaceTextureAvailable), as the
// hardware renderer does; a MediaPlayer remembers the Surface it plays into (Robolectric's ShadowMediaPlayer does the
// playing); the TextureView shows, draws and hands out (getBitmap) the frame of the player that plays into its
// texture at the player's current position: MediaMetadataRetriever's frame (Robolectric's shadow answers the frames
// a test registered) for the player's data source at that time.
package com.calravio.pickit.gallery;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

public class VideoOutputStandIn {
	// a Surface made from a SurfaceTexture is named after it (Surface.mName = texture.toString())
	static final Map<String, Player> players = new HashMap<>();

	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Implementation
		protected void setSurface(Surface surface) {
			// A null surface leaves the old entry, so the player still shows in that texture;
			// MediaPlayer.setSurface(null) detaches the output instead.
			if (surface != null)
				players.put(reflector(SurfaceReflector.class, surface).getName(), this);
		}

		/** The frame shown at the current position, or null. */
		Bitmap currentFrame() {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			((ShadowMediaMetadataRetriever) Shadow.extract(retriever)).setDataSource(getDataSource());
			return retriever.getFrameAtTime(getCurrentPositionRaw() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
		}
	}

	@Implements(TextureView.class)
	public static class Texture extends ShadowView {
		@RealObject
		TextureView view;
		SurfaceTexture texture;

		@Implementation
		protected void draw(Canvas canvas) {
			if (texture == null && view.getWidth() > 0 && view.getHeight() > 0) {
				texture = new SurfaceTexture(false);
				reflector(TextureViewReflector.class, view).setSurface(texture);
				if (view.getSurfaceTextureListener() != null)
					view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
			}
			Bitmap frame = frame();
			if (frame != null)
				canvas.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
		}

		@Implementation
		protected Bitmap getBitmap(int width, int height) {
			Bitmap frame = frame();
			return frame == null || width <= 0 || height <= 0 ? null : Bitmap.createScaledBitmap(frame, width, height, true);
		}

		private Bitmap frame() {
			Player player = texture == null ? null : players.get(texture.toString());
			return player == null ? null : player.currentFrame();
		}
	}

	@ForType(Surface.class)
	interface SurfaceReflector {
		@Accessor("mName")
		String getName();
	}

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Accessor("mSurface")
		void setSurface(SurfaceTexture surface);
	}
}
