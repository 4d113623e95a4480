/*
 * Holds collage templates parsed from a JSON file and maps their layers onto the screen.
 * readFromJSON appends one Collage per template to a list the caller passes in. Each template has
 * a size in template units, a type, icon paths and layers, and each layer has a center, size,
 * angle and border. calculateRelative then scales every layer into screen pixels and adds an
 * offset. It keeps the ratios and offsets so other code can map screen positions back to template
 * units. Layer also has runtime fields (bitmap, views, buttons) that are set outside this file.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Collage {

    /**
     * The collage type stays FIXED when a template has no collageType key. The ID type uses one
     * icon file for both the pressed and the released state, and FREE layers are mapped back from
     * screen geometry when the collage is rendered.
     */
    public static final int COLLAGE_TYPE_FIXED = 0;
    public static final int COLLAGE_TYPE_FREE = 1;
    public static final int COLLAGE_TYPE_ID = 2;

    /**
     * center, width, height and angle are in template units as read from JSON. The relative fields
     * hold the same layer in screen pixels once calculateRelative has run.
     */
    class Layer {

        Point center = new Point();
        int width, height, borderSize;
        float angle;
        int borderColor = Color.WHITE;

        // runtime params
        Point relativeCenter = new Point();
        int relativeWidth, relativeHeight;
        String bitmapFileName = null;
        Bitmap bitmap = null;
        int padding = 0;
        View bitmapView;
        View borderView;
        Button rescaleButton;
        Button rotateButton;
        Button deleteButton;
        ImageButton addImagebutton;
        int sizeX;
        int sizeY;
        int index; // place in the JSON: a touch moves the layer to the end of layers, its imagelist slot stays

    }

    /**
     * width and height are the template size in template units. calculateRelative divides by them,
     * so they must be non-zero before it is called.
     */
    int width, height, collageType = COLLAGE_TYPE_FIXED;
    String iconPull, iconPush, title;
    List<Layer> layers = new ArrayList<Layer>();

    // runtime params
    float ratioW, ratioH;
    int xOffset, yOffset;
    ImageButton imageButton;

    /**
     * Each axis is scaled on its own and truncated to int. Example: template 1200x1800 shown at
     * 600x900 with offset (20,10) gives ratios 0.5 and 0.5; a layer centred at (300,400) with
     * width 400 maps to center (170,210) and relativeWidth 200.
     */
    void calculateRelative(int relativeCollageWidth,
                           int relativeCollageHeight, int xOffset, int yOffset) {
        ratioW = ((float) relativeCollageWidth) / (float) width;
        ratioH = ((float) relativeCollageHeight) / (float) height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        for (Layer layer : layers) {
            layer.relativeCenter.x = (int) (layer.center.x * ratioW)
                    + xOffset;
            layer.relativeCenter.y = (int) (layer.center.y * ratioH)
                    + yOffset;
            layer.relativeWidth = (int) (layer.width * ratioW);
            layer.relativeHeight = (int) (layer.height * ratioH);
            Log.d("test", "Relative Layer: " + layer.relativeCenter + ", "
                    + layer.relativeWidth + ", " + layer.relativeHeight + ", "
                    + layer.angle);
        }
    }

    /**
     * Returns false when the name is null or when reading or parsing throws. Templates parsed
     * before the failure stay in the list, so on false the list can still hold some entries.
     */
    public static boolean readFromJSON(Context context,
                                       List<Collage> collages, String jsonFileName) {
        if (jsonFileName == null) {
            return false;
        }
        try {
            File file = new File(jsonFileName);
            // The JSON file's folder is the base for the icon paths built below.
            File folder = file.getParentFile();
            String content = Utils.getStringFromStream(new FileInputStream(
                    jsonFileName));
            JSONObject jsonObj = new JSONObject(content);
            JSONArray templates = jsonObj.getJSONArray("templates");
            for (int i = 0; i < templates.length(); i++) {
                JSONObject templatesJSON = templates.getJSONObject(i);
                Collage collage = new Collage();
                // collageType is optional; when the key is missing the exception is ignored and
                // the FIXED default stays.
                try {
                    collage.collageType = templatesJSON.getInt("collageType");
                } catch (JSONException e) {

                }

                String iconName = templatesJSON.getString("icon");

                // ID templates use "<icon>.png" for both states. Other types use "<icon>_pull.png"
                // and "<icon>_push.png", the icons for released and pressed.
                if (collage.collageType == COLLAGE_TYPE_ID) {
                    collage.iconPull = folder + File.separator + iconName + ".png";
                    collage.iconPush = folder + File.separator + iconName + ".png";
                } else {
                    collage.iconPull = folder + File.separator + iconName + "_pull.png";
                    collage.iconPush = folder + File.separator + iconName + "_push.png";
                }

                collage.title = templatesJSON.getString("title");
                collage.width = templatesJSON.getInt("width");
                collage.height = templatesJSON.getInt("height");
                JSONArray layers = templatesJSON.getJSONArray("layer");
                for (int j = 0; j < layers.length(); j++) {
                    JSONObject layerJSON = layers.getJSONObject(j);
                    Collage.Layer layer = collage.new Layer();
                    layer.index = j;
                    layer.width = layerJSON.getInt("layerWidth");
                    layer.height = layerJSON.getInt("layerHeight");
                    // If the center keys are missing, the center is taken from the top-left corner
                    // plus half the size, using integer division. Example: topLeftX 100 and width
                    // 301 give 100 + 150 = 250.
                    try {
                        layer.center.x = layerJSON.getInt("layerCenterX");
                        layer.center.y = layerJSON.getInt("layerCenterY");
                    } catch (JSONException e) {
                        layer.center.x = (layerJSON.getInt("layerTopLeftX") + layer.width / 2);
                        layer.center.y = (layerJSON.getInt("layerTopLeftY") + layer.height / 2);
                    }

                    // The angle is optional and falls back to 0 on any exception, including a
                    // missing key.
                    try {
                        layer.angle = (float) layerJSON.getDouble("layerAngle");
                    } catch (Exception e) {
                        layer.angle = 0;
                    }
                    layer.bitmap = null;

                    // The border width is not read from JSON. Every layer gets the same pixel
                    // value from the dimension resource.
                    layer.borderSize = (int) context.getResources().getDimension(
                            R.dimen.collage_default_border_width);

                    Log.d("test", "Layer: " + layer.center + ", "
                            + layer.width + ", " + layer.height + ", "
                            + layer.angle);
                    collage.layers.add(layer);
                }
                collages.add(collage);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
