// Stand-in for GPUImageView (jp.co.cyberagent.android.gpuimage), GPUImage's OpenGL view, which cannot run here (no
// OpenGL ES on this JVM): a plain ImageView that shows the image it is given; its filter hands the pixels on
// unchanged, so the image is shown as it is.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        // CENTER_INSIDE: the whole image, scaled to fit and centred
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        invalidate();
    }
}
