// Stand-in for GPUImageExposureFilter (jp.co.cyberagent.android.gpuimage), GPUImage's exposure adjustment shader,
// which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on
// unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure;

    public GPUImageExposureFilter() {
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
