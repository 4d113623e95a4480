package com.calravio.pickit.preview.decorate;

import android.graphics.Typeface;

/** A font choice of the text popup: its name and the typeface/style it is drawn with **/
public class Font {

	String name;
	Typeface typeface;
	/**
	 * A Typeface style constant, applied together with typeface.
	 */
	int style;

	public Font(String name, Typeface typeface, int style) {
		this.name = name;
		this.typeface = typeface;
		this.style = style;
	}
}
