// Stand-in for GPUImageSharpenFilter (jp.co.cyberagent.android.gpuimage), GPUImage's sharpening shader, which cannot
// run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness;

    public GPUImageSharpenFilter() {
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
