/*
 * Plain holder for one parsed feed entry, either an album or a photo.
 */
package com.calravio.pickit.connect;

class PicasaItem {
	String id, time, caption, url, thumbUrl, userProfilePic, likes;
	String name = "";
	boolean isAlbum = false;
}
