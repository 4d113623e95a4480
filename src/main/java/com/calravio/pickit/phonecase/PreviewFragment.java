package com.calravio.pickit.phonecase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;

public class PreviewFragment extends Fragment {

    static final int MESSAGE_PREPARE_DONE = 1;
    static final int MESSAGE_START_PRINT = 4;

    String path;
    Handler handler;
    Context context;
    ImageView previewView;

    // The picture cut to the print size, and the same with the case drawn over it
    Bitmap printBitmap;
    Bitmap previewBitmap;

    public PreviewFragment() {
    }

    public PreviewFragment(String path) {
        this.path = path;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_preview,
                container, false);
        previewView = (ImageView) v.findViewById(R.id.imageview_phonecase_preview);
        context = getActivity().getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                preparePreview();
                if (handler != null) {
                    handler.sendEmptyMessage(MESSAGE_PREPARE_DONE);
                }
            }
        }).start();

        return v;
    }

    public void updateViews() {
        if (previewView != null) {
            previewView.setImageBitmap(previewBitmap);
        }
    }

    void preparePreview() {
        try {
            String sourcePath = getSourceFile();
            Log.d("test", "Phonecase picture: " + path + " -> " + sourcePath);
            if (sourcePath == null) {
                return;
            }
            printBitmap = loadPrintBitmap(sourcePath, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
            if (printBitmap == null) {
                return;
            }

            previewBitmap = printBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap crop = getCaseCrop();
            if (crop != null) {
                // The case is fitted into the print and centered, as the print status screen shows it
                float scale = Math.min((float) previewBitmap.getWidth() / crop.getWidth(),
                        (float) previewBitmap.getHeight() / crop.getHeight());
                int w = (int) (crop.getWidth() * scale);
                int h = (int) (crop.getHeight() * scale);
                int left = (previewBitmap.getWidth() - w) / 2;
                int top = (previewBitmap.getHeight() - h) / 2;
                Canvas canvas = new Canvas(previewBitmap);
                canvas.drawBitmap(crop, null, new Rect(left, top, left + w, top + h),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // A local file stays as it is; anything else is an image of the case server
    String getSourceFile() {
        if (path == null) {
            return null;
        }
        if (new File(path).exists()) {
            return path;
        }
        try {
            byte[] data = Utils.getDataFromUrl(Phonecase.GET_IMAGE_URL + path);
            if (data == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), "phonecase_source");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Downloads the case image of the selected phone and keeps it as <cacheDir>/crop.png
    Bitmap getCaseCrop() {
        File cropFile = new File(context.getCacheDir(), "crop.png");
        cropFile.delete();
        try {
            byte[] data = Utils.getDataFromUrl(Phonecase.GET_IMAGE_URL + Phonecase.phoneCaseCropImage);
            if (data == null) {
                return null;
            }
            Bitmap crop = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (crop == null) {
                return null;
            }
            FileOutputStream out = new FileOutputStream(cropFile);
            try {
                crop.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return crop;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Decodes the picture turned by its EXIF orientation and cut to width x height from its center
    Bitmap loadPrintBitmap(String file, int width, int height) {
        int degrees = 0;
        int orientation = Utils.getOrientation(file);
        if (orientation == 6) {
            degrees = 90;
        } else if (orientation == 3) {
            degrees = 180;
        } else if (orientation == 8) {
            degrees = 270;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, o);
        int srcW = o.outWidth, srcH = o.outHeight;
        if (degrees == 90 || degrees == 270) {
            srcW = o.outHeight;
            srcH = o.outWidth;
        }
        if (srcW <= 0 || srcH <= 0) {
            return null;
        }
        int sample = 1;
        while (srcW / (sample * 2) >= width && srcH / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap picture = BitmapFactory.decodeFile(file, o2);
        if (picture == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        float scale = Math.max((float) width / turned.getWidth(), (float) height / turned.getHeight());
        Matrix fit = new Matrix();
        fit.postScale(scale, scale);
        fit.postTranslate((width - turned.getWidth() * scale) / 2, (height - turned.getHeight() * scale) / 2);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(turned, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public void preparePrint(final P2PService.PrinterDevice device) {
        final int copies = ((PhonecaseImageSelect) getActivity()).printDialog.getCopies();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (printBitmap == null) {
                    handler.sendEmptyMessage(MESSAGE_PREPARE_DONE);
                    return;
                }
                try {
                    File printFile = new File(context.getCacheDir(), "phonecase_print.jpg");
                    FileOutputStream out = new FileOutputStream(printFile);
                    printBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();

                    Utils.preparePrint1(printFile.getAbsolutePath(), printFile.getAbsolutePath(),
                            Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT,
                            Utils.getOrientation(printFile.getAbsolutePath()), Constants.sharpenMethod);

                    PrintService.addPrintJob(printFile.getAbsolutePath(), copies, device, 0);
                    handler.sendEmptyMessage(MESSAGE_START_PRINT);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // no job was queued: the screen stays, with an error
                    handler.sendMessage(handler.obtainMessage(MESSAGE_START_PRINT, 1, 0));
                }
            }
        }).start();
    }
}
