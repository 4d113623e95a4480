/*
 * Activity where the user picks a phone model, whose choice the case-design screen then reads. On
 * creation it fetches the iPhone and Android model lists in one background task and shows the
 * iPhone list with no row highlighted. The two switch methods swap the list adapter between those
 * lists and reset the selection. Tapping a row copies that model's name and image ids into public
 * static fields and loads its preview; confirm then opens PhonecaseImageSelect, which relies on
 * those static fields rather than on intent extras.
 */
package com.calravio.pickit.phonecase;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.common.lazylist.ImageLoader;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phonecase extends PickitActivity implements View.OnClickListener {

    /**
     * The system property phonecase.server.url, when set, replaces the default base URL; every
     * request path here is appended to it.
     */
    public static String SERVER_URL = System.getProperty("phonecase.server.url", "http://203.0.113.10:8080/KodakPrintaCase/");

    ArrayList<String> mobileArray;

    ImageView phonePreview;
    ListView listView;

    ButtonWithText closeButton;
    ButtonWithText applyButton;

    ImageLoader imageLoader;
    public static int androidMode; // 0 - IPhone, 1 - Android
    ArrayList<Phone> iphoneArray = new ArrayList<Phone>();
    ArrayList<Phone> androidArray = new ArrayList<Phone>();
    /**
     * Index into whichever list is showing; the switch methods reset it to 0 even though no row is
     * highlighted then.
     */
    public static int selectedPhone;
    /**
     * These static fields pass the chosen phone to the next screen and keep their last values
     * until another row is tapped.
     */
    public static String phoneCaseText = "";
    public static String phoneCaseCropImage = "";
    public static String phoneCaseTotalImage = "";

    public static String phoneCaseImage = "";
    /**
     * Computed once when the class is loaded, so assigning SERVER_URL later does not change this
     * prefix.
     */
    public static String GET_IMAGE_URL = Phonecase.SERVER_URL + "getImage?id=";

    CustomAdapter adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonecase_selectphone);

        listView = (ListView) findViewById(R.id.mobile_list);
        phonePreview = (ImageView) findViewById(R.id.imageview_phonecase_selectphone);

        closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
        applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
        applyButton.setVisibility(View.GONE);

        TextView titleTV = (TextView) findViewById(R.id.textview_titlebar_text);
        titleTV.setText("");

        imageLoader = new ImageLoader(getApplicationContext());
        imageLoader.doImageResize = false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {

                Log.v("test", "onItemClick(..., " + position + ",...) => selected: " + listView.getSelectedItemPosition());
                // Copies the model's fields into the static state first, because setPhonePreview
                // builds its URL from phoneCaseImage.
                setSelected(adapter, position);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                setPhonePreview();
            }

        });

        new GetPhoneList().execute();
    }

    /**
     * Reads from the adapter passed in, which is the one showing the list that was tapped.
     */
    void setSelected(CustomAdapter adapter, int position) {
        phoneCaseText = adapter.getText(position);

        phoneCaseCropImage = ((Phone) adapter.getItem(position)).cropImage;
        phoneCaseTotalImage = ((Phone) adapter.getItem(position)).totalImage;
        phoneCaseImage = ((Phone) adapter.getItem(position)).caseImage;

        selectedPhone = position;
        // Shows the confirm prompt only once a phone has been chosen; the switch methods hide it
        // again.
        findViewById(R.id.textview_phonecase_confirm).setVisibility(View.VISIBLE);
    }

    /**
     * Loads GET_IMAGE_URL plus the chosen case image id, e.g. id 42 gives getImage?id=42; any
     * exception is printed and the preview is left as it was.
     */
    void setPhonePreview() {
        try {
            String selectedCase = Phonecase.GET_IMAGE_URL + Phonecase.phoneCaseImage;
            imageLoader.DisplayImage(selectedCase, phonePreview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the iPhone list: sets androidMode to 0, shows a new unselected adapter, clears
     * the preview and swaps the two tab icons.
     */
    public void iphoneSelected(View v) {
        Log.d("test", "iPhone selected");
        androidMode = 0;
        selectedPhone = 0;
        adapter = new CustomAdapter(iphoneArray, getApplicationContext());
        adapter.setSelectedPosition(-1);
        listView.setAdapter(adapter);

        phonePreview.setImageBitmap(null);
        findViewById(R.id.textview_phonecase_confirm).setVisibility(View.INVISIBLE);

        ((ImageView) this.findViewById(R.id.imageview_phonecase_iphone))
                .setImageResource(R.drawable.iphone_menu_click);
        ((ImageView) this.findViewById(R.id.imageview_phonecase_android))
                .setImageResource(R.drawable.android_menu_unclick);
    }

    /**
     * Mirror of iphoneSelected for the Android list, setting androidMode to 1.
     */
    public void androidSelected(View v) {
        Log.d("test", "Android selected");
        androidMode = 1;
        selectedPhone = 0;
        adapter = new CustomAdapter(androidArray, getApplicationContext());
        adapter.setSelectedPosition(-1);
        listView.setAdapter(adapter);

        phonePreview.setImageBitmap(null);
        findViewById(R.id.textview_phonecase_confirm).setVisibility(View.INVISIBLE);

        ((ImageView) this.findViewById(R.id.imageview_phonecase_iphone))
                .setImageResource(R.drawable.iphone_menu_unclick);
        ((ImageView) this.findViewById(R.id.imageview_phonecase_android))
                .setImageResource(R.drawable.android_menu_click);
    }

    /**
     * Starts PhonecaseImageSelect without extras; it reads the phone choice from the static fields
     * set in setSelected.
     */
    public void confirm(View v) {

        Intent intent = new Intent(Phonecase.this, PhonecaseImageSelect.class);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the close button is handled; it ends the activity and then sets the slide
        // animations for the exit.
        if (id == R.id.btn_titlebar_close) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private class GetPhoneList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The list is cleared only after the "result" array is found, so a response without it
         * leaves the old contents; a key missing from an entry stops the loop, keeping the phones
         * added before it.
         */
        private void parsePhones(String responseString, ArrayList<Phone> dstList) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(responseString);
                JSONArray answerList = jsonObj.getJSONArray("result");
                dstList.clear();
                for (int i = 0; i < answerList.length(); i++) {

                    JSONObject c = answerList.getJSONObject(i);

                    Phone phone = new Phone();
                    phone.name = c.getString("name");
                    phone.id = c.getString("id");
                    phone.caseImage = c.getString("case_phone_image");
                    phone.totalImage = c.getString("total_image");
                    phone.cropImage = c.getString("total_crop_image");
                    phone.deviceType = c.getString("device_type");

                    dstList.add(phone);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Get iPhone list
                String urlString = SERVER_URL + "PhoneList?phone_type=1";
                String decodedString = new String(Utils.getDataFromUrl(urlString));
                Log.d("test", "Response from url: " + decodedString);
                parsePhones(decodedString, iphoneArray);

                // Get Android list
                urlString = SERVER_URL + "PhoneList?phone_type=0";
                // Shares one try block with the iPhone request, so if that request throws, the
                // Android list is not fetched.
                decodedString = new String(Utils.getDataFromUrl(urlString));
                Log.d("test", "Response from url: " + decodedString);
                parsePhones(decodedString, androidArray);

            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (Phone phone : iphoneArray) {
                Log.d("test", "Got iPhone: " + phone.name + ":" + phone.caseImage);
            }
            for (Phone phone : androidArray) {
                Log.d("test", "Got Android: " + phone.name + ":" + phone.caseImage);
            }

            // The iPhone list is shown first, and -1 leaves no row highlighted until the user taps
            // one.
            adapter = new CustomAdapter(iphoneArray, getApplicationContext());
            listView.setAdapter(adapter);
            adapter.setSelectedPosition(-1);
        }
    }
}
