// Stand-in for SmartImageView (com.loopj.android.image), an ImageView library that cannot be had here: a working
// small replacement. setImageUrl loads the image in the background through WebImage (with its memory cache) and
// shows it if the view still wants that URL; it can show a resource while loading and another one on failure.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final ExecutorService loader = Executors.newFixedThreadPool(4);

    private String imageUrl = "";
    private boolean squareImageView = false;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The URL (or base64 data) last given to this view; "" before any. */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) {
        load(url, 0, 0);
    }

    /** Shows loadingResource while loading and fallbackResource if the image cannot be had (0 = none). */
    public void setImageUrl(String url, int fallbackResource, int loadingResource) {
        load(url, fallbackResource, loadingResource);
    }

    /** Shows an image given as base64-encoded data. */
    public void setImageBase64(String data) {
        imageUrl = data;
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        setImageBitmap(bitmap);
    }

    /** When true the view is as tall as it is wide. */
    public void setSquareImageView(boolean squareImageView) {
        if (this.squareImageView != squareImageView) {
            this.squareImageView = squareImageView;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareImageView) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    private void load(final String url, final int fallbackResource, int loadingResource) {
        imageUrl = url == null ? "" : url;
        if (loadingResource != 0) {
            setImageResource(loadingResource);
        }
        final Context context = getContext();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = new WebImage(url).getBitmap(context);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!imageUrl.equals(url == null ? "" : url)) {
                            return; // the view was given another image meanwhile
                        }
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        } else if (fallbackResource != 0) {
                            setImageResource(fallbackResource);
                        }
                    }
                });
            }
        });
    }
}
