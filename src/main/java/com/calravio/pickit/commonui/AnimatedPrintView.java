/*
 * Shows an image as if printed in colour passes: a plain ImageView underneath and an
 * AnimatedPrintImageView on top hold the same image with different colour filters, and the top one
 * is revealed gradually. Each start method sets the base filter to the overlay filter of the stage
 * before it, so calling yellow, red, cyan and overcoat in that order sweeps each new tint over the
 * previous result. currentColor records the last stage started.
 */
package com.calravio.pickit.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AnimatedPrintView extends RelativeLayout {
    ImageView base;
    AnimatedPrintImageView overlay;
    int currentColor = -1; //-1 - none, 0 - yellow, 1 - red, 2 - cyan, 3 - overcoat

    public AnimatedPrintView(Context ctx) {
    	this(ctx, null);
    }

    public AnimatedPrintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedPrintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setClipChildren(true);

        base = new ImageView(context);
        overlay = new AnimatedPrintImageView(context);
        base.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(base);
        // Added last, the overlay draws above the base.
        addView(overlay);
    }

    /**
     * Both children get the same image so the revealed overlay lines up with the base.
     */
    public void setImageResource(int resId) {
        base.setImageResource(resId);
        overlay.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bm) {
        base.setImageBitmap(bm);
        overlay.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        base.setImageDrawable(drawable);
        overlay.setImageDrawable(drawable);
    }

    public void setImageURI(Uri uri) {
        base.setImageURI(uri);
        overlay.setImageURI(uri);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Same params as this view, so both children take its size and FIT_CENTER places the image
        // identically in each.
        base.setLayoutParams(params);
        overlay.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("test", "Measure: " + getWidth() + ", " + getHeight());
    }


    public void startYellowAnimation(int duration, int delay) {
        ColorMatrix grayMatrix = new ColorMatrix();
        // Saturation 0.25 leaves the base mostly gray before any colour is laid down.
        grayMatrix.setSaturation(0.25f);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
        base.setColorFilter(grayFilter);
        // ADD adds yellow to every pixel's red and green channels.
        overlay.setColorFilter(Color.YELLOW, PorterDuff.Mode.ADD);
        overlay.startAnimation(duration, delay);
        currentColor = 0;
    }

    public void startRedAnimation(int duration, int delay) {
        // The base now matches the finished yellow pass.
        base.setColorFilter(Color.YELLOW, PorterDuff.Mode.ADD);
        overlay.setColorFilter(Color.RED, PorterDuff.Mode.ADD);
        overlay.startAnimation(duration, delay);
        currentColor = 1;
    }

    public void startCyanAnimation(int duration, int delay) {
        base.setColorFilter(Color.RED, PorterDuff.Mode.ADD);
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.75f);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
        overlay.setColorFilter(grayFilter);
        overlay.startAnimation(duration, delay);
        currentColor = 2;
    }
    public void startOvercoatAnimation(int duration, int delay) {
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.75f);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
        base.setColorFilter(grayFilter);


        ColorMatrix grayMatrix1 = new ColorMatrix();
        // Saturation 1 is the identity matrix, so the overlay shows the image's own colours.
        grayMatrix1.setSaturation(1f);
        ColorMatrixColorFilter grayFilter1 = new ColorMatrixColorFilter(grayMatrix1);

        overlay.setColorFilter(grayFilter1);
        overlay.startAnimation(duration, delay);
        currentColor = 3;
    }

    public void setLandscape(boolean land) {
        // Only the overlay clips its drawing, so only it needs the orientation.
        overlay.setLandscape(land);
    }
    public boolean animationInProgress() {
        return overlay.animationInProgress();
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * Children are still drawn by dispatchDraw, which this override leaves alone.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is left to the child image views
    }
}
