/*
 * Reveals its image gradually over a set number of milliseconds by clipping drawing to a growing
 * fraction of the view. startAnimation seeds a countdown and posts a Runnable that recomputes the
 * fraction, invalidates the view and reposts itself on the handler until the countdown runs out.
 */
package com.calravio.pickit.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimatedPrintImageView extends ImageView {
    // Create the Handler object (on the main thread by default)
    Handler handler = new Handler();

    int   start = 0;
    int   counter = 0;
    int   frameDelay = 100;

    float currentPercent = 0;
    long  startTime = 0;
    boolean isLandscape = false;
    boolean animationInProgress = false;

    Runnable updateAnimation = new Runnable() {
        @Override
        public void run() {
            try {
                // Fraction done from the time left; for example, start 2000 and counter 1500 give
                // 0.25.
                currentPercent = 1 - ((counter * 1.0f) / start);
                if (startTime == 0)
                    startTime = System.currentTimeMillis();


                invalidate();
                long nextFrameStartTime = System.currentTimeMillis();
                // Counts down by real elapsed time, so slow frames still finish near the set
                // duration.
                counter -= nextFrameStartTime - startTime;
                startTime = nextFrameStartTime;

                if (counter >= 0) {
                    // startTime was just set to now, so this is 0 and the wait becomes frameDelay,
                    // 100 ms.
                    long nextFrameDelay = nextFrameStartTime - startTime;
                    if (nextFrameDelay < frameDelay) {
                        nextFrameDelay = frameDelay;
                    }
                    animationInProgress = true;
                    handler.postDelayed(updateAnimation, nextFrameDelay);
                } else if (currentPercent < 1) {
                    // Finish animation...
                    currentPercent = 1;
                    // One more run redraws the fully revealed image; counter stays negative and
                    // the fraction is then at least 1, so it doesn't repost again.
                    handler.postDelayed(updateAnimation, 0);
                    animationInProgress = false;
                }
            } catch (Exception ex){}
        }
    };

    public AnimatedPrintImageView(Context ctx) {
    	this(ctx, null);
    }

    public AnimatedPrintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedPrintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (!isLandscape) {
            // Portrait reveals from the top down: at 0.25 with height 400, only rows 0 to 100
            // draw.
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight() * currentPercent);
        } else {
            // Landscape reveals from the right edge leftward: at 0.25 with width 800, only x from
            // 600 to 800 draws.
            canvas.clipRect(canvas.getWidth() * (1 - currentPercent), 0, canvas.getWidth(), canvas.getHeight());
        }
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Resets progress and starts after delay ms; newCounter is the duration in milliseconds.
     */
    public void startAnimation(int newCounter, int delay) {
        counter = newCounter; // counter indicates number of millisecond left to update screen
        start = newCounter;
        currentPercent = 0;
        startTime = 0;
        handler.postDelayed(updateAnimation, delay);
    }

    public boolean animationInProgress() {
        return animationInProgress;
    }

    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }
}
