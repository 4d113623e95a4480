/*
 * Help screen that inflates the help layout and rewrites the brand wording in one help string
 * before showing it. A button opens the system Settings screen. Leaving by the close button or the
 * back key uses a slide-up/slide-down transition.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;

public class HelpActivity extends PickitActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.instant.R.layout.activity_help);

        try {
            String s = getString(R.string.help_new_2);
            s = s.replace("AGFAPHOTO", "Kodak Instant");
            s = s.replace("instant", "Kodak Instant");
            TextView tv = (TextView) findViewById(com.calravio.instant.R.id.help_text_2);
            tv.setText(s);
        } catch (Exception e) {}
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }

    public void close(View view) {
        this.finish();
        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }

    public void settings(View view) {
        startActivityForResult(new Intent(
                android.provider.Settings.ACTION_SETTINGS), 0);
    }
}
