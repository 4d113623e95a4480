/*
 * Fetches the user's albums, and one album's photos, from the Graph API on new threads and keeps
 * them as FacebookItem lists. getAlbums appends to albums, while getPhotosForAlbum gives the album
 * a new photos list. Each fetch follows the NEXT paging link from inside its own callback until no
 * page is left, then sends one empty message to albumsUpdatedHandler: 0 after albums, 1 after
 * photos. lastError is reset on every page and set to 1 when a page has no JSON body, so it
 * reflects the last page read.
 */
package com.calravio.pickit.connect;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbums
{
	/**
	 * Used for both albums (isAlbum true, thumbnail built from the id) and photos (thumbnail from
	 * the picture field, url of the full image). photos is filled only for albums.
	 */
	public class FacebookItem
	{
		
		String	id;
		String	thumbUrl;
		String	url;
		String	name;
		boolean isAlbum = false;
		ArrayList<FacebookItem> photos;
	}

	Handler	albumsUpdatedHandler	= null;
	public int lastError = 0;
	ArrayList<FacebookItem>			albums					= new ArrayList<FacebookItem>();

	void parseAlbums(GraphResponse response, AccessToken accessToken)
	{
		try
		{
			JSONArray arr = response.getJSONObject().getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				Log.d("test", "Album: " + obj.getString("name"));
				FacebookItem item = new FacebookItem();
				item.id = obj.getString("id");
				item.name = obj.optString("name", "");
				// The album thumbnail is a Graph picture URL that carries the access token, so an
				// image view can load it directly. The base URL can be overridden by the
				// facebook.graph.url system property.
				item.thumbUrl = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + item.id + "/picture?type=album"
						+ "&access_token=" + accessToken.getToken();
				item.isAlbum = true;
				albums.add(item);
			}
		}
		catch (Exception e)
		{
			// An error in one entry ends this page's loop; entries added before it stay in the
			// list.
			e.printStackTrace();
		}
	}

	public void getAlbums(final AccessToken accessToken)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				GraphRequest request = new GraphRequest(accessToken, "/me/albums", null,
						HttpMethod.GET, new GraphRequest.Callback()
					{
						public void onCompleted(GraphResponse response)
						{
							Log.d("test", "Got graph response: " + response);
							lastError = 0;
							if (response.getJSONObject() != null)
							{
								parseAlbums(response, accessToken);
							}
							else
							{
								lastError = 1;
							}
							// executeAndWait on the next page runs this same callback again. Pages
							// are therefore read recursively before the outer executeAndWait
							// returns.
							GraphRequest newreq = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							if (newreq != null)
							{
								newreq.setCallback(this);
								newreq.executeAndWait();
							}
						}
					});
				// Blocks this worker thread, so the handler message is sent only after every page
				// has been read.
				request.executeAndWait();
				if (null != albumsUpdatedHandler)
				{
					albumsUpdatedHandler.sendEmptyMessage(0);
				}
			}
		});
		t.start();
	}

	public void setAlbumsUpdatedHandler(Handler albumsUpdatedHandler)
	{
		this.albumsUpdatedHandler = albumsUpdatedHandler;
	}

	
	void parsePhotos(FacebookItem albumItem, GraphResponse response, AccessToken accessToken)
	{
		try
		{
			JSONArray arr = response.getJSONObject().getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				FacebookItem photoItem = new FacebookItem();
				photoItem.id = obj.getString("id");
				photoItem.name = "";
				photoItem.thumbUrl = obj.optString("picture", "");
				photoItem.url = "";
				// getJSONArray throws if images is missing, which ends the page loop through the
				// catch. Otherwise the first entry of images supplies the full-size url.
				JSONArray imagesArray = obj.getJSONArray("images");
				if(imagesArray.length() > 0)
				{
					JSONObject imageObject = imagesArray.getJSONObject(0);
					photoItem.url = imageObject.optString("source", "");
				}
				albumItem.photos.add(photoItem);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void getPhotosForAlbum(final FacebookItem album, final AccessToken accessToken)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A new list on each fetch, so reopening an album does not append its photos
				// twice.
				album.photos = new ArrayList<FacebookItem>();
				String graphPath = "/" + album.id + "/photos";
				Bundle parameters = new Bundle();
				// Limits the response to the three fields parsePhotos reads.
				parameters.putString("fields", "id,picture,images");
				GraphRequest request = new GraphRequest(accessToken, graphPath, parameters,
						HttpMethod.GET, new GraphRequest.Callback()
					{
						public void onCompleted(GraphResponse response)
						{
							Log.d("test", "Got graph response: " + response);
							lastError = 0;
							if (response.getJSONObject() != null)
							{
								parsePhotos(album, response, accessToken);
							}
							else
							{
								lastError = 1;
							}
							GraphRequest newreq = response
									.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							if (newreq != null)
							{
								newreq.setCallback(this);
								newreq.executeAndWait();
							}
						}
					});
				request.executeAndWait();
				if (null != albumsUpdatedHandler)
				{
					albumsUpdatedHandler.sendEmptyMessage(1);
				}
			}
		});
		t.start();
	}

}
