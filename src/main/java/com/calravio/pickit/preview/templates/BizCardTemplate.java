/*
 * Holds one business-card template read from JSON: paths to its preview icon and base image, a
 * title, a type, a size and an ordered list of Layer entries. readFromJSON reads the whole file,
 * walks its "templates" array and appends one template per element to the caller's list, resolving
 * every file name against the directory holding the JSON file. Each Layer carries optional text
 * settings, an optional icon quadrilateral and an optional text-box quadrilateral with font and
 * limits, each group filled only when its marker key is present. A JSONException inside one
 * template's fields is contained to that template; other exceptions end the whole read with false.
 */
package com.calravio.pickit.preview.templates;

import android.content.Context;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizCardTemplate {
    /**
     * Both paths are built by readFromJSON from the JSON file's directory and the name given in
     * the entry.
     */
    String templateIcon;
    String baseImage;
    String title;
    int templateType;
    double width;
    double height;

    /**
     * Non-static inner class, so each Layer is created through its owning template, as
     * template.new Layer() does; fields whose key group is absent keep Java defaults of 0, 0.0 or
     * null.
     */
    class Layer {
        int type;
        String textColor;
        int textAlignment;
        int maxLines;
        String icon;
        double iconWidth;
        double iconHeight;
        /**
         * The four icon corners are stored one by one rather than as a rectangle, so the file may
         * describe any quadrilateral.
         */
        double iconTopLeftX;
        double iconTopLeftY;
        double iconTopRightX;
        double iconTopRightY;
        double iconBottomLeftX;
        double iconBottomLeftY;
        double iconBottomRightX;
        double iconBottomRightY;
        double layerTopLeftX;
        double layerTopLeftY;
        double layerTopRightX;
        double layerTopRightY;
        double layerBottomLeftX;
        double layerBottomLeftY;
        double layerBottomRightX;
        double layerBottomRightY;
        double layerWidth;
        double layerHeight;
        String font;
        int textSize;
        int maxLength;
    }

    /**
     * Layers in the order they appear in the JSON array.
     */
    List<Layer> layerList = new ArrayList<Layer>();

    public static boolean readFromJSON(Context context,
                    List<BizCardTemplate>bizcardTemplateList, String jsonFile) {
       // A null path fails before any file access, so the caller's list is left untouched.
       if (jsonFile == null) {
            return false;
        }
        try {
            // Names are resolved against this directory: for a file at /data/t/templates.json,
            // icon a.png becomes /data/t/a.png.
            File templateDir = new File(jsonFile).getParentFile();
            InputStream stream = new FileInputStream(jsonFile);
            String payload = Utils.getStringFromStream(stream);
            Log.d("test", payload);
            JSONObject jsonRootObject = new JSONObject(payload);
            JSONArray templates = jsonRootObject.getJSONArray("templates");
            for ( int i = 0; i < templates.length(); i++) { // Parsing all templates....
                JSONObject templateJSON = templates.getJSONObject(i);
                BizCardTemplate template = new BizCardTemplate();
                // A JSONException in one template's fields is caught here; the partly filled
                // template is still appended below and parsing moves on to the next element.
                try {
                   template.templateType = templateJSON.getInt("templatetype");
                   template.title = templateJSON.getString("title");
                   String iconFile = templateJSON.getString("icon");
                   template.templateIcon = templateDir + File.separator + iconFile;
                   template.baseImage = templateDir + File.separator + templateJSON.getString("baseimage");
                   template.width = templateJSON.getDouble("width");
                   template.height = templateJSON.getDouble("height");
                   JSONArray layers = templateJSON.getJSONArray(("layers"));
                   for (int j = 0; j < layers.length(); j++) { // Parsing each layers of a template..
                       Layer layer = template.new Layer();
                       JSONObject layerJSON = layers.getJSONObject(j);
                       // textcolor, alignment and maxlines are each optional and independent of
                       // one another.
                       if (layerJSON.has("textcolor")) {
                          layer.textColor = layerJSON.getString("textcolor");
                       }
                       if (layerJSON.has("alignment")) {
                           layer.textAlignment = layerJSON.getInt("alignment");
                       }
                       if (layerJSON.has("maxlines")) {
                           layer.maxLines = layerJSON.getInt("maxlines");
                       }

                       // type is required; if it is missing, the exception ends this template's
                       // layer loop, and layers already added stay in layerList.
                       layer.type = layerJSON.getInt("type");

                       // layericon marks the icon group: once it is present all ten icon keys are
                       // required, since each getDouble throws on a missing key.
                       if (layerJSON.has("layericon")) {
                           String layerIcon = layerJSON.getString("layericon");
                           layer.icon = templateDir + File.separator + layerIcon;
                           layer.iconWidth = layerJSON.getDouble("iconwidth");
                           layer.iconHeight = layerJSON.getDouble("iconheight");
                           layer.iconTopLeftX = layerJSON.getDouble("icontopleftx");
                           layer.iconTopLeftY = layerJSON.getDouble("icontoplefty");
                           layer.iconTopRightX = layerJSON.getDouble("icontoprightx");
                           layer.iconTopRightY = layerJSON.getDouble("icontoprighty");
                           layer.iconBottomLeftX = layerJSON.getDouble("iconbottomleftx");
                           layer.iconBottomLeftY = layerJSON.getDouble("iconbottomlefty");
                           layer.iconBottomRightX = layerJSON.getDouble("iconbottomrightx");
                           layer.iconBottomRightY = layerJSON.getDouble("iconbottomrighty");
                       }

                       // layerwidth gates the text-box group the same way, including font,
                       // textsize and maxlength.
                       if (layerJSON.has("layerwidth")) {
                           layer.layerWidth = layerJSON.getDouble("layerwidth");
                           layer.layerHeight = layerJSON.getDouble("layerheight");
                           layer.layerTopLeftX = layerJSON.getDouble("layertopleftx");
                           layer.layerTopLeftY = layerJSON.getDouble("layertoplefty");
                           layer.layerTopRightX = layerJSON.getDouble("layertoprightx");
                           layer.layerTopRightY = layerJSON.getDouble("layertoprighty");
                           layer.layerBottomLeftX = layerJSON.getDouble("layerbottomleftx");
                           layer.layerBottomLeftY = layerJSON.getDouble("layerbottomlefty");
                           layer.layerBottomRightX = layerJSON.getDouble("layerbottomrightx");
                           layer.layerBottomRightY = layerJSON.getDouble("layerbottomrighty");

                           layer.font = layerJSON.getString("font");
                           layer.textSize = layerJSON.getInt("textsize");
                           layer.maxLength = layerJSON.getInt("maxlength");
                       }
                       template.layerList.add(layer);
                   }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                bizcardTemplateList.add(template);
            }
            // True once every element was visited, including elements whose fields failed to
            // parse.
            return true;
        } catch (Exception ex) {
           // Reached for an unreadable file, invalid JSON, a missing templates array or a
           // non-object element; templates appended before the failure remain in the list.
           ex.printStackTrace();
        }
        return false;
    }

}
