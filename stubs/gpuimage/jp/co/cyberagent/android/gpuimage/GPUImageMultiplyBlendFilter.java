// Stand-in for GPUImageMultiplyBlendFilter (jp.co.cyberagent.android.gpuimage), GPUImage's multiply blend with a
// second image shader, which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands
// the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageMultiplyBlendFilter extends GPUImageFilter {

    private Bitmap bitmap;

    public GPUImageMultiplyBlendFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
