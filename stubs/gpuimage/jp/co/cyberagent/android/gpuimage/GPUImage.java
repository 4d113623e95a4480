// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), a GPU renderer that cannot run here (no OpenGL ES on
// this JVM): it holds the image and the filter and "applies" the filter by handing the pixels on unchanged (a copy
// of the input).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap currentBitmap;

    /**
     * Context unused; the library throws here without OpenGL ES 2.0.
     */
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

    public void deleteImage() {
        currentBitmap = null;
    }
}
