/*
 * A clickable vertical layout with a square icon View above a text label, whose icon swaps between
 * a push and a pull drawable. The attribute constructors build the children first, then read text,
 * drawables, pushed state and colour from XML. setPushed sets a lasting state, while a touch
 * listener gives momentary feedback on press and release. Under a layout editor no children are
 * created.
 */
package com.calravio.pickit.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.lang.reflect.Field;

public class ButtonWithText extends LinearLayout {
	int selectedColor = 0xFF007AFF, unselectedColor = 0xFFFFFFFF;
	boolean pushed = false;
	TextView textView;
	View view;
	int pushID, pullID;
	int textColor = 0xFFFFFFFF;

	public ButtonWithText(Context ctx) {
		super(ctx);
		if (!isInEditMode()) {
			init(ctx);
		}
	}

	public ButtonWithText(Context context, AttributeSet attributes) {
		super(context, attributes);
		if (!isInEditMode()) {
			init(context, attributes);
		}
	}

	public ButtonWithText(Context context, AttributeSet attrs,
			int defaultStyles) {
		super(context, attrs, defaultStyles);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	/**
	 * Builds the icon and then the label; init(Context, AttributeSet) relies on both existing.
	 */
	void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setClickable(true);
		view = new View(context);
        int side = (int) getResources().getDimension(R.dimen.action_btn_size);
		LayoutParams lp = new LayoutParams(side, side);
		view.setLayoutParams(lp);
		addView(view);

		textView = new TextView(context);
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp2.topMargin = (int) getResources().getDimension(R.dimen.action_btn_internal_margin);
		textView.setLayoutParams(lp2);
		textView.setTextColor(textColor);
		// The font file is read from assets for every instance.
		Typeface face = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");
        textView.setTypeface(face);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_btn_font_size));
        textView.setText("...");

		addView(textView);
	}

	public void setPushed(boolean newPushed) {
		pushed = newPushed;
		// When app_name matches the fixed name, ignoring case, the whole button and the label
		// recolour too; otherwise only the icon changes.
		if (pushed) {
			if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
				setBackgroundColor(Color.rgb(48,133,222));
				textView.setTextColor(Color.rgb(255,255,255));
				view.setBackgroundResource(pushID);
			}
			else {
				view.setBackgroundResource(pushID);
			}
		} else {
			if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
				setBackgroundColor(Color.rgb(255,255,255));
				// The unpushed state restores the current textColor, which setColor can change.
				textView.setTextColor(textColor);
				view.setBackgroundResource(pullID);
			}
			else {
				view.setBackgroundResource(pullID);
			}
		}
	}
	/**
	 * Takes the pull drawable first, then the push drawable; the current pushed state is reapplied
	 * with the new drawables.
	 */
	public void replacePushPull(int replacePull, int replacePush) {
		pushID = replacePush;
		pullID = replacePull;
		setPushed(pushed);
	}

	void init(Context context, AttributeSet attrs) {
		init(context);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ButtonWithText);
		String text = a.getString(R.styleable.ButtonWithText_text);
		if (text != null) {
			textView.setText(text);
		}
		// Missing attributes fall back to the close button drawables.
		pushID = a.getResourceId(R.styleable.ButtonWithText_image_push, R.drawable.close_btn_push);
		pullID = a.getResourceId(R.styleable.ButtonWithText_image_pull, R.drawable.close_btn_pull);
		pushed = a.getBoolean(R.styleable.ButtonWithText_pushed, false);
		// textColor must be set before setPushed below, whose unpushed branch reuses it.
		textColor = a.getColor(R.styleable.ButtonWithText_textColor,getResources().getColor(R.color.color_title_text));
        textView.setTextColor(textColor);
		
		// Use the layout's own gravity for the label, read via reflection
		int mGravity = Gravity.CENTER;
		try
		{
			// Reads LinearLayout's private gravity field on this instance; if the field isn't
			// found, the label stays CENTER.
			final Field mGravityf = LinearLayout.class.getDeclaredField("mGravity");
			mGravityf.setAccessible(true);
			mGravity = mGravityf.getInt(ButtonWithText.this);
		}
		catch (NoSuchFieldException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		textView.setGravity(mGravity);
        view.setBackgroundResource(pullID);
        // Applies the XML pushed state, overriding the pull background set just above.
        setPushed(pushed);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move show the push drawable and the pressed text colour; up and cancel
                // restore the pull drawable and textColor.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        view.setBackgroundResource(pullID);
                        textView.setTextColor(textColor);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN :
                    case MotionEvent.ACTION_MOVE: {
                        view.setBackgroundResource(pushID);
                        textView.setTextColor(getResources().getColor(R.color.color_title_text_push));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        view.setBackgroundResource(pullID);
                        textView.setTextColor(textColor);
                        break;
                    }
                }
                // Returning false lets the normal click handling still run.
                return false;
            }
        });

    }

	public void setText(String text) {
		textView.setText(text);
	}

	public String getText() {
		return textView.getText().toString();
	}

	/**
	 * Also stored, so touch release and unpushing keep this colour.
	 */
	public void setColor(int color) {
        textColor = color;
		textView.setTextColor(color);
	}
}
