/*
 * Fragment that lets the user pick a case design for the phone already chosen in Phonecase, whose
 * static name and image fields it reads when its view is built. On creation it fetches categories
 * in the background and fills a horizontal category list with none highlighted. Tapping a category
 * records the position in the adapter, then fetches that category's images into a grid that stays
 * invisible until the first fetch finishes. Tapping a grid cell stores the image value in the
 * static casePath and, if a Handler was set, sends it MESSAGE_IMAGE_SELECTED so the host can
 * react.
 */
package com.calravio.pickit.phonecase;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.common.lazylist.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSelectFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so it outlives this fragment and is shared by every instance; the category fetch
     * fills it only while it is empty.
     */
    static ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Static and shared with the grid adapter; each category tap clears it and refills it from the
     * server.
     */
    static ArrayList<PhonecaseImage> images = new ArrayList<PhonecaseImage>();
    /**
     * Set when a grid cell is tapped and read from outside this class after the selection message
     * is sent.
     */
    public static String casePath;
    View flowersView;
    View kidsView;
    View patternsView;
    View travelView;
    View paintingView;
    View textureView;
    View illustrateView;
    View leatherView;
    View foodView;
    View petView;
    GridView itemGrid;
    ImageLoader imageLoader;
    PhonecaseGridAdapter phonecaseGridAdapter;
    CategoryListAdapter categoryListAdapter;
    HorizontalListView categoryListView;
    TextView phoneName;
    ImageView phonecaseClearView;
    Handler handler;

    /**
     * Must be set before a grid cell is tapped for the selection to be reported; with no handler
     * the tap only updates casePath.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_imageselect,
                container, false);
        flowersView = v.findViewById(R.id.phonecase_flower);
        patternsView = v.findViewById(R.id.phonecase_patterns);
        kidsView = v.findViewById(R.id.phonecase_kids);
        travelView = v.findViewById(R.id.phonecase_travel);
        paintingView = v.findViewById(R.id.phonecase_painting);
        petView = v.findViewById(R.id.phonecase_pet);
        leatherView = v.findViewById(R.id.phonecase_leather);
        textureView = v.findViewById(R.id.phonecase_texture);
        illustrateView = v.findViewById(R.id.phonecase_illustrate);
        foodView = v.findViewById(R.id.phonecase_food);

        flowersView.setOnClickListener(this);
        patternsView.setOnClickListener(this);
        kidsView.setOnClickListener(this);
        travelView.setOnClickListener(this);
        paintingView.setOnClickListener(this);
        petView.setOnClickListener(this);
        leatherView.setOnClickListener(this);
        textureView.setOnClickListener(this);
        illustrateView.setOnClickListener(this);
        foodView.setOnClickListener(this);

        imageLoader = new ImageLoader(getContext());
        imageLoader.doImageResize = false;

        phoneName = (TextView) v.findViewById(R.id.textview_phoncase_name);
        phonecaseClearView = (ImageView) v
                .findViewById(R.id.imageview_phonecase_clearcase);
        // Depends on Phonecase.setSelected having run first; until then these static fields hold
        // empty strings.
        phoneName.setText(Phonecase.phoneCaseText);

        // The phone's full image is requested by appending its id to the image URL, e.g. an id of
        // 7 gives GET_IMAGE_URL + "7".
        String selectedCase = Phonecase.GET_IMAGE_URL
                + Phonecase.phoneCaseTotalImage;
        imageLoader.DisplayImage(selectedCase, phonecaseClearView);

        itemGrid = (GridView) v.findViewById(R.id.gridview_phonecase);
        // Kept hidden until GetImageList has filled and attached a grid adapter, so no tap can
        // reach phonecaseGridAdapter while it is null.
        itemGrid.setVisibility(View.INVISIBLE);
        itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {
                // Takes the image value of the tapped entry from the adapter that GetImageList
                // attached for the current category.
                casePath = phonecaseGridAdapter.getItem(position).image;
                Log.d("test", "Selected case: " + casePath);

                if (handler != null) {
                    handler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_IMAGE_SELECTED);
                }
            }
        });

        categoryListView = (HorizontalListView) v
                .findViewById(R.id.phonecase_category_list);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {
                Log.d("test", "Selected item: " + position);
                // The category adapter exists only after GetCagtegoryList has finished, so taps
                // that arrive earlier do nothing.
                if (categoryListAdapter != null) {
                    // The position must be stored before the fetch starts, because GetImageList
                    // reads selectedPosition to choose the category.
                    categoryListAdapter.setSelectedPosition(position);
                    categoryListAdapter.notifyDataSetChanged();

                    new GetImageList().execute();
                }
            }
        });

        // Runs on each view creation; after the first successful fetch the shared list is reused
        // and only the adapter is rebuilt.
        new GetCagtegoryList().execute();

        return v;
    }

    @Override
    public void onClick(View v) {
    }

    private class GetCagtegoryList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Categories are fetched only once and kept in the static list
                if (categories.size() == 0) {
                    categories.clear();
                    // The response is parsed as a JSON object whose "result" array holds one
                    // object per category with id, name and both icon keys.
                    String urlString = Phonecase.SERVER_URL + "CategoryList";
                    String decodedString = new String(
                            Utils.getDataFromUrl(urlString));
                    JSONObject jsonObj = new JSONObject(decodedString);

                    // Getting JSON Array node
                    JSONArray answerList = jsonObj.getJSONArray("result");

                    for (int i = 0; i < answerList.length(); i++) {
                        JSONObject c = answerList.getJSONObject(i);

                        Category category = new Category();
                        category.id = c.getString("id");
                        category.name = c.getString("name");
                        category.uncheckIcon = c.getString("uncheck_icon_image");
                        category.checkIcon = c.getString("check_icon_image");
                        categories.add(category);
                    }
                }

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (Category category : categories) {
            }

            // Built from the shared static list, so categories already fetched by an earlier
            // instance are shown without a new request.
            categoryListAdapter = new CategoryListAdapter(getContext(),
                    categories, imageLoader);
            categoryListView.setAdapter(categoryListAdapter);
            // Position -1 leaves no category highlighted until the user taps one.
            categoryListAdapter.setSelectedPosition(-1);
            categoryListAdapter.notifyDataSetChanged();
        }
    }

    private class GetImageList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Reads the position that the category click stored just before starting this
                // task.
                int itemSelected = categoryListAdapter.selectedPosition;
                Category selectedCategory = categoryListAdapter
                        .getItem(itemSelected);

                // Cleared before the request, so if the fetch or parsing throws, the list holds
                // only the entries added before the failure and that is what the grid shows.
                images.clear();
                // The selected category's id is passed as the categoryid query value, e.g. id 3
                // gives ImageInCategoryList?categoryid=3.
                String urlString = Phonecase.SERVER_URL
                        + "ImageInCategoryList?categoryid="
                        + selectedCategory.id;
                String decodedString = new String(
                        Utils.getDataFromUrl(urlString));
                JSONObject jsonObj = new JSONObject(decodedString);

                // Getting JSON Array node
                JSONArray imageList = jsonObj.getJSONArray("result");

                for (int i = 0; i < imageList.length(); i++) {
                    JSONObject c = imageList.getJSONObject(i);

                    PhonecaseImage image = new PhonecaseImage();
                    // Each image object must carry id, image and preview_image; a missing key
                    // throws and stops the loop at that entry.
                    image.id = c.getString("id");
                    image.image = c.getString("image");
                    image.previewImage = c.getString("preview_image");
                    images.add(image);
                }

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (PhonecaseImage image : images) {
            }

            // A new adapter is made for each category fetch, replacing the one the grid click
            // listener reads from.
            phonecaseGridAdapter = new PhonecaseGridAdapter(getContext(),
                    images, imageLoader);
            itemGrid.setAdapter(phonecaseGridAdapter);
            itemGrid.setVisibility(View.VISIBLE);

            // Once a design grid is shown, the phone name and its plain case image are hidden and
            // stay hidden for later category changes.
            phoneName.setVisibility(View.GONE);
            phonecaseClearView.setVisibility(View.GONE);
        }

    }
}
