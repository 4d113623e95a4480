/*
 * Keeps the printer-type codes, the page and photo-frame sizes for each printer, and the active
 * sizes in mutable static fields, along with intent keys, file names and request codes.
 * setConnectedPrinterType is the path that changes the active state. It turns a raw printer code
 * into a type constant, copies that type's sizes into the PRINT_* fields, hands the type to Common
 * and ScrollViewFragment, and saves it in SharedPreferences. Until it runs, the active sizes are
 * the Nike set and the model is dock. setMaxCopies keeps the copy limit and Common's multi-select
 * limit equal.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.print.ppvp.PrintController;

public class Constants {

	// Printer type
	public static String PRINTER_TYPE_PREFS="printertype";
	public static boolean SHOW_PRINTER_TYPE=false;
	public static final int PRINTER_TYPE_BOLLE=0;	
	public static final int PRINTER_TYPE_NIKE=1;
	public static final int PRINTER_TYPE_DOCK=2;
	public static final int PRINTER_TYPE_SQUARE3=3;
	public static final int PRINTER_TYPE_SQUARE4=4;
	/**
	 * Holds the printer code after setConnectedPrinterType has rewritten codes above 50, not one
	 * of the PRINTER_TYPE constants.
	 */
	public static int currentPrinterType;
	/**
	 * When this equals PRINTER_TYPE_DOCK, setConnectedPrinterType leaves the PRINT_* sizes and
	 * square mode untouched.
	 */
	public static int appPrinterType=PRINTER_TYPE_NIKE;
	/**
	 * Page size in pixels with the photo frame inside it: 96+1048 leaves 96 px at the right of
	 * 1240, and 96+1672 leaves 96 px below on 1864.
	 */
	public static int PRINT_WIDTH_BOLLE=1240;
	public static int PRINT_HEIGHT_BOLLE=1864;
	public static int PRINT_POLAROID_LEFT_BOLLE=96;
	public static int PRINT_POLAROID_TOP_BOLLE=96;
	public static int PRINT_POLAROID_WIDTH_BOLLE=1048;
	public static int PRINT_POLAROID_HEIGHT_BOLLE=1672;
	/**
	 * The Nike frame ends at 590 of 640 and at 958 of 1024, so the margins are 50 left and right,
	 * 68 top and 66 bottom.
	 */
	public static int PRINT_WIDTH_NIKE=640;
	public static int PRINT_HEIGHT_NIKE=1024;
	public static int PRINT_POLAROID_LEFT_NIKE=50;
	public static int PRINT_POLAROID_TOP_NIKE=68;
	public static int PRINT_POLAROID_WIDTH_NIKE=540;
	public static int PRINT_POLAROID_HEIGHT_NIKE=890;

	/**
	 * The ROCKCHIP variants replace these when PrintController.actualPrinterType is above 50; both
	 * sets hold equal values.
	 */
	public static int PRINT_WIDTH_SQUARE3=896;
	public static int PRINT_WIDTH_SQUARE3_ROCKCHIP=896;
	public static int PRINT_HEIGHT_SQUARE3=896;
	public static int PRINT_HEIGHT_SQUARE3_ROCKCHIP=896;
	public static int PRINT_POLAROID_LEFT_SQUARE3=82;
	public static int PRINT_POLAROID_LEFT_SQUARE3_ROCKCHIP=82;
	public static int PRINT_POLAROID_TOP_SQUARE3=80;
	public static int PRINT_POLAROID_TOP_SQUARE3_ROCKCHIP=80;
	public static int PRINT_POLAROID_WIDTH_SQUARE3=736;
	public static int PRINT_POLAROID_WIDTH_SQUARE3_ROCKCHIP=736;
	public static int PRINT_POLAROID_HEIGHT_SQUARE3=736;
	public static int PRINT_POLAROID_HEIGHT_SQUARE3_ROCKCHIP=736;

	/**
	 * Active sizes, starting as the Nike set and overwritten by setConnectedPrinterType.
	 */
	public static int PRINT_WIDTH=PRINT_WIDTH_NIKE;
	public static int PRINT_HEIGHT=PRINT_HEIGHT_NIKE;
	public static int PRINT_POLAROID_LEFT=PRINT_POLAROID_LEFT_NIKE;
	public static int PRINT_POLAROID_TOP=PRINT_POLAROID_TOP_NIKE;
	public static int PRINT_POLAROID_WIDTH=PRINT_POLAROID_WIDTH_NIKE;
	public static int PRINT_POLAROID_HEIGHT=PRINT_POLAROID_HEIGHT_NIKE;

	public static String SUPPRESS_RESOLUTION_WARNING="SUPPRESS_RESOLUTION_WARNING";
	public static boolean useOldBorderMode=true;
	public static boolean SQUARE_MODE=false;

	public static void setPrinterType(int type)
	{
		setConnectedPrinterType(type);
	}

	public static void setConnectedPrinterType(int type)
	{
		currentPrinterType=type;
		// Codes above 50 become 2 plus ten times the remainder, so 53 becomes 32 (square), 52
		// becomes 22 and 51 becomes 12 (both Nike).
		if(type>50)
		{
			type-=50;
			type=2+type*10;
			currentPrinterType=type;
		}
		// The log shows the rewritten code. The checks below map 12 and 22 to 29 to Nike, 30 to 39
		// to square, and 21 or 40 upwards to dock. Any other code is kept as given, so 0 to 4 pass
		// through as type constants.
		Log.d("test", "Setting printer type: "+type);
		//map printer codes to printer types
		if((currentPrinterType>=22 && currentPrinterType<30)||currentPrinterType==12)
		{
			type=PRINTER_TYPE_NIKE;
		}
		else if(currentPrinterType>=30 && currentPrinterType<40)
		{
			type=PRINTER_TYPE_SQUARE3;
		}
		else if(currentPrinterType>=40||currentPrinterType==21)
		{
			type=PRINTER_TYPE_DOCK;
		}
		Log.d("test", "Setting final printer type: "+type);
		if(appPrinterType!=PRINTER_TYPE_DOCK)
		{
			// Cleared first, so square mode stays on only while the mapped type is SQUARE3.
			ScrollViewFragment.squarePrinterMode=false;
			if(type==PRINTER_TYPE_SQUARE3)
			{
				ScrollViewFragment.squarePrinterMode=true;
				// Picks the variant from PrintController's own code, not from the argument.
				if(PrintController.actualPrinterType>50)
				{
					PRINT_WIDTH=PRINT_WIDTH_SQUARE3_ROCKCHIP;
					PRINT_HEIGHT=PRINT_HEIGHT_SQUARE3_ROCKCHIP;
					PRINT_POLAROID_LEFT=PRINT_POLAROID_LEFT_SQUARE3_ROCKCHIP;
					PRINT_POLAROID_TOP=PRINT_POLAROID_TOP_SQUARE3_ROCKCHIP;
					PRINT_POLAROID_WIDTH=PRINT_POLAROID_WIDTH_SQUARE3_ROCKCHIP;
					PRINT_POLAROID_HEIGHT=PRINT_POLAROID_HEIGHT_SQUARE3_ROCKCHIP;
				}
				else
				{
					PRINT_WIDTH=PRINT_WIDTH_SQUARE3;
					PRINT_HEIGHT=PRINT_HEIGHT_SQUARE3;
					PRINT_POLAROID_LEFT=PRINT_POLAROID_LEFT_SQUARE3;
					PRINT_POLAROID_TOP=PRINT_POLAROID_TOP_SQUARE3;
					PRINT_POLAROID_WIDTH=PRINT_POLAROID_WIDTH_SQUARE3;
					PRINT_POLAROID_HEIGHT=PRINT_POLAROID_HEIGHT_SQUARE3;
				}
			}
			else if(type==PRINTER_TYPE_NIKE)
			{
				PRINT_WIDTH=PRINT_WIDTH_NIKE;
				PRINT_HEIGHT=PRINT_HEIGHT_NIKE;
				PRINT_POLAROID_LEFT=PRINT_POLAROID_LEFT_NIKE;
				PRINT_POLAROID_TOP=PRINT_POLAROID_TOP_NIKE;
				PRINT_POLAROID_WIDTH=PRINT_POLAROID_WIDTH_NIKE;
				PRINT_POLAROID_HEIGHT=PRINT_POLAROID_HEIGHT_NIKE;
			}
			else if(type!=-1)
			{
				PRINT_WIDTH=PRINT_WIDTH_BOLLE;
				PRINT_HEIGHT=PRINT_HEIGHT_BOLLE;
				PRINT_POLAROID_LEFT=PRINT_POLAROID_LEFT_BOLLE;
				PRINT_POLAROID_TOP=PRINT_POLAROID_TOP_BOLLE;
				PRINT_POLAROID_WIDTH=PRINT_POLAROID_WIDTH_BOLLE;
				PRINT_POLAROID_HEIGHT=PRINT_POLAROID_HEIGHT_BOLLE;
			}
		}
		
		//set values
		currentPrinterModel=type;
		// Both copies of the model get the mapped type, even when a dock app skipped the size
		// update.
		com.pelratia.gallery.helpers.Common.currentPrinterModel=type;
		
		// Saving needs a live activity; without one the choice lasts only for this process. The
		// key has the same name as the prefs file, and commit writes synchronously.
		if(PickitApplication.currentActivity!=null)
		{
			//save in prefs
			SharedPreferences prefs=PickitApplication.currentActivity.getSharedPreferences(PRINTER_TYPE_PREFS, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor=prefs.edit();
		    editor.putInt(PRINTER_TYPE_PREFS, type);
		    editor.commit();		
		}
	}

	public static void setMaxCopies(int maxCopies)
	{
		// The copy limit also becomes Common's multi-select limit, so the two match after this
		// call.
		MAX_COPIES=maxCopies;
		Common.MAX_MULTI_SELECT=maxCopies;
	}
	
	public static int currentPrinterModel=PRINTER_TYPE_DOCK;
	//end printer type handling

	//CONSTANT FOR COLLAGE SAVE
	public static String SELECTED_DATE_NAME="SELECTED_DATE_NAME",SELECTED_BUCKET_NAME="SELECTED_BUCKET_NAME",
			COLLAGE_FILE_NAME="pickitcollage.x",PREVIEW_FILE_NAME="pickitpreview.x",COLLAGE_ID_PHOTO_MODE="COLLAGE_ID_PHOTO_MODE";
	
	public static String TEMP_IMAGE_FILE_URI="TEMP_IMAGE_FILE_URI",JSON_FILE="JSON_FILE",
			CAMERA_CAPTURE_FILE_URI="CAMERA_CAPTURE_FILE_URI",CAMERA_CAPTURE_SHOW_SAVE_SUCCESS="CAMERA_CAPTURE_SHOW_SAVE_SUCCESS";
	
	public static String COLLAGE_JSON_FILE="COLLAGE_JSON_FILE";

	public static String PORTRAIT_IF_SQUARE="PORTRAIT_IF_SQUARE";

	public static String RETURN_IMAGE_SELECTION_RESULT="RETURN_RESULT",DATETIME="DATETIME",LIKES="LIKES",MESSAGE="MESSAGE",PROFILE_PIC="PROFILE_PIC";
	//ACTIVITY INITIATED FROM PICKIT
	public static int LAUNCHING_ROTATE_ACTIVITY=0x1001,LAUNCHING_CROP_ACTIVITY=0x1002,LAUNCHING_FILTERS_ACTIVITY=0x1003,
			LAUNCHING_DECORATE_ACTIVITY=0x1004, LAUNCHING_COLLAGE_ACTIVITY=0x1005,
			ADJUST_OPERATION_SUCCESS=1, ADJUST_OPERATION_FAIL=0,LAUNCHING_ADJUST_ACTIVITY=0x1000,
			MAX_COPIES=10,
			MAX_SEARCH_RETRIES=5;
	
	//sharpen method
	public static int sharpenMethod=1;
	
	public static String shopURL="http://www.shop.example";

	public static final int SELECT_PHOTO=100;
}
