// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), a GPU renderer that cannot run here (no OpenGL ES on
// this JVM): it holds the image and the filter, "applies" the filter by handing the pixels on unchanged (a copy of
// the input), and saves the image as a JPEG under the external Pictures folder as GPUImage does.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap currentBitmap;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(currentBitmap);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return filter.apply(bitmap);
    }

    /**
     * Writes the filtered image as a JPEG to Pictures/folderName/fileName and calls the listener with its Uri on
     * the main thread.
     */
    public void saveToPictures(String folderName, String fileName, final OnPictureSavedListener listener) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File file = new File(path, folderName + "/" + fileName);
        Bitmap result = getBitmapWithFilterApplied();
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                result.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureSaved(Uri.fromFile(file));
                }
            });
        }
    }

    public void deleteImage() {
        currentBitmap = null;
    }
}
