// Stand-in for GPUImageToneCurveFilter (jp.co.cyberagent.android.gpuimage), GPUImage's tone curve shader, which
// cannot run here (no OpenGL ES on this JVM): it keeps the settings it is given and hands the pixels on unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] redControlPoints;
    private PointF[] blueControlPoints;
    private PointF[] rgbCompositeControlPoints;

    public GPUImageToneCurveFilter() {
    }

    public void setRedControlPoints(PointF[] redControlPoints) {
        this.redControlPoints = redControlPoints;
    }

    public void setBlueControlPoints(PointF[] blueControlPoints) {
        this.blueControlPoints = blueControlPoints;
    }

    public void setRgbCompositeControlPoints(PointF[] rgbCompositeControlPoints) {
        this.rgbCompositeControlPoints = rgbCompositeControlPoints;
    }
}
