// Stand-in for GPUImageSaturationFilter (jp.co.cyberagent.android.gpuimage), GPUImage's saturation adjustment shader,
// which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on
// unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation;

    public GPUImageSaturationFilter() {
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
