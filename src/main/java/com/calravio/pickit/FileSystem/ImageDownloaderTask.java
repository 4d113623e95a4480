/*
 * Fetches one file's thumbnail on a background thread and puts it in a row's image view. Bytes
 * come from the static thumbStore when present. Otherwise the task creates the static latch, asks
 * the gallery's print controller for the thumbnail and blocks until the gallery's handler counts
 * the latch down, then caches and decodes the controller's usbFileData. The decoded bitmap is also
 * stored on the entry for later binds.
 */
package com.calravio.pickit.FileSystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.PrintController.CalravioFile;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

class ImageDownloaderTask extends AsyncTask<CalravioFile, Void, Bitmap> {
    FileSystemGallery context;
    /**
     * Held weakly so a recycled or discarded row can be collected while the download runs.
     */
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(FileSystemGallery context, ImageView imageView) {
        this.context = context;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(CalravioFile... params) {
        return downloadBitmap(params[0]);
    }

    @Override
    // Once the image is downloaded, associates it to the imageView
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled or failed download shows the image_item placeholder in place of the progress
        // image.
        if (isCancelled())
            bitmap = null;

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.image_item));
            }
        }
    }

    private Bitmap downloadBitmap(CalravioFile file) {
        // stopOthers is checked before the request and again after the wait, so tasks stop once
        // the user leaves the screen or picks a file.
        if (context.stopOthers)
            return null;
        else
            try {
                if (file.bitmap == null) {
                    Log.d("test", "Downloading: " + file);
                    try {
                        String key = context.currentDirectory + "/" + file.filename;
                        if (FileSystemGallery.thumbStore.containsKey(key)) {
                            byte[] imageData = FileSystemGallery.thumbStore.get(key);
                            file.bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        } else {
                            // The latch has to exist before the request is sent; otherwise the
                            // handler's count-down for the reply could arrive with no latch to
                            // release, and the wait would never end.
                            FileSystemGallery.latch = new CountDownLatch(1);
                            if (context.stopOthers)
                                return null;
                            context.pc.fileSystemGet(context.currentDirectory, file, true);
                            FileSystemGallery.latch.await();
                            if (context.stopOthers)
                                return null;
                            // Clearing the latch lets a later file selection through message 4 be
                            // requested directly.
                            FileSystemGallery.latch = null;

                            FileSystemGallery.thumbStore.put(key, context.pc.usbFileData);
                            file.bitmap = BitmapFactory.decodeByteArray(context.pc.usbFileData, 0, context.pc.usbFileData.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reported to the gallery as code 2, which also counts the latch down.
                        context.handler.sendEmptyMessage(2);
                    }
                }
                return file.bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }
}
