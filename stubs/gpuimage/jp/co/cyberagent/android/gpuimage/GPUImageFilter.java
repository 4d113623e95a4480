// Stand-in for GPUImageFilter (jp.co.cyberagent.android.gpuimage), the base of GPUImage's shader filters, which
// cannot run here (no OpenGL ES on this JVM): applying a filter hands the pixels on unchanged, as a new bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    Bitmap apply(Bitmap source) {
        return source.copy(source.getConfig(), true);
    }
}
