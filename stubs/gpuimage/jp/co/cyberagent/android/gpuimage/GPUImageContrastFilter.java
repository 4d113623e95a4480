// Stand-in for GPUImageContrastFilter (jp.co.cyberagent.android.gpuimage), GPUImage's contrast adjustment shader,
// which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on
// unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast;

    public GPUImageContrastFilter() {
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
