/*
 * Lets the user log in with the Facebook SDK, browse their albums and then the photos in one
 * album, and send a chosen photo to the preview screen as a JPEG file. On resume, the stored
 * access token is compared with the SDK's current one. A new token hides the login button, turns
 * the title-bar apply button into a logout button and starts an album fetch on FacebookAlbums.
 * FacebookAlbums reports back through albumUpdatedHandler, and each result is shown in a new
 * FacebookGridFragment. That fragment calls facebookItemSelected when an album is picked and
 * showPrintButton when a photo is picked.
 */
package com.calravio.pickit.connect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This activity handles the Facebook connect operations and displaying the results. 
 */
public class FacebookAlbumActivity extends PickitActivity implements View.OnClickListener,
		FacebookGridFragment.IFacebookItemSelectedListener
{
	
	/**
	 * Its callback is empty, so token changes are only acted on in onResume.
	 */
	AccessTokenTracker	accessTokenTracker;
	AccessToken			accessToken			= null;
	LoginButton			loginButton;
	ButtonWithText		closeButton, applyButton;
	ImageView			facebookTitleImageView;
	TextView			titleTextView;
	FacebookGridFragment albumFragment		= null;
	RelativeLayout		progressBar			= null;
	/**
	 * Decides what the apply button does: true means log out and close, false means save the
	 * selected photo and open the preview.
	 */
	boolean				showingLogout		= true;
	CallbackManager		callbackManager;
	FacebookAlbums		albums;
	FacebookAlbums.FacebookItem selectedAlbum;
	TextView			errorMessageTextView;

	List<String>		permissionNeeds		= Arrays.asList("user_photos");
	/**
	 * Lets accessTokenChanged start the login flow automatically only once; later resumes without
	 * a token just show the login button.
	 */
	boolean				firstTimeOpened		= true;
	/**
	 * Runs on the thread that created the activity, so the background fetches in FacebookAlbums
	 * hand their results to the UI here. Message 0 shows the album list as the root page, and
	 * message 1 shows the selected album's photos and puts them on the back stack.
	 */
	Handler				albumUpdatedHandler	= new Handler()
											{
												@Override
												public void handleMessage(Message msg)
												{
													progressBar.setVisibility(View.GONE);
													if (msg.what == 0)
													{
														showAlbums(albums.albums, false);
													}
													else if (msg.what == 1)
													{
														showAlbums(selectedAlbum.photos, true);
													}
												}
											};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The SDK is initialised before the layout is inflated, because the layout holds the SDK's
		// LoginButton.
		FacebookSdk.sdkInitialize(this);
		setContentView(R.layout.activity_facebook_album);
		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getResources().getString(R.string.apply));
		// The apply button stays hidden until accessTokenChanged finds a token.
		applyButton.setVisibility(View.GONE);
		applyButton.setOnClickListener(this);
		titleTextView = (TextView) findViewById(R.id.textview_titlebar_text);
		facebookTitleImageView = (ImageView) findViewById(R.id.imageview_titlebar_facebook);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		errorMessageTextView = (TextView) findViewById(R.id.facebook_error_message);
		albums = new FacebookAlbums();
		// The handler must be set before any fetch starts, or that fetch's result is never shown.
		albums.setAlbumsUpdatedHandler(albumUpdatedHandler);
		// Receives login results through onActivityResult.
		callbackManager = CallbackManager.Factory.create();
		loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton.setPermissions("user_photos");

		accessTokenTracker = new AccessTokenTracker()
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
					AccessToken currentAccessToken)
			{

			}
		};

		// Starts the apply button in its logout form, with showingLogout true.
		showPrintButton(false);
	}

	void getAlbums()
	{
		// The progress view stays visible until albumUpdatedHandler hides it.
		progressBar.setVisibility(View.VISIBLE);
		albums.getAlbums(accessToken);
	}

	void accessTokenChanged()
	{
		if (accessToken != null)
		{
			loginButton.setVisibility(View.GONE);
			applyButton.setVisibility(View.VISIBLE);
			applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
			applyButton.setText(getString(R.string.logout));
			showingLogout = true;
			getAlbums();
		}
		else
		{
			applyButton.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			// Only on the first pass without a token: if the host answers, a simulated click opens
			// the SDK login. Otherwise a connection error is shown. The host can be overridden by
			// the facebook.host system property.
			if (firstTimeOpened == true)
			{
				firstTimeOpened = false;
				if(Utils.isInternetAvailable(System.getProperty("facebook.host", "www.facebook.com")) == true)
				{
					loginButton.performClick();
				}
				else
				{
					errorMessageTextView.setVisibility(View.VISIBLE);
					errorMessageTextView.setText(R.string.facebook_connect_error);
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		progressBar.setVisibility(View.GONE);
		// The token is reloaded when it is null or a different object from the SDK's current one,
		// for example after returning from the login screen. With no token, the no-login branch
		// runs again on each resume.
		if (accessToken != AccessToken.getCurrentAccessToken()
				|| accessToken == null)
		{
			accessToken = AccessToken.getCurrentAccessToken();
			accessTokenChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		accessTokenTracker.stopTracking();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result on lets the SDK's login button finish the login it started.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	void showAlbums(ArrayList<FacebookAlbums.FacebookItem> items, boolean save)
	{
		// lastError comes from the last Graph page read. A failed fetch therefore shows the login
		// button and an error instead of a grid.
		if(albums.lastError != 0)
		{
			loginButton.setVisibility(View.VISIBLE);
			errorMessageTextView.setVisibility(View.VISIBLE);
			errorMessageTextView.setText(R.string.facebook_connect_error);
		}
		else if(items.size() == 0)
		{
			errorMessageTextView.setVisibility(View.VISIBLE);
			errorMessageTextView.setText(R.string.no_albums);
		}
		else
		{
			errorMessageTextView.setVisibility(View.GONE);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Each result gets its own fragment stacked in the container. Only photo pages (save
			// true) go on the back stack, so popping one reveals the album grid underneath.
			albumFragment = new FacebookGridFragment(items, this);
			transaction.add(R.id.layout_facebook_fragment_container, albumFragment);
			if(save == true)
			{
				transaction.addToBackStack(FacebookAlbumActivity.class.getName());	
			}
			transaction.commit();
		}
	}

	@Override
	public void facebookItemSelected(int position)
	{
		progressBar.setVisibility(View.VISIBLE);
		// The position indexes albums.albums, which is the list the album fragment was built from.
		selectedAlbum = albums.albums.get(position);
		titleTextView.setText(selectedAlbum.name);
		titleTextView.setVisibility(View.VISIBLE);
		facebookTitleImageView.setVisibility(View.GONE);
		albums.getPhotosForAlbum(selectedAlbum, accessToken);
	}
	

	@Override
	public void showPrintButton(boolean show)
	{
		if (show == true)
		{
			applyButton.replacePushPull(R.drawable.apply_btn_pull, R.drawable.apply_btn_push);
			applyButton.setText(getString(R.string.apply));
			showingLogout = false;
		}
		else
		{
			applyButton.replacePushPull(R.drawable.logout, R.drawable.logout);
			applyButton.setText(getString(R.string.logout));
			showingLogout = true;
		}

	}
	
	@Override
	public void onBackPressed()
	{
		// Back works in three steps: from the full-size photo view it returns to the photo grid;
		// from a photo grid it pops the back stack to the albums; from the albums it closes the
		// activity. The last two steps also restore the logo in place of the title.
		showPrintButton(false);
		if(albumFragment != null && albumFragment.showingAlbum == false)
		{
			albumFragment.showGrid();
			return;
		}
		titleTextView.setText("");
		titleTextView.setVisibility(View.GONE);
		facebookTitleImageView.setVisibility(View.VISIBLE);
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStackImmediate();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_titlebar_close)
		{
			// Sends a full down/up pair so the close button goes through the same onBackPressed
			// steps as the hardware back key.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else if (v.getId() == R.id.btn_titlebar_apply)
		{
			if (showingLogout == false)
			{
				try
				{
					progressBar.setVisibility(View.VISIBLE);

					Bitmap bm = albumFragment.getSelectedBitmap();
					if (bm != null)
					{
						// The photo is written as JPEG at quality 80 to a temporary path, and only
						// that path is passed to PreviewActivity.
						String previewPath = Utils.getTempPreviewFilePath(this);
						FileOutputStream out = new FileOutputStream(previewPath);
						bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
						out.close();	
						Intent intent = new Intent();
						intent.setClass(FacebookAlbumActivity.this, PreviewActivity.class);
						intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, previewPath);
						startActivity(intent);
					}
					else
					{
						progressBar.setVisibility(View.GONE);
						Toast.makeText(this, "Cannot load image", Toast.LENGTH_SHORT).show();	
					}
				}
				catch (Exception e)
				{
					progressBar.setVisibility(View.GONE);
					Toast.makeText(this, "Cannot load image", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// In logout mode, the button ends the SDK session and closes the screen.
				LoginManager.getInstance().logOut();
				finish();
			}
		}
	}
}
