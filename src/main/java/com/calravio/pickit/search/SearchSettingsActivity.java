/*
 * Shows one checkbox per image search source and keeps the choices in a private preferences file.
 * readSettings loads the stored flags into public static fields, onCreate calls it and copies
 * those fields into the checkboxes, and onPause writes the checkbox states back. Only readSettings
 * refreshes the static fields, so other code must call it to see changed choices.
 */
package com.calravio.pickit.search;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.calravio.pickit.R;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

public class SearchSettingsActivity extends PickitActivity implements View.OnClickListener {

	ButtonWithText closeButton;
	ButtonWithText applyButton;
	ButtonWithText editButton;

	CheckBox checkBoxGoogle;
	CheckBox checkBoxPicasa;
	CheckBox checkBoxDuck;
	CheckBox checkBoxBing;
	CheckBox checkBoxFlickr;
	CheckBox checkBoxImgur;
	CheckBox checkBoxBaidu;

	/**
	 * Shared copy of the stored choices, filled only by readSettings; onPause saves the checkboxes
	 * but leaves these unchanged.
	 */
	public static boolean google;
	public static boolean picasa;
	public static boolean duck;
	public static boolean flickr;
	public static boolean bing;
	public static boolean imgur;
	public static boolean baidu;

	/**
	 * Name of the preferences file; its keys are the lower-case source names used in readSettings
	 * and onPause.
	 */
	public static final String searchSettingsFile = "search_settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_settings);

		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		// The apply button gets a label but is then hidden, as is the title text, so the close
		// button is the only working control in the title bar.
		applyButton.setText(getResources().getString(R.string.print));
        applyButton.setVisibility(View.GONE);
		View header = findViewById(R.id.textview_titlebar_text);
        header.setVisibility(View.GONE);

		// Must run before the checkboxes are set below, since they copy the static flags it fills.
		readSettings(this);

		checkBoxGoogle = (CheckBox)findViewById(R.id.checkbox_search_settings_google);
		checkBoxPicasa = (CheckBox)findViewById(R.id.checkbox_search_settings_picasa);
		checkBoxDuck = (CheckBox)findViewById(R.id.checkbox_search_settings_duck);
		checkBoxFlickr = (CheckBox)findViewById(R.id.checkbox_search_settings_flickr);
		checkBoxBing = (CheckBox)findViewById(R.id.checkbox_search_settings_bing);
		checkBoxImgur = (CheckBox)findViewById(R.id.checkbox_search_settings_imgur);
		checkBoxBaidu = (CheckBox)findViewById(R.id.checkbox_search_settings_baidu);

		checkBoxGoogle.setChecked(google);
		checkBoxPicasa.setChecked(picasa);
		checkBoxDuck.setChecked(duck);
		checkBoxFlickr.setChecked(flickr);
		checkBoxBing.setChecked(bing);
		checkBoxImgur.setChecked(imgur);
		checkBoxBaidu.setChecked(baidu);

	}

	/**
	 * A key that was never written falls back to its default: Google on, every other source off,
	 * so a fresh install searches Google only.
	 */
	public static void readSettings(Activity act){
		SharedPreferences prefs = act.getSharedPreferences(
				searchSettingsFile, act.MODE_PRIVATE);

		google = prefs.getBoolean("google", true);
		picasa = prefs.getBoolean("picasa", false);
		duck = prefs.getBoolean("duck", false);
		flickr = prefs.getBoolean("flickr", false);
		bing = prefs.getBoolean("bing", false);
		imgur = prefs.getBoolean("imgur", false);
		baidu = prefs.getBoolean("baidu", false);
	}

	@Override
	protected void onPause() {
		SharedPreferences prefs = getSharedPreferences(
				searchSettingsFile, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("google", checkBoxGoogle.isChecked());
		editor.putBoolean("picasa", checkBoxPicasa.isChecked());
		editor.putBoolean("duck", checkBoxDuck.isChecked());
		editor.putBoolean("flickr", checkBoxFlickr.isChecked());
		editor.putBoolean("bing", checkBoxBing.isChecked());
		editor.putBoolean("imgur", checkBoxImgur.isChecked());
		editor.putBoolean("baidu", checkBoxBaidu.isChecked());
		// commit saves synchronously, so the choices are stored by the time this method returns.
		editor.commit();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Sending both down and up events makes this act as a normal back press, so closing
			// goes through the same path as the hardware key, including onPause.
			case R.id.btn_titlebar_close:
				// Simulate a back key press
				dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			default:
				;
		}
	}

}
