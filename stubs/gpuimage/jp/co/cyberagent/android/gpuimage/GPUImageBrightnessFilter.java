// Stand-in for GPUImageBrightnessFilter (jp.co.cyberagent.android.gpuimage), GPUImage's brightness adjustment shader,
// which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on
// unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness;

    public GPUImageBrightnessFilter() {
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
