// Stand-in for GPUImagePosterizeFilter (jp.co.cyberagent.android.gpuimage), GPUImage's posterize effect shader, which
// cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePosterizeFilter extends GPUImageFilter {

    private int colorLevels;

    public GPUImagePosterizeFilter() {
    }

    public void setColorLevels(int colorLevels) {
        this.colorLevels = colorLevels;
    }
}
