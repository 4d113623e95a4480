// Stand-in for GPUImageRGBFilter (jp.co.cyberagent.android.gpuimage), GPUImage's per-channel RGB scaling shader,
// which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on
// unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRGBFilter extends GPUImageFilter {

    private float red;
    private float green;
    private float blue;

    public GPUImageRGBFilter() {
    }

    public void setRed(float red) {
        this.red = red;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }
}
