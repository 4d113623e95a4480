/*
 * Plays a local video, given by path, in a TextureView with a seek bar, play/pause and frame-step
 * controls, and a horizontal strip of thumbnails sampled along the video. onCreate reads the path,
 * builds a byte-bounded frame cache and starts a frame loader that shares a queue with the
 * thumbnail adapter. setupVideo then reads size, duration and rotation on a worker thread and
 * posts back to size the view and attach the adapter. The MediaPlayer is created only when the
 * texture surface becomes available, so the handlers that touch it rely on that having happened.
 * Printing grabs the shown frame, writes it as a JPEG on a thread, and the handler either opens
 * the preview screen or reports an error.
 */
package com.calravio.pickit.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.preview.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
        TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private TextureView videoView;
    RelativeLayout progressBar = null;
    FrameLayout videoFrame = null;
    /**
     * Taken from the first decoded frame in setupVideo on a worker thread; both are zero until
     * then.
     */
    float videoWidth, videoHeight;
    /**
     * Degrees from the "rotate" metadata, or 0 when that key is missing or not a number.
     */
    int rotation;
    /**
     * Static, so it keeps its value across instances when a later intent carries no "Path" extra.
     */
    static String videoPath;
    /**
     * Video length in milliseconds, since the thumbnail timestamps built from it are later divided
     * into millisecond seek targets.
     */
    long duration;
    SeekBar seekBar;
    /**
     * Set by previousFrame so that the next seek completion plays briefly and then pauses.
     */
    boolean stopOnSeekComplete = false;
    TextView videoTime, videoTimeTotal;
    /**
     * Written by the print thread before it sends message 0, then read by the handler to pass on.
     */
    String resultFile;

    FFmpegMediaMetadataRetriever retriever;
    VideoFrameLoader videoFrameLoader;
    HorizontalListView videoFrameList;
    /**
     * The same queue instance is handed to both the frame loader and the adapter;
     * LinkedBlockingQueue tolerates access from several threads.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

    private LruCache<Long, VideoFrameItem> memoryCache;

    /**
     * One item per sampled timestamp, with position in microseconds; filled on the setupVideo
     * worker thread before the adapter is made.
     */
    List<VideoFrameItem> frames = new ArrayList<VideoFrameItem>();
    VideoFrameAdapter adapter = null;

    /**
     * Created on the main thread, so its messages and posted runnables run there; message 0 means
     * the frame was saved, any other value means it failed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Intent intent = new Intent();
                intent.setClass(VideoViewActivity.this, PreviewActivity.class);

                intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, resultFile);
                intent.putExtra("VideoPath", videoPath);
                // The preview screen always receives "0" as the time, whatever frame was shown.
                intent.putExtra("MicroSecond", "0");

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                // On success the spinner stays up; onResume hides it when the user returns.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(VideoViewActivity.this, "Error saving frame", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_view_new);
        findViewById(R.id.btn_preview_share).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_preview_download).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_preview_print).setOnClickListener(printClicked);
        findViewById(R.id.btn_preview_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoViewActivity.this.finish();
            }
        });

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        videoFrameList = (HorizontalListView) findViewById(R.id.video_scroll_frames);
        videoFrame = (FrameLayout) findViewById(R.id.video_frame);
        videoView = (TextureView) findViewById(R.id.video_player_view);
        videoTime = (TextView) findViewById(R.id.textview_video_time);
        videoTimeTotal = (TextView) findViewById(R.id.textview_video_time_total);
        videoView.setSurfaceTextureListener(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoPath = extras.getString("Path");
            Log.d("test", "Path is:" + videoPath);
            Log.d("test", "movieName: " + videoPath.substring(videoPath.lastIndexOf("/") + 1));
        }

        seekBar = (SeekBar) findViewById(R.id.video_player_seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        // Half of the app's memory class, in bytes
        final int memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // Half the memory class in bytes; for example, a 64 MB class gives 64 * 1024 * 1024 / 2 =
        // 33,554,432 bytes.
        final int cacheSize = memoryClass * 1024 * 1024 / 2;
        memoryCache = new LruCache<Long, VideoFrameItem>(cacheSize) {
            @Override
            protected int sizeOf(final Long key, final VideoFrameItem item) {
                // Entries are weighed by bitmap bytes; an item with no bitmap still counts as 1 so
                // it takes part in eviction.
                if (item.bitmap != null)
                    return item.bitmap.getRowBytes() * item.bitmap.getHeight();
                else
                    return 1;
            }
        };
        retriever = new FFmpegMediaMetadataRetriever();
        videoFrameLoader = new VideoFrameLoader(this, memoryCache, loadQueue, retriever);
        videoFrameLoader.start();
        setupVideo();

        videoFrameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Item positions are in microseconds and seekTo takes milliseconds, so 5,000,000
                // becomes 5000.
                long pos = frames.get(position).position / 1000;
                mediaPlayer.pause();
                mediaPlayer.seekTo((int) pos);
                updatePlayPause();
            }
        });

        // Hidden at once because setupVideo does its work on a background thread and does not
        // wait.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Posted tasks are removed before the player is released, so no pending update or pause
        // runs against a released player.
        videoFrameLoader.stop();
        memoryCache.evictAll();
        stopUpdate();
        handler.removeCallbacks(pauseVideoTask);
        // the player is made once the video's surface appears
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The cache is emptied on pause and the loader is resumed in onResume, so thumbnails are
        // decoded again after returning.
        videoFrameLoader.pause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            updatePlayPause();
        }
        memoryCache.evictAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        videoFrameLoader.resume();
        progressBar.setVisibility(View.GONE);
        super.onResume();
    }

    View.OnClickListener printClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pausing first keeps the grabbed bitmap on the frame the user sees.
            mediaPlayer.pause();
            updatePlayPause();

            progressBar.setVisibility(View.VISIBLE);
            // The bitmap is captured on the UI thread at the view's size; only the compression and
            // file write go to the background thread.
            final Bitmap bitmap = videoView.getBitmap();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        resultFile = Utils.getTempPreviewFilePath(VideoViewActivity.this);
                        FileOutputStream fileOutputStream = new FileOutputStream(resultFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                        bitmap.recycle();

                        fileOutputStream.flush();
                        fileOutputStream.close();
                        Utils.recycleSharedBitmap();
                        // Success returns here; any Exception or Error above falls through to
                        // message 1.
                        handler.sendEmptyMessage(0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    };

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Re-centres the view at the new size inside the frame.
        updateTextureViewSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A new player is built each time a surface becomes available, wrapping that texture in a
        // Surface.
        Surface s = new Surface(texture);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, Uri.parse(videoPath));
            mediaPlayer.setSurface(s);
            mediaPlayer.setLooping(true);
            // Preparation runs asynchronously; playback begins in onPrepared rather than here.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Time polling starts before the player is prepared; updateSeekbar only runs once
            // isPlaying is true.
            startUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the given size and position take effect: the transform is reset to identity and the
     * view is centred in videoFrame through its left and top margins, e.g. a 1080x1920 frame
     * holding a 1080x607 view gets margins 0 and 656.
     */
    private void updateTextureViewSize(int viewWidth, int viewHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (videoWidth > viewWidth && videoHeight > viewHeight) {
            scaleX = videoWidth / viewWidth;
            scaleY = videoHeight / viewHeight;
        } else if (videoWidth < viewWidth && videoHeight < viewHeight) {
            scaleY = viewWidth / videoWidth;
            scaleX = viewHeight / videoHeight;
        } else if (viewWidth > videoWidth) {
            scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight);
        } else if (viewHeight > videoHeight) {
            scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
        }

        // Pivot points at the view center
        int pivotPointX = viewWidth / 2;
        int pivotPointY = viewHeight / 2;

        Matrix matrix = new Matrix();
        videoView.setTransform(matrix);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        params.setMargins((videoFrame.getWidth() - viewWidth) / 2, (videoFrame.getHeight() - viewHeight) / 2, 0, 0);

        videoView.setLayoutParams(params);
    }

    void startUpdate() {
        // Removing before posting keeps a single polling chain even if called repeatedly.
        handler.removeCallbacks(updateTimeTask);
        handler.postDelayed(updateTimeTask, 100);
    }

    void stopUpdate() {
        handler.removeCallbacks(updateTimeTask);
    }

    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    updateSeekbar();
                }
                // Reposts every 100 ms even while paused; an exception thrown before this line
                // ends the chain.
                handler.postDelayed(this, 100);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Formats in UTC so the epoch date adds no offset, e.g. 3725 seconds gives "01:02:05";
     * durations of 24 hours or more wrap around.
     */
    private String ConvertSecondToHHMMString(int secondtTime) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);

        return df.format(new Date(secondtTime * 1000L));
    }

    void updateSeekbar() {
        long nTotalTime = 0, nCurTime = 0;
        nCurTime = mediaPlayer.getCurrentPosition();
        nTotalTime = mediaPlayer.getDuration();
        // Progress and max are both in milliseconds, which is also what onStopTrackingTouch passes
        // to seekTo.
        seekBar.setProgress((int) nCurTime);
        seekBar.setMax(mediaPlayer.getDuration());

        // The cast binds before the division, so 125,400 ms becomes 125 seconds, shown as
        // "00:02:05".
        int curSecond = (int) nCurTime / 1000;
        int totalSecond = (int) nTotalTime / 1000;
        String curTimeStr = ConvertSecondToHHMMString(curSecond);
        String totalTimeStr = ConvertSecondToHHMMString(totalSecond);
        videoTime.setText(curTimeStr);
        videoTimeTotal.setText(totalTimeStr);
    }


    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the thumb is released, not on every progress change.
        mediaPlayer.seekTo(seekBar.getProgress());
    }


    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        public void onSeekComplete(MediaPlayer mp) {
            // Clearing the flag first means only the seek started by previousFrame gets this
            // play-then-pause step, which lets the player render the new position.
            if (stopOnSeekComplete) {
                stopOnSeekComplete = false;
                mediaPlayer.start();
                handler.postDelayed(pauseVideoTask, 250);
            }
            updateSeekbar();
        }
    };

    private Runnable pauseVideoTask = new Runnable() {

        @Override
        public void run() {
            mediaPlayer.pause();
            updatePlayPause();
            updateSeekbar();
        }
    };

    /**
     * Steps back by seeking 750 ms before the current position, then relies on the seek-complete
     * listener to play 250 ms and pause.
     */
    public void previousFrame(View view) {
        stopOnSeekComplete = true;
        mediaPlayer.pause();
        updatePlayPause();
        {
            int pos = mediaPlayer.getCurrentPosition() - 750;
            mediaPlayer.seekTo(pos);
        }
    }

    public void nextFrame(View view) {
        // Steps forward by playing for 150 ms and then pausing through pauseVideoTask.
        mediaPlayer.start();
        handler.postDelayed(pauseVideoTask, 150);
    }

    /**
     * Picks the icon from the player's actual state, so it must be called after every start or
     * pause.
     */
    void updatePlayPause() {
        ImageView img = (ImageView) findViewById(R.id.videoPlayPause);
        if (mediaPlayer.isPlaying()) {
            img.setImageResource(R.drawable.pause);
        } else {
            img.setImageResource(R.drawable.play);
        }
    }

    public void pauseStart(View view) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPause();
    }

    /**
     * Metadata reads and frame decoding run off the UI thread; view changes are posted back
     * through videoFrame.post.
     */
    void setupVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    retriever.setDataSource("" + Uri.parse(new File(videoPath).toString()));
                    Bitmap bm = retriever.getFrameAtTime();
                    videoHeight = bm.getHeight();
                    videoWidth = bm.getWidth();
                    // A missing or non-numeric duration throws here, which is caught below and
                    // leaves the thumbnail strip without an adapter.
                    duration = Long.parseLong(retriever.extractMetadata("duration"));
                    bm.recycle();
                    try {
                        rotation = Integer.parseInt(retriever.extractMetadata("rotate"));
                    } catch (Exception e) {
                        rotation = 0;
                    }
                    Log.d("test", "Setup video: " + videoHeight + ", " + videoWidth + ", " + duration + ", " + rotation);
                    final long interval = 5000;
                    long tsInterval = interval;
                    // Samples every 5000 ms unless that yields fewer than five steps; for example,
                    // 60,000 ms gives 11 items (5000 to 55,000), while 20,000 ms gives a 4000 ms
                    // step and 4 items (4000 to 16,000), since the end time itself is excluded.
                    if (duration / tsInterval < 5) {
                        tsInterval = duration / 5;
                    }
                    for (long ts = tsInterval; ts < duration; ts += tsInterval) {
                        if (ts > duration) ts = duration;
                        VideoFrameItem f = new VideoFrameItem();
                        f.position = ts * 1000;
                        frames.add(f);
                    }
                    videoFrameLoader.setRotation(rotation);
                    adapter = new VideoFrameAdapter(VideoViewActivity.this, frames, loadQueue);
                    // Posted so that videoFrame has been laid out and reports its real width and
                    // height.
                    videoFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            int vfw = videoFrame.getWidth();
                            int vfh = videoFrame.getHeight();
                            // Fits the video's aspect ratio into the frame, e.g. a 1080-wide frame
                            // and a 1920x1080 video give a height of (int) (0.5625 * 1080) = 607.
                            if (videoWidth > videoHeight) {
                                vfh = (int) (videoHeight / videoWidth * vfw);
                            } else {
                                vfw = (int) (videoWidth / videoHeight * vfh);
                            }
                            // Quarter-turn rotations swap the fitted width and height.
                            if (rotation == 90 || rotation == 270) {
                                int t = vfh;
                                vfh = vfw;
                                vfw = t;
                            }

                            updateTextureViewSize(vfw, vfh);
                            // The adapter is attached only after the frames list is complete and
                            // the view is sized.
                            videoFrameList.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


}
