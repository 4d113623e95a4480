// Stand-in for GPUImageNormalBlendFilter (jp.co.cyberagent.android.gpuimage), GPUImage's normal blend of a second
// image over the input shader, which cannot run here (no OpenGL ES on this JVM): like the shader, it draws the second
// image, stretched over the whole input, on top of the input by its alpha (source-over).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GPUImageNormalBlendFilter extends GPUImageFilter {

    private Bitmap bitmap;

    public GPUImageNormalBlendFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    Bitmap apply(Bitmap source) {
        Bitmap result = super.apply(source);
        if (bitmap != null) {
            new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
