/*
 * Loads greeting-card template descriptions from a JSON file into GreetingTemplate objects.
 * readFromJSON reads the whole file, takes its "templates" array and, for each entry, fills the
 * title, image paths resolved against the JSON file's directory, sizes, overlay placement and the
 * first element of its "layer" array. From that layer's bottom edge it derives a rotation angle in
 * degrees, then appends the template to the caller's list.
 */
package com.calravio.pickit.preview.templates;

import android.content.Context;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreetingTemplate
{
	class Layer
	{
		String borderColor;
		double borderWidth;
		double layerAngle;
		double layerBottomLeftX;
		double layerBottomLeftY;
		double layerBottomRightX;
		double layerBottomRightY;
		double layerHeight;
		double layerTopLeftX;
		double layerTopLeftY;
		double layerTopRightX;
		double layerTopRightY;
		double layerWidth;
	}

	String baseImage;
	double height;
	String icon;
	Layer layer;
	double overlayHeight;
	String overlayImage;
	double overlayTopLeftX;
	double overlayTopLeftY;
	double overlayWidth;
	String title;
	double width;

	/**
	 * Returns false when path is null or reading, parsing or walking the array throws; entries
	 * added before such a failure stay in outList.
	 */
	public static boolean readFromJSON(Context context, List<GreetingTemplate> outList, String path)
	{
		try
		{
			if (path == null)
				return false;
			File f = new File(path);
			// Image names in the JSON are relative to this directory and are joined to it below.
			final File dir = f.getParentFile();

			InputStream stream = new FileInputStream(path);
			String jsonString = Utils.getStringFromStream(stream);
			Log.d("test", jsonString);
			JSONObject  root = new JSONObject(jsonString);
			JSONArray templates = root.getJSONArray("templates");
			try
			{
				for (int i = 0; i < templates.length(); i++)
				{
					JSONObject rootElement = templates.getJSONObject(i);
					GreetingTemplate t = new GreetingTemplate ();
					try
					{
						t.title = rootElement.getString("title");
					    t.icon = dir + File.separator +  rootElement.getString("icon");
					    // Only the base image name gets ".png" appended; icon and overlay names
					    // are used as written.
					    t.baseImage = dir + File.separator + (rootElement.getString("baseimage")  + ".png");
					    t.width = rootElement.getDouble("width");
					    t.height = rootElement.getDouble("height");
					    t.overlayImage = dir + File.separator + rootElement.getString("overlayimage");
					    t.overlayWidth = rootElement.getDouble("OverlayWidth");
					    t.overlayHeight = rootElement.getDouble("OverlayHeight");
					    t.overlayTopLeftX = rootElement.getDouble("OverlayTopLeftX");
					    t.overlayTopLeftY = rootElement.getDouble("OverlayTopLeftY");
					    JSONArray layers = rootElement.getJSONArray("layer");
					    // Layer is an inner class, so it needs the enclosing template t to be
					    // created.
					    Layer layer = t.new Layer();
					    // Only the first element of "layer" is read; further elements are ignored.
					    layer.layerWidth = layers.getJSONObject(0).getDouble("layerwidth");
					    layer.layerHeight = layers.getJSONObject(0).getDouble("layerheight");
					    layer.layerTopLeftX = layers.getJSONObject(0).getDouble("layertopleftx");
					    layer.layerTopLeftY = layers.getJSONObject(0).getDouble("layertoplefty");
					    layer.layerTopRightX = layers.getJSONObject(0).getDouble("layertoprightx");
					    layer.layerTopRightY = layers.getJSONObject(0).getDouble("layertoprighty");
					    layer.layerBottomLeftX = layers.getJSONObject(0).getDouble("layerbottomleftx");
					    layer.layerBottomLeftY = layers.getJSONObject(0).getDouble("layerbottomlefty");
					    layer.layerBottomRightX = layers.getJSONObject(0).getDouble("layerbottomrightx");
					    layer.layerBottomRightY = layers.getJSONObject(0).getDouble("layerbottomrighty");
					    layer.borderWidth = layers.getJSONObject(0).getDouble("borderwidth");
					    layer.borderColor = layers.getJSONObject(0).getString("bordercolor");
					    // Corner coordinates are truncated to int before the angle is computed.
					    int BottomL2BR_x = (int)(layer.layerBottomRightX - layer.layerBottomLeftX);
				        int BottomL2BR_y= (int)(layer.layerBottomRightY - layer.layerBottomLeftY);
				        int PF_x = (int)(layer.layerBottomRightX - layer.layerBottomLeftX);
				        int PF_y = 0;
				        // The second vector is the edge's horizontal projection, so the cosine is
				        // |dx|/edge length and the angle lies in 0 to 90 degrees; e.g. bottom-left
				        // (0,0), bottom-right (100,100) gives 10000/(141.42*100), about 0.707, so
				        // 45 degrees.
				        int dotp = BottomL2BR_x * PF_x  +  BottomL2BR_y * PF_y;
				        double len1 = Math.sqrt(BottomL2BR_x *  BottomL2BR_x + BottomL2BR_y * BottomL2BR_y);
				        double len2 = Math.sqrt(PF_x *  PF_x + PF_y * PF_y);
				        layer.layerAngle = Math.acos(dotp/(len1 * len2)) * 180.0 / Math.PI;
				        // The sign comes from which end is lower: left (0,100), right (100,0)
				        // turns 45 into -45.
				        if(layer.layerBottomLeftY > layer.layerBottomRightY)
				            layer.layerAngle = -layer.layerAngle;
					    t.layer = layer;

					}
					catch (JSONException ex)
					{
						// an entry with missing keys is still added with the fields read so far
					}
					outList.add(t);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
