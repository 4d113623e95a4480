// Stand-in for GPUImageSepiaFilter (jp.co.cyberagent.android.gpuimage), GPUImage's sepia tone shader, which cannot
// run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

    private float intensity;

    public GPUImageSepiaFilter() {
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
