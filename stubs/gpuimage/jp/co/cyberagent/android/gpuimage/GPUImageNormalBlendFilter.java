// Stand-in for GPUImageNormalBlendFilter (jp.co.cyberagent.android.gpuimage), GPUImage's normal blend of a second
// image over the input shader, which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given
// and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageNormalBlendFilter extends GPUImageFilter {

    private Bitmap bitmap;

    public GPUImageNormalBlendFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
