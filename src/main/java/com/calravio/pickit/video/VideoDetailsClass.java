/*
 * Plain holder for a video's path, image name, descriptor and seek time.
 */
package com.calravio.pickit.video;

public class VideoDetailsClass {

	public String videoPath;
	public String imagename;
	public String descriptor;
	public String seekTime;

}
