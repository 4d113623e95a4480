// Stand-in for GPUImageGammaFilter (jp.co.cyberagent.android.gpuimage), GPUImage's gamma adjustment shader, which
// cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

    private float gamma;

    public GPUImageGammaFilter() {
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
