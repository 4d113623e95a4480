// Stand-in for GPUImageEmbossFilter (jp.co.cyberagent.android.gpuimage), GPUImage's emboss effect shader, which
// cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageEmbossFilter extends GPUImageFilter {

    private float intensity;

    public GPUImageEmbossFilter() {
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
