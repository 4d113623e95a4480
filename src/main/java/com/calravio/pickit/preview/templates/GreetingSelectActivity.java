/*
 * Lets the user browse greeting templates listed in a JSON file named by the launching intent, and
 * choose one to edit. onCreate sets up the title-bar buttons and swipe handling, then a background
 * thread fills greetingTemplates through GreetingTemplate.readFromJSON and messages handler with
 * the outcome. The handler, on the UI thread, adds a page and a bullet for each template and hides
 * the progress overlay, or shows an error and finishes with RESULT_CANCELED. Page changes from
 * swipes or bullet taps go through changeItemSelected, which keeps currentItemSelected, the
 * highlighted bullet and the caption matched. Apply starts GreetingsEditActivity, whose result
 * onActivityResult relays to this screen's caller.
 */
package com.calravio.pickit.preview.templates;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.OnSwipeTouchListener;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.ArrayList;
import java.util.List;

public class GreetingSelectActivity extends PickitActivity  implements View.OnClickListener{

    /**
     * What codes handler receives from the loader thread; MESSAGE_JSON_LOAD_FAILED is the other
     * one.
     */
    static final int MESSAGE_JSON_LOADED = 0;
    /**
     * Shared view id of all bullets; onClick reads the page index from the tag instead.
     */
    static final int BUTTON_FLIPPER_BULLET = 1000;
    static final int MESSAGE_JSON_LOAD_FAILED = 1;

    RelativeLayout progressBar;
    LinearLayout bulletLayout;
    ViewFlipper flipper;
    TextView textView;

    /**
     * Replaced in onCreate by the bullet size and spacing dimension resources before addItem runs.
     */
    int buttonSize = 16;
    int buttonMargin = 0;
    /**
     * Same order as the flipper's children and greetingTemplates, since addItem appends to both in
     * one call.
     */
    List<Button> bullets = new ArrayList<Button> ();

    List<GreetingTemplate> greetingTemplates = new ArrayList<GreetingTemplate>();
    /**
     * Static, set only when apply is pressed, right before GreetingsEditActivity starts; the
     * intent carries just the image URI.
     */
    public static GreetingTemplate selectedTemplate;
    int currentItemSelected = 0;
    String collageFile = null;
    private String templateFile;

    /**
     * Built on the UI thread with the activity, so its messages are handled there and may update
     * views safely from the loader's results.
     */
    Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_JSON_LOADED) {
                flipper.removeAllViews(); // Clearing the previous items..
                int i ;
                for (i = 0; i < greetingTemplates.size(); i++) { // add all the items...
                    final GreetingTemplate template = greetingTemplates.get(i);
                    addItem(template, i);
                }
                // Starting from 0 lets changeItemSelected clear bullet 0 and highlight the
                // displayed child, which is 0 after the flipper was just refilled.
                currentItemSelected = 0;
                changeItemSelected();
                // Once hidden, the apply button stops ignoring taps.
                progressBar.setVisibility(View.GONE);

            } else if (msg.what == MESSAGE_JSON_LOAD_FAILED) {
                Toast.makeText(GreetingSelectActivity.this, "Error: failed to load json",
                                Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greeting_select);
        ButtonWithText btn_close = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
        btn_close.setOnClickListener(this);

        ButtonWithText btn_apply = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
        btn_apply.setOnClickListener(this);

        TextView text = (TextView)findViewById(R.id.textview_titlebar_text);
        text.setText("");

        buttonSize = (int)getResources().getDimension(R.dimen.flipper_bullet_size);
        buttonMargin = (int)getResources().getDimension(R.dimen.flipper_bullet_space);

        progressBar = (RelativeLayout)findViewById(R.id.progress_template_greeting);
        bulletLayout = (LinearLayout)findViewById(R.id.layout_template_greeting);
        textView  = (TextView)findViewById(R.id.textview_template_greeting);
        flipper  = (ViewFlipper)findViewById(R.id.viewflipper_template_greeting);

        textView.setVisibility(View.INVISIBLE);
        // Right swipes show the previous page, left swipes the next; the flipper wraps, so with 4
        // templates a left swipe on page 3 returns to page 0.
        flipper.setOnTouchListener(new OnSwipeTouchListener(this){
            @Override
            public void onSwipeRight() {
                flipper.setInAnimation(GreetingSelectActivity.this, R.anim.slide_in_left);
                flipper.setOutAnimation(GreetingSelectActivity.this, R.anim.slide_out_right);
                flipper.showPrevious();
                changeItemSelected();
            }

            @Override
            public void onSwipeLeft() {
                flipper.setInAnimation(GreetingSelectActivity.this, R.anim.slide_in_right);
                flipper.setOutAnimation(GreetingSelectActivity.this, R.anim.slide_out_left);
                flipper.showNext();
                changeItemSelected();

            }
        });
        // A null extra makes readFromJSON return false, which ends in the error toast and
        // RESULT_CANCELED.
        templateFile = getIntent().getStringExtra(Constants.JSON_FILE);
        // The loader thread only fills greetingTemplates; all view work waits for the message to
        // handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (GreetingTemplate.readFromJSON(GreetingSelectActivity.this, greetingTemplates,
                                templateFile)) {
                    handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
                } else {
                    handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
                }
            }
        });
        thread.start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success and explicit failure from the editor also end this screen; any other result
        // code, such as a cancel from the back key, keeps the chooser open.
        if(resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if(resultCode == Constants.ADJUST_OPERATION_FAIL) {
            setResult(Constants.ADJUST_OPERATION_FAIL);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override public void onClick(View view) {
        if (view.getId() == BUTTON_FLIPPER_BULLET) {
            final Integer position = (Integer)view.getTag();
            // Without clearing the animations, a direct jump would replay the slide set by the
            // last swipe.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            flipper.setDisplayedChild(position);
            changeItemSelected();
        } else if (view.getId() == R.id.btn_titlebar_apply) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return; // the loader thread is still filling greetingTemplates
            }
            // The highlighted index matches the displayed page because every page change goes
            // through changeItemSelected.
            selectedTemplate = greetingTemplates.get(currentItemSelected);
            Intent greetingIntent = new Intent();
            greetingIntent.setClass(this, GreetingsEditActivity.class);
            // Passes along the image URI this activity itself received.
            greetingIntent.putExtra(Constants.TEMP_IMAGE_FILE_URI,
                            getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
            startActivityForResult(greetingIntent, Constants.LAUNCHING_COLLAGE_ACTIVITY);
        } else if (view.getId() == R.id.btn_titlebar_close) {
            // Close uses ADJUST_OPERATION_FAIL, the same code relayed when the editor reports
            // failure.
            setResult(Constants.ADJUST_OPERATION_FAIL);
            finish();
        }

    }

    void addItem(GreetingTemplate template, Integer position) {

        // One full-size page per template, showing its icon image.
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

        Log.d("test", template.icon);
        // Returns null when the file cannot be decoded, so that page stays blank while its bullet
        // is still created.
        Drawable icon = Drawable.createFromPath(template.icon);
        imageView.setImageDrawable(icon);
        flipper.addView(imageView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        Button bulletButton = new Button(this);
        bulletButton.setLayoutParams(params);
        bulletButton.setBackgroundResource(R.drawable.bullet_unselected);
        bulletButton.setId(BUTTON_FLIPPER_BULLET);
        bulletButton.setTag(position); //will be used to get what flipper child is present when
        // this button is clicked....
        bulletButton.setOnClickListener(this);
        bullets.add(bulletButton);
        bulletLayout.addView(bulletButton);
    }

    /**
     * Needs a bullet at both the old and the new index, so it only runs once addItem has built
     * them.
     */
    void changeItemSelected() {
        bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);
        currentItemSelected = flipper.getDisplayedChild();
        bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
        // Shows the title with the index appended: a template titled Birthday at index 1 shows
        // Birthday1.
        textView.setText(greetingTemplates.get(currentItemSelected).title+currentItemSelected);
    }
}
