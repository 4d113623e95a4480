/*
 * Fetches a Picasa feed with an OAuth access token and shows its entries, first in a grid and
 * then, once a photo is chosen, in a full-size pager with a horizontal thumbnail strip.
 * onCreateView builds three adapters over the one shared items list and then calls startSearch.
 * startSearch runs GetRecentPhotosTask on either a queued album URL or the top-level album list.
 * The task's background step parses entries into fetchedItems through parseResponse, and
 * onPostExecute copies them into items and notifies every adapter. Clicking an album queues that
 * album's URL and searches again, while clicking a photo opens the pager; onCreateView must run
 * before any search, because that is where progressBar and the adapters are set.
 */
package com.calravio.pickit.connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.helpers.SquareImageView;
import com.loopj.android.image.WebImage;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PicasaGridFragment extends Fragment implements OnItemClickListener {

	/**
	 * Callbacks to the host: showPrintButton follows each switch between pager and grid, and
	 * accessTokenError follows a fetch that got an HTTP status other than 200.
	 */
	public interface IPicasaItemSelectedListener {
		public void picasaItemSelected(int position);

		public void showPrintButton(boolean visible);

		public void accessTokenError();
	}

	GridView gridView;
	/**
	 * Both adapters wrap the same items list, so each one must be notified after that list
	 * changes.
	 */
	PicasaItemAdapter gridAdapter, listAdapter;
	HorizontalListView listView;
	ViewPager pager;
	PicasaItemPreviewAdapter pagerAdapter;

	IPicasaItemSelectedListener picasaItemSelectedListener;
	RelativeLayout progressBar = null;

	/**
	 * Shared list behind the grid, the strip and the pager; in the shown code it is only changed
	 * in onPostExecute, on the UI thread.
	 */
	ArrayList<PicasaItem> items = new ArrayList<PicasaItem>();
	// a fetch's items, handed to the adapters' list on the UI thread
	ArrayList<PicasaItem> fetchedItems = new ArrayList<PicasaItem>();
	/**
	 * True while the grid is shown; showPager sets it false and showGrid sets it back to true.
	 */
	public boolean showingAlbum = true;
	/**
	 * True when the last fetch started was the top-level album list, false when it was an album's
	 * photo feed.
	 */
	public boolean showingAlbumList = false;
	/**
	 * One-shot URL queued by a click; startSearch consumes it, and null means the album list is
	 * fetched.
	 */
	String nextPageUrl = null;

	/**
	 * Stays 0 when no HTTP status was read, which onPostExecute treats as not being a token error.
	 */
	int lastErrorCode = 0;
	String lastErrorMessage = "";
	String accessToken;
	/**
	 * -1 means none; after each successful fetch, a position still inside the list is reopened in
	 * the pager.
	 */
	int lastSelectedItem = -1;

	/**
	 * Needs progressBar from onCreateView; any exception is only printed, and then no fetch runs.
	 */
	void startSearch() {
		try {
			String url = "";
			if (nextPageUrl != null) {
				url = nextPageUrl;
				progressBar.setVisibility(View.VISIBLE);
				showingAlbumList = false;
			} else {
				url = "https://picasaweb.google.com/data/feed/api/user/default";
				progressBar.setVisibility(View.VISIBLE);
				showingAlbumList = true;
			}
			new GetRecentPhotosTask(getActivity()).execute(url);
			// Cleared so the next call falls back to the album list; a URL queued while the task
			// runs is picked up again in onPostExecute.
			nextPageUrl = null;
		} catch (Exception we) {
			we.printStackTrace();
		}
	}

	/**
	 * Used when the framework recreates the fragment: onCreateView restores the token from the
	 * arguments, but the listener stays null.
	 */
	public PicasaGridFragment() {
	}

	public PicasaGridFragment(String accessToken,
			IPicasaItemSelectedListener picasaItemSelectedListener) {
		this.accessToken = accessToken;
		this.picasaItemSelectedListener = picasaItemSelectedListener;
		// The token is stored in the arguments so that it survives recreation through the empty
		// constructor.
		Bundle arguments = new Bundle();
		arguments.putString("accessToken", accessToken);
		setArguments(arguments);
	}

	/**
	 * An album id, trimmed by parseResponse, becomes its photo feed: for example, id "5" gives
	 * ".../albumid/5?imgmax=1600". A photo opens the pager at its position.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (items.get(position).isAlbum) {
			nextPageUrl = "https://picasaweb.google.com/data/feed/api/user/default/albumid/"
					+ items.get(position).id + "?imgmax=1600";
			startSearch();
		} else {
			showPager(position);
		}
	}

	public void setLastSelectedItem(int lastSelectedItem) {
		this.lastSelectedItem = lastSelectedItem;
	}

	/**
	 * Downloads and parses one feed page in the background and applies the result on the UI
	 * thread; it returns 0 on success and 1 on any failure.
	 */
	private class GetRecentPhotosTask extends
			AsyncTask<String, Void, Integer> {
		Context context;
		int startResultSize = 0;

		public GetRecentPhotosTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				startResultSize = items.size();
				// Reset first, so a failure before any response leaves 0 and is not reported as a
				// token error.
				lastErrorCode = 0;

				Log.v("test", "GEtting url: " + params[0]);
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Requests version 2 of the GData feed format and passes the token as an OAuth
				// header.
				conn.setRequestProperty("GData-Version", "2");
				conn.setRequestProperty("Authorization", "OAuth "
						+ accessToken);
				lastErrorCode = conn.getResponseCode();
				lastErrorMessage = conn.getResponseMessage();

				Log.v("test", "Response from picasa: "
						+ conn.getResponseCode() + " ("
						+ conn.getResponseMessage() + ")");
				Document doc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					// Turns off resolution of external general and parameter entities; a parser
					// without these features throws, which is ignored, and parsing goes on with
					// its defaults.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException pce) {
					// parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				// For an error status, HttpURLConnection throws here, and the catch below returns
				// 1 with lastErrorCode still holding that status.
				doc = db.parse(conn.getInputStream());

				if(parseResponse(doc)) {
					return 0;
				} else {
					return 1;
				}
				
			} catch (Exception e) {
			}
			return 1;
		}

		/**
		 * Runs on the UI thread, so the shared list and the views can be touched safely here.
		 */
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				// The list is replaced in place, not reassigned, because all three adapters hold
				// this same list object.
				items.clear();
				items.addAll(fetchedItems);
				gridAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				// The pager adapter caches its count, so without this call the pager would keep
				// the old size.
				pagerAdapter.notifyDataSetChanged();

				// For example, a stored position of 4 is skipped when the new list holds only 3
				// items.
				if (lastSelectedItem > -1
						&& lastSelectedItem < items.size()) {
					showPager(lastSelectedItem);
				}
				// Runs a fetch that a click queued while this task was still running.
				if (nextPageUrl != null)
					startSearch();

			} else {
				// Only a real HTTP failure is reported: a 401 calls accessTokenError, while a
				// parse failure after a 200, or no response at all (0), only hides the progress
				// view.
				if (lastErrorCode != 200 && lastErrorCode != 0) {
					Log.d("test", "Picasa error: "
							+ lastErrorMessage);
					if (picasaItemSelectedListener != null)
						picasaItemSelectedListener.accessTokenError();
				}
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_picasa, container,
				false);
		if (getArguments() != null) {
			accessToken = getArguments().getString("accessToken");
		}

		progressBar = (RelativeLayout) rootView
				.findViewById(R.id.progress_preview);

		if (items != null) {
			gridAdapter = new PicasaItemAdapter(getActivity(), items,
					R.layout.item_search_result);
			gridView = (GridView) rootView
					.findViewById(R.id.gridview_picasa);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(this);

			listAdapter = new PicasaItemAdapter(getActivity(), items,
					R.layout.item_search_result_list);
			listView = (HorizontalListView) rootView
					.findViewById(R.id.picasa_scroll_images);
			listView.setAdapter(listAdapter);
			listView.setDrawingCacheEnabled(false);
			listView.setOnItemClickListener(this);

			pagerAdapter = new PicasaItemPreviewAdapter(getActivity(), items);
			pager = (ViewPager) rootView
					.findViewById(R.id.pager_picasa_preview);
			pager.setAdapter(pagerAdapter);

			landscapePrintArea = (SquareImageView) rootView
					.findViewById(R.id.imageview_area_landscape);
			portraitPrintArea = (SquareImageView) rootView
					.findViewById(R.id.imageview_area_portrait);
			squarePrintArea = (SquareImageView) rootView
					.findViewById(R.id.imageview_area_square);
			imageViewSwitchArea = (ImageView) rootView
					.findViewById(R.id.imageview_picasa_switcharea);

			// The view starts in grid mode, with the pager, the strip, the print areas and the
			// switch button all hidden.
			landscapePrintArea.setVisibility(View.GONE);
			portraitPrintArea.setVisibility(View.GONE);
			squarePrintArea.setVisibility(View.GONE);
			imageViewSwitchArea.setVisibility(View.GONE);

			listView.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
		}

		// A fresh fetch starts each time the view is created.
		startSearch();

		return rootView;
	}

	/**
	 * Moves the pager to the chosen item before showing it, then hides and disables the grid
	 * behind it.
	 */
	void showPager(int position) {
		showingAlbum = false;
		pager.setCurrentItem(position);
		gridView.setEnabled(false);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		pager.setVisibility(View.VISIBLE);
		showPrintArea();

		if (picasaItemSelectedListener != null)
			picasaItemSelectedListener.showPrintButton(true);
	}

	void showGrid() {
		showingAlbum = true;
		gridView.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);

		landscapePrintArea.setVisibility(View.GONE);
		portraitPrintArea.setVisibility(View.GONE);
		imageViewSwitchArea.setVisibility(View.GONE);

		if (picasaItemSelectedListener != null)
			picasaItemSelectedListener.showPrintButton(false);
	}

	/**
	 * The pager's position, which is only meaningful while the pager is shown.
	 */
	public int getSelectedItem() {
		return pager.getCurrentItem();
	}

	/**
	 * Loads the full-size url of the current pager item through WebImage and returns null on any
	 * Exception or Error, for example an OutOfMemoryError.
	 */
	public Bitmap getSelectedBitmap() {
		int position = pager.getCurrentItem();
		PicasaItem item = items.get(position);

		WebImage img = new WebImage(item.url);
		try {
			return img.getBitmap(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		} catch(Error err) {
			err.printStackTrace();
		}
		return null;
	}
	
	public PicasaItem getSelectedPicasaItem() {
	    int position = pager.getCurrentItem();
        return items.get(position);
	}

	SquareImageView landscapePrintArea, portraitPrintArea,
			squarePrintArea;
	ImageView imageViewSwitchArea;
	/**
	 * Cycles through 0, 1 and 2.
	 */
	public int printAreaMode = 0;

	/**
	 * For example, a mode of 2 becomes 3 and wraps to 0.
	 */
	public void switchPrintArea(View b) {
		printAreaMode++;
		if (printAreaMode > 2) {
			printAreaMode = 0;
		}
		showPrintArea();
	}

	void showPrintArea() {

	}

	/**
	 * Fills fetchedItems from the feed's entry elements and returns false at the first malformed
	 * entry. onPostExecute only copies the list after a true result, so a partial list is never
	 * shown.
	 */
	boolean parseResponse(Document doc) {
		try {

			NodeList nodes = doc.getDocumentElement().getElementsByTagName("entry");
			fetchedItems.clear();

			for (int k = 0; k < nodes.getLength(); k++) {
				PicasaItem item = new PicasaItem();

				Element element = (Element) nodes.item(k);

				Element title = (Element) element.getElementsByTagName("title").item(0);
				Element entryId = (Element) element.getElementsByTagName("id").item(0);
				Element published = (Element) element.getElementsByTagName("published").item(0);
				Element summary = (Element) element.getElementsByTagName("summary").item(0);
				// Each entry needs a media:group with a thumbnail and a content element; if one is
				// missing, the whole parse fails.
				Element mediaGroup = (Element) element.getElementsByTagName("media:group").item(0);
				Element mediaThumbnail = (Element) mediaGroup.getElementsByTagName("media:thumbnail").item(0);
				Element mediaContent = (Element) mediaGroup.getElementsByTagName("media:content").item(0);

				item.id = entryId.getChildNodes().item(0).getNodeValue();
				Log.v("test", "Item ID:" + item.id);
				// An id containing "photoid" marks a photo, and any other id marks an album.
				if(item.id.contains("photoid"))
					item.isAlbum = false;
				else
					item.isAlbum = true;
				// Keeps the text after the last slash, so ".../albumid/5" becomes "5".
				item.id = item.id.substring(item.id.lastIndexOf("/")+1, item.id.length());
				item.time = published.getChildNodes().item(0).getNodeValue();
				// An empty summary element has no child node; the exception this causes gives an
				// empty caption instead.
				try {
					item.caption = summary.getChildNodes().item(0).getNodeValue();
				} catch(Exception ie) {
					item.caption = "";
				}
				item.name = title.getChildNodes().item(0).getNodeValue();
				item.thumbUrl = mediaThumbnail.getAttribute("url");
				item.url = mediaContent.getAttribute("url");
				
				Log.v("test", "Title: " + item.name + 
						", albumid: " + item.id + 
						", thumbnail: " + item.thumbUrl + 
						", time: " + item.time + 
						", caption: " + item.caption + 
						", url: " + item.url 
						);
				fetchedItems.add(item);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
