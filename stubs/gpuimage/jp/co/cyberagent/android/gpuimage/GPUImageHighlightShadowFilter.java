// Stand-in for GPUImageHighlightShadowFilter (jp.co.cyberagent.android.gpuimage), GPUImage's highlight/shadow
// adjustment shader, which cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands
// the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {

    private float highlights;
    private float shadows;

    public GPUImageHighlightShadowFilter() {
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }
}
