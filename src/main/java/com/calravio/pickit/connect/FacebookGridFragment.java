/*
 * Shows one list of FacebookItems, either albums or photos, in a grid. For photos it also offers a
 * full-size pager with a horizontal strip of thumbnails. The grid, pager and strip each have their
 * own adapter over the same items list, so a position means the same item in each. Clicking an
 * album passes its position to the listener. Clicking a photo swaps the grid for the pager and
 * strip at that position and asks the listener to show the apply button; showGrid reverses this.
 */
package com.calravio.pickit.connect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.loopj.android.image.WebImage;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.R;
import com.calravio.pickit.connect.FacebookAlbums.FacebookItem;

import java.util.ArrayList;

public class FacebookGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public static interface IFacebookItemSelectedListener
	{
		void facebookItemSelected(int position);
		void showPrintButton(boolean show);
	}

	GridView				gridView;
	HorizontalListView			listView;
	ViewPager 				pager;
	ArrayList<FacebookItem>		items;


	FacebookItemAdapter		gridAdapter;
	FacebookItemAdapter		listAdapter;
	FacebookItemPreviewAdapter pagerAdapter;

	IFacebookItemSelectedListener facebookItemSelectedListener;
	/**
	 * False while the pager is shown; the activity's Back handling checks it to return to the grid
	 * first.
	 */
	public boolean showingAlbum = true;

	/**
	 * Leaves items and the listener null, so onCreateView only inflates the layout and sets up no
	 * adapters.
	 */
	public FacebookGridFragment()
	{

	}

	public FacebookGridFragment(ArrayList<FacebookItem> items, IFacebookItemSelectedListener facebookItemSelectedListener)
	{
		this.items = items;
		this.facebookItemSelectedListener = facebookItemSelectedListener;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_facebook, container, false);
		if (null != items)
		{
			gridAdapter = new FacebookItemAdapter(getActivity(), items, R.layout.item_search_result);
			gridView = (GridView) view.findViewById(R.id.gridview_facebook);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(this);
			
			listAdapter = new FacebookItemAdapter(getActivity(), items, R.layout.item_search_result_list);
			listView = (HorizontalListView) view.findViewById(R.id.facebook_scroll_images);
			listView.setAdapter(listAdapter);
			listView.setDrawingCacheEnabled(false);
			listView.setOnItemClickListener(this);
			
			pagerAdapter = new FacebookItemPreviewAdapter(getActivity(), items);
			pager = (ViewPager) view.findViewById(R.id.pager_facebook_preview);
			pager.setAdapter(pagerAdapter);
			listView.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FacebookItem item = items.get(position);
		if(item.isAlbum == true)
		{
			if (null != facebookItemSelectedListener)
				facebookItemSelectedListener.facebookItemSelected(position);
		}
		else
		{
			showingAlbum = false;
			// The pager uses the same items list, so the clicked position opens the same photo at
			// full size.
			pager.setCurrentItem(position);
			gridView.setEnabled(false);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			if (null != facebookItemSelectedListener)
				facebookItemSelectedListener.showPrintButton(true);
		}
	}
	
	void showGrid()
	{
		showingAlbum = true;
		gridView.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
	}
	
	public Bitmap getSelectedBitmap()
	{
		int position = pager.getCurrentItem();
		FacebookItem item = items.get(position);
		
		// Downloads the full-size url, not the thumbnail. Any Exception or Error during the
		// download, such as running out of memory, gives null.
		WebImage webImage = new WebImage(item.url);
		try
		{
			return webImage.getBitmap(getActivity());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
}
