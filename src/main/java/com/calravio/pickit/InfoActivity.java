/*
 * Screen for app information and printer maintenance. On creation it fills a label with the
 * installed package's version name, and buttons call close, testPrint and repairFirmware.
 * repairFirmware checks that DeviceButtonListener has a print controller and that
 * PrintController.actualPrinterType exceeds 50, then asks for confirmation. On OK it checks the
 * controller again and calls doRepairFirmware. That method copies a bundled test image to a cache
 * file and prepares it for printing. It then sets the static PrintController.forceFirmwareUpdate
 * flag, queues the file through PrintService and opens PrintStatus.
 */
package com.calravio.pickit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class InfoActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.instant.R.layout.activity_info);

        try {
            // Reads this app's own package info; if the lookup throws NameNotFoundException, the
            // trace is printed and the version label keeps its layout text.
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textInfoVersion = (TextView) findViewById(com.calravio.instant.R.id.textview_info_version);
            textInfoVersion.setText(getString(R.string.current_version) + ": " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close(View view) {
        this.finish();
        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }

    /**
     * Opens PreviewActivity with a horizontal slide, unlike the vertical slide used when this
     * screen closes; this activity is not finished, so back returns here.
     */
    public void testPrint(View view) {
        Log.d("test", "Test print");

        Intent i = new Intent(this, PreviewActivity.class);
        startActivity(i);
        overridePendingTransition(com.calravio.instant.R.anim.slide_in_right,com.calravio.instant.R.anim.slide_out_left);
    }


    /**
     * Runs only when DeviceButtonListener has a print controller; otherwise it returns without any
     * message. Failures inside print their stack trace, and anything thrown outside, Error
     * included, is ignored, so the caller gets no result either way.
     */
    public void doRepairFirmware() {

        // Name of the bundled asset that is copied out and printed below.
        String testImage = "testimage.jpg";

        try
        {
            if(DeviceButtonListener.getPrintController() != null){
                try {
                    //copy demo image to phone

                    File file = File.createTempFile("print", ".jpg", this.getCacheDir());
                    // The asset is copied into a fresh temp file in the cache directory, since
                    // preparePrint1 and addPrintJob below take file paths rather than streams.
                    FileOutputStream outStream = new FileOutputStream(file);
                    InputStream in = getAssets().open(testImage);

                    Utils.getTempPreviewFilePath(this);
                    Utils.copyFile(in, outStream);
                    outStream.close();

                    in.close();

                    // Source and destination are the same path, and the print job below is queued
                    // on that path too, so the job uses the file exactly as preparePrint1 leaves
                    // it.
                    Utils.preparePrint1(file.getAbsolutePath(), file.getAbsolutePath(),
                            Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(file.getAbsolutePath()), Constants.sharpenMethod);

                    //do print here

                    P2PService.PrinterDevice device = P2PService.availableDevices.get(0);

                    // The target device is the first entry of P2PService.availableDevices. With an
                    // empty list, get(0) throws before this flag is set, the catch below prints
                    // the trace and nothing is queued.
                    PrintController.forceFirmwareUpdate = true;

                    PrintService.addPrintJob(file.getAbsolutePath(), 1, device, 0);

                    Intent intent2post = new Intent();
                    intent2post.setClass(this,PrintStatus.class);

                    // PrintStatus opens only after the job has been queued without an exception.
                    startActivity(intent2post);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception | Error e)
        {

        }

    }

    /**
     * Decides by state before doing anything. With no print controller it shows the "no printers
     * found" alert. If actualPrinterType is 50 or less, it shows the not-supported alert. Above 50
     * (e.g. 51) it shows a non-cancelable confirmation whose OK leads to doRepairFirmware.
     */
    public void repairFirmware(View view){
        try
        {
            if(DeviceButtonListener.getPrintController() != null){
                if(PrintController.actualPrinterType > 50){
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(getString(R.string.repair_firmware_confirm))
                            .setPositiveButton(getString(com.calravio.instant.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    try
                                    {
                                        // The controller is checked again when OK is tapped,
                                        // because the printer may have gone away while the
                                        // confirmation was open; in that case the user gets the
                                        // no-printers alert instead.
                                        if(DeviceButtonListener.getPrintController() != null){
                                            doRepairFirmware();
                                        }
                                        else
                                        {
                                            (new AlertDialog.Builder(InfoActivity.this)).setCancelable(true)
                                                    .setMessage(InfoActivity.this.getString(com.calravio.instant.R.string.no_printers_found))
                                                    .setPositiveButton(InfoActivity.this.getString(com.calravio.instant.R.string.ok), new DialogInterface.OnClickListener()
                                                    {
                                                        // Empty handlers are enough: an AlertDialog button
                                                        // dismisses its dialog by itself.
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {}
                                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        }
                                    }
                                    catch (Exception e){}
                                }

                            }).setNegativeButton(getString(com.calravio.instant.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

                }else{
                    new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage(getString(R.string.repair_firmware_not_supported))
                            .setPositiveButton(getString(com.calravio.instant.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
	   		}else{
	   			new AlertDialog.Builder(this)
				    .setCancelable(true)
				    .setMessage(this.getString(com.calravio.instant.R.string.no_printers_found))
				    .setPositiveButton(getString(com.calravio.instant.R.string.ok), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {}
						 })
				    .setIcon(android.R.drawable.ic_dialog_alert).show();
	   		}
		}
        catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and the override then replaces the
        // default exit animation with the same slide that close uses.
        super.onBackPressed();

        overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
    }
}
