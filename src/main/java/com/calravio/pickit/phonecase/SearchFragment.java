/*
 * Lets the user search several image engines for a typed word, shows the found images in a grid,
 * and downloads the tapped one to a cache file for the caller. A search button click runs
 * SearchTask off the UI thread. It fetches each enabled engine's results page with Jsoup and
 * gathers image links through collectImages and addResult, using one shared seen set. Its
 * onPostExecute then refills results, the list the grid adapter shows. A grid tap runs
 * DownloadTask, which writes the image bytes to a cache file, stores the path in filename and
 * sends MESSAGE_IMAGE_SELECTED_SEARCH to the handler given by setSelectHandler.
 */
package com.calravio.pickit.phonecase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.AutoResizeTextView;
import com.calravio.pickit.search.SearchSettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Results pages of the search engines; the typed word is appended
    public static String GOOGLE_URL = System.getProperty("search.url.google", "https://www.google.com/search?tbm=isch&q=");
    public static String PICASA_URL = System.getProperty("search.url.picasa", "https://picasaweb.google.com/data/feed/api/all?kind=photo&q=");
    public static String DUCK_URL = System.getProperty("search.url.duck", "https://duckduckgo.com/?ia=images&iax=images&q=");
    public static String FLICKR_URL = System.getProperty("search.url.flickr", "https://www.flickr.com/search/?text=");
    public static String BING_URL = System.getProperty("search.url.bing", "https://www.bing.com/images/search?q=");
    public static String IMGUR_URL = System.getProperty("search.url.imgur", "https://imgur.com/search?q=");
    public static String BAIDU_URL = System.getProperty("search.url.baidu", "https://image.baidu.com/search/index?tn=baiduimage&word=");

    /**
     * The msg.what the receiver of selectHandler gets once filename holds a new image path.
     */
    static final int MESSAGE_IMAGE_SELECTED_SEARCH = 11;

    /**
     * Set only after a successful download and before the handler message, so the receiver can
     * read it when the message arrives.
     */
    public String filename;
    Handler selectHandler;

    EditText searchText;
    GridView gridView;
    RelativeLayout progressBar;
    /**
     * The adapter wraps this same list, so it is changed in place with clear and addAll, never
     * replaced, and then notifyDataSetChanged is called.
     */
    ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    SearchResultAdapter adapter;

    /**
     * One found image: the engine label shown under the thumbnail, the full url downloaded on tap,
     * and the thumbnail url drawn in the grid (equal to url when no separate thumbnail exists).
     */
    static class SearchResult {
        String engine, url, thumbUrl;
    }

    /**
     * Without a handler a finished download still sets filename, but no message is sent.
     */
    public void setSelectHandler(Handler handler) {
        this.selectHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_search,
                container, false);
        searchText = (EditText) v.findViewById(R.id.edittext_phonecase_search);
        v.findViewById(R.id.btn_phonecase_search).setOnClickListener(this);
        progressBar = (RelativeLayout) v.findViewById(R.id.progress_phonecase_search);

        adapter = new SearchResultAdapter(getActivity(), results);
        gridView = (GridView) v.findViewById(R.id.gridview_phonecase_search);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a word of only spaces starts no search.
        String word = searchText.getText().toString().trim();
        if (word.length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            // Refreshes the static engine flags of SearchSettingsActivity that SearchTask reads on
            // its background thread.
            SearchSettingsActivity.readSettings(getActivity());
            new SearchTask().execute(word);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes results, the same list the adapter shows.
        progressBar.setVisibility(View.VISIBLE);
        new DownloadTask(getActivity().getCacheDir()).execute(results.get(position));
    }

    static boolean isImageUrl(String url) {
        if (!url.startsWith("http")) {
            return false;
        }
        String name = url.toLowerCase();
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }

    /**
     * Skips a url already in seen. It marks both the url and its thumbnail as seen, so a later
     * pass that meets the thumbnail as a plain img does not list it again.
     */
    static void addResult(ArrayList<SearchResult> list, HashSet<String> seen, String engine, String url, String thumbUrl) {
        if (seen.contains(url)) {
            return;
        }
        seen.add(url);
        seen.add(thumbUrl);
        SearchResult result = new SearchResult();
        result.engine = engine;
        result.url = url;
        result.thumbUrl = thumbUrl;
        list.add(result);
    }

    // Collects the image links of a results page: linked images (with their thumbnail),
    // feed media urls, then the remaining images of the page
    static void collectImages(Document doc, String engine, ArrayList<SearchResult> list, HashSet<String> seen) {
        // Links go first so their thumbnails are recorded in seen before the plain img pass runs.
        for (Element link : doc.select("a[href]")) {
            String url = link.absUrl("href");
            if (isImageUrl(url)) {
                Element img = link.select("img[src]").first();
                // With no img inside the link, or a thumb not starting with "http", the full image
                // url serves as its own thumbnail.
                String thumb = img != null ? img.absUrl("src") : "";
                addResult(list, seen, engine, url, thumb.startsWith("http") ? thumb : url);
            }
        }
        // Matches any element with a url attribute, such as media entries of a feed.
        for (Element media : doc.select("[url]")) {
            String url = media.absUrl("url");
            if (isImageUrl(url)) {
                addResult(list, seen, engine, url, url);
            }
        }
        // Adds every remaining http image whatever its extension, each used as its own thumbnail.
        for (Element img : doc.select("img[src]")) {
            String url = img.absUrl("src");
            if (url.startsWith("http")) {
                addResult(list, seen, engine, url, url);
            }
        }
    }

    private class SearchTask extends AsyncTask<String, Void, ArrayList<SearchResult>> {
        /**
         * Set when any engine fails; the user only hears of it when no engine gave a result.
         */
        boolean failed = false;

        @Override
        protected ArrayList<SearchResult> doInBackground(String... params) {
            // Parallel lists: index i of engines is the label for index i of urls.
            ArrayList<String> engines = new ArrayList<String>();
            ArrayList<String> urls = new ArrayList<String>();
            if (SearchSettingsActivity.google) { engines.add("Google"); urls.add(GOOGLE_URL); }
            if (SearchSettingsActivity.picasa) { engines.add("Picasa"); urls.add(PICASA_URL); }
            if (SearchSettingsActivity.duck) { engines.add("DuckDuckGo"); urls.add(DUCK_URL); }
            if (SearchSettingsActivity.flickr) { engines.add("Flickr"); urls.add(FLICKR_URL); }
            if (SearchSettingsActivity.bing) { engines.add("Bing"); urls.add(BING_URL); }
            if (SearchSettingsActivity.imgur) { engines.add("Imgur"); urls.add(IMGUR_URL); }
            if (SearchSettingsActivity.baidu) { engines.add("Baidu"); urls.add(BAIDU_URL); }

            ArrayList<SearchResult> list = new ArrayList<SearchResult>();
            HashSet<String> seen = new HashSet<String>();
            // Engines run one after another, and a failure is caught inside the loop so later
            // engines still run. Because seen is shared, an image found by two engines is listed
            // once, under the first.
            for (int i = 0; i < engines.size(); i++) {
                try {
                    // The word is URL-encoded as UTF-8, so "red car" is appended as "red+car".
                    String url = urls.get(i) + URLEncoder.encode(params[0], "UTF-8");
                    Log.d("test", "Searching: " + url);
                    Document doc = Jsoup.connect(url)
                            .userAgent("Mozilla/5.0")
                            .ignoreContentType(true)
                            .timeout(30000)
                            .get();
                    collectImages(doc, engines.get(i), list, seen);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResult> list) {
            // Runs on the UI thread; a new search discards the previous grid entirely.
            results.clear();
            results.addAll(list);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            if (failed && list.isEmpty()) {
                Toast.makeText(getActivity(), R.string.cannot_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class DownloadTask extends AsyncTask<SearchResult, Void, String> {
        File cacheDir;

        DownloadTask(File cacheDir) {
            this.cacheDir = cacheDir;
        }

        @Override
        protected String doInBackground(SearchResult... params) {
            try {
                // A null from the full-size url makes it try the thumbnail instead.
                byte[] data = Utils.getDataFromUrl(params[0].url);
                if (data == null) {
                    data = Utils.getDataFromUrl(params[0].thumbUrl);
                }
                if (data == null) {
                    return null;
                }
                // Every download overwrites the same file name, so filename always points at the
                // latest image.
                File file = new File(cacheDir, "pickitsearch.jpg");
                FileOutputStream out = new FileOutputStream(file);
                // The finally closes the stream even when the write fails; that exception then
                // reaches the outer catch and null is returned.
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            progressBar.setVisibility(View.GONE);
            if (path == null) {
                Toast.makeText(getActivity(), "Cannot load image", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before the message is sent, so the receiver finds the new path.
            filename = path;
            if (selectHandler != null) {
                selectHandler.sendEmptyMessage(MESSAGE_IMAGE_SELECTED_SEARCH);
            }
        }
    }

    static class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        /**
         * Resource id 0 is passed because getView inflates its own layout.
         */
        SearchResultAdapter(Context context, ArrayList<SearchResult> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchResult item = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_search_result, parent, false);
            }
            SmartImageView imageView = (SmartImageView) convertView.findViewById(R.id.imageview_item_search_result);
            AutoResizeTextView text = (AutoResizeTextView) convertView.findViewById(R.id.textview_item_search_result);

            // Compares against the url the recycled view last got; a matching view is left alone.
            // Otherwise the view is cleared first so an old picture doesn't show while the new one
            // loads.
            if (!item.thumbUrl.contentEquals(imageView.getImageUrl())) {
                imageView.setImageBitmap(null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(item.thumbUrl);
            }
            text.setText(item.engine);
            return convertView;
        }
    }
}
