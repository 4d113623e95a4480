/*
 * Product screen with three buttons, each opening a product image URL in WebViewActivity; the URL
 * chosen depends on whether the device language is Korean. Closing by button or back key finishes
 * with a slide-up/slide-down transition.
 */
package com.calravio.pickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.commonui.PickitActivity;

import java.util.Locale;

public class ProductActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.instant.R.layout.activity_product);
    }

    public void close(View view) {
        this.finish();
        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }

    /**
     * Hands the URL to WebViewActivity under the extra key "url", so that activity must read the
     * same key; it slides in with the same vertical animation used for closing.
     */
    void goToUrl(Activity a, String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("url", url);
        startActivity(i);
        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }


    public void onClickM1(View view) {
        // Locale.getLanguage gives a lowercase language code, so any Korean locale such as ko_KR
        // yields "ko" and the Korean image; every other language gets the second URL.
        String lang = Locale.getDefault().getLanguage();
        if (lang.contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_s9OmiExq_m1.png");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png");
        }

    }

    public void onClickM2(View view) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_YnNZw5Jg_m2.png");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_BH3zTvpK_M2_EC8381EC84B8EC84A4EBAA85_ED8E98EC9DB4ECA780_EN.jpg");
        }
    }

    public void onClickS1(View view) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_XLxm9MCs_Stickit.jpg");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_yYk0WweU_Stickit_EN.jpg");
        }
    }
}
