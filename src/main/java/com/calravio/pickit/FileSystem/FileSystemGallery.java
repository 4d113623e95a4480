/*
 * Lists a directory read from a printer's USB storage and lets the user open subfolders or pick a
 * file to preview. Startup posts a delayed message that fetches the print controller, registers
 * this activity's handler with it and requests the listing. The controller's results arrive as
 * numbered messages on that handler, which fills the list, writes a downloaded file to a temp file
 * and opens the preview, or shows alerts. Thumbnail tasks and file requests are coordinated
 * through the static latch and the stopOthers flag.
 */
package com.calravio.pickit.FileSystem;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintController.CalravioFile;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FileSystemGallery extends PickitActivity {
    RelativeLayout progressBar = null;
    ListView listView;
    boolean gotResults = false;
    /**
     * Backing list of the adapter, cleared and refilled from the controller's list each time a
     * listing arrives.
     */
    public List<CalravioFile> files = new ArrayList<CalravioFile>();
    boolean gettingThumbnails = true;
    /**
     * Set when a non-folder row is tapped; while it is non-null, a code 1 result is treated as
     * that file's download rather than as a directory listing.
     */
    CalravioFile printFile;
    PrintController pc;
    /**
     * Checked by thumbnail tasks before and after each request; true makes them return without a
     * bitmap.
     */
    public boolean stopOthers = false;
    /**
     * Remaining retries of the initial listing after an error on the root directory.
     */
    int initialRetry = 0;

    /**
     * Static, so shared by every thumbnail task and gallery instance; non-null while a thumbnail
     * request waits for the controller's reply.
     */
    public static CountDownLatch latch;
    /**
     * Thumbnail bytes keyed by directory plus "/" plus filename; being static, cached thumbnails
     * outlive one gallery instance and are not requested again.
     */
    public static HashMap<String, byte[]> thumbStore = new HashMap<String, byte[]>();

    /**
     * Receives result codes from the print controller, which is given this handler in
     * initialGetHandler and onResume.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            //If we got a result for directory list
            if (msg.what == 1) {
                gotResults = true;
                Log.d("test", "Got results!");

                //Listing results
                if (printFile == null) {
                    //Empty folder
                    if (pc.files.size() == 0) {
                        // An empty listing hides the list; a running print takes precedence over
                        // the USB alert, which is only shown for the root directory "0:".
                        listView.setVisibility(View.GONE);

                        //USB Not connected
                        if (PrintService.printInProgress())
                            showAlert(getString(R.string.cannot_browse_when_printing));
                        else if (currentDirectory.equalsIgnoreCase("0:"))
                            showUSBNotConnectedAlert();
                    }
                    //Listing folder items
                    else {
                        // A new adapter is built over the refilled list on every listing.
                        files.clear();
                        files.addAll(pc.files);
                        //Display results
                        CustomListAdapter adapter = new CustomListAdapter(FileSystemGallery.this, files);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
                //File got downloaded
                else {
                    try {
                        // The downloaded bytes go to a new temp file in the cache directory whose
                        // absolute path is passed to PreviewActivity; any I/O failure is only
                        // printed and no preview opens.
                        File f = File.createTempFile("fromprinter", ".jpg", getCacheDir());
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(pc.usbFileData);
                        fos.close();
                        progressBar.setVisibility(View.GONE);

                        Intent intent = new Intent(FileSystemGallery.this, PreviewActivity.class);
                        intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, f.getAbsolutePath());
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The spinner is hidden after both listing and download results.
                progressBar.setVisibility(View.GONE);
            }
            //No results
            else if (msg.what == 0) {
                // Code 0 only hides the spinner; the log line is skipped once any listing has
                // arrived.
                progressBar.setVisibility(View.GONE);
                if (!gotResults)
                    Log.d("test", "No results...");
            }
            //Error
            else if (msg.what == 2) {
                // Error handling order: a running print wins; then an outstanding thumbnail
                // request with no file selected leaves the screen as it is; otherwise the spinner
                // is hidden and the root directory retries or shows the USB alert, while other
                // directories get a toast.
                Log.d("test", "Failed to get file data...");

                //Check if print is in progress
                if (PrintService.printInProgress())
                    showAlert(getString(R.string.cannot_browse_when_printing));
                //Thumbnail fetch failed
                else if (printFile == null && latch != null) {
                    //Retry the get file
                    if (printFile != null)
                        try {
                            pc.fileSystemGet(currentDirectory, printFile, false);
                        } catch (Exception e) {
                            printFile = null;
                            handler.sendEmptyMessage(2);
                        }
                } else {
                    progressBar.setVisibility(View.GONE);
                    //Make sure initial get succeeds
                    if (printFile == null && currentDirectory.equalsIgnoreCase("0:")) {
                        // With initialRetry at 3, three root errors would each reschedule the
                        // listing 100 ms later and the fourth would show the alert.
                        if (initialRetry > 0) {
                            initialRetry -= 1;
                            initialGetHandler.sendEmptyMessageDelayed(0, 100);
                        } else
                            showUSBNotConnectedAlert();
                    } else
                        Toast.makeText(getApplicationContext(), "Unable to get data", Toast.LENGTH_LONG).show();
                }
                // Releases any thumbnail task blocked on the latch for every error, whichever
                // branch ran above.
                if (latch != null)
                    latch.countDown();
            }
            //Printer crash
            else if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "Printer crash. Please restart printer.", Toast.LENGTH_LONG).show();
            }
            //File get print file selected
            else if (msg.what == 4) {
                try {
                    // Selecting a file stops pending thumbnail tasks; the file is requested right
                    // away only when no thumbnail request is outstanding, otherwise message 5
                    // requests it once the pending one completes.
                    progressBar.setVisibility(View.VISIBLE);
                    stopOthers = true;
                    if (latch == null)
                        pc.fileSystemGet(currentDirectory, printFile, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (msg.what == 5) {
                // Code 5 releases the waiting thumbnail task, then requests the selected file if
                // one is pending; a failed request clears the selection and reposts as code 2.
                if (latch != null)
                    latch.countDown();
                if (printFile != null)
                    try {
                        pc.fileSystemGet(currentDirectory, printFile, false);
                    } catch (Exception e) {
                        printFile = null;
                        handler.sendEmptyMessage(2);
                    }
            }
            //Printing in progress
            else if (msg.what == 6) {
                showAlert(getString(R.string.cannot_browse_when_printing));
            }
        }
    };
    /**
     * Directory path used in every controller request and in thumbnail cache keys; "0:" is the
     * root.
     */
    String currentDirectory;

    /**
     * Runs the listing request; posted 100 ms after onCreate and again for each retry. Any
     * exception hides the list and shows a blocking alert.
     */
    Handler initialGetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                pc = DeviceButtonListener.getPrintController();
                pc.fileSystemMode = true;
                pc.fileSystemHandler = handler;

                Log.d("test", "Getting directory: " + currentDirectory + " " + pc);
                pc.fileSystemGet(currentDirectory, null, false);
            } catch (Exception e) {
                listView.setVisibility(View.GONE);

                //Prompt to connect to docking station
                if (PrintService.printInProgress())
                    showAlert(getString(R.string.cannot_browse_when_printing));
                else
                    showAlert(getString(R.string.dock_to_use_function));
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a title-less, non-cancelable dialog whose OK control dismisses it and finishes the
     * activity, so every alert ends this screen.
     */
    void showAlert(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_connect_message);
        ((TextView) dialog.findViewById(R.id.textview_dialog_connect)).setText(msg);
        try {
            ((TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    void showUSBNotConnectedAlert() {
        showAlert(getString(R.string.could_not_read_from_usb));
    }

    @Override
    protected void onPause() {
        // Pausing clears the selection, takes the controller out of file-system mode and makes
        // pending thumbnail tasks stop.
        printFile = null;
        if (pc != null)
            pc.fileSystemMode = false;
        stopOthers = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pc is still null on the first resume, before initialGetHandler has run; on later resumes
        // this re-attaches this instance's handler, which a child gallery instance sets to its
        // own.
        if (pc != null) {
            pc.fileSystemMode = true;
            pc.fileSystemHandler = handler;
        }
        stopOthers = false;
        // A latch left by an abandoned task is dropped so message 4 can request files again.
        latch = null;
        printFile = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "FileSystemGallery: ONCREATE");
        setContentView(R.layout.activity_filesystem_gallery);

        listView = (ListView) findViewById(R.id.list);
        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

        // Subfolders are opened with a "DIR" extra; the launch without extras starts at the root
        // "0:".
        Bundle extras = getIntent().getExtras();
        //Set up current directory to 0:
        if (extras != null)
            currentDirectory = extras.getString("DIR");
        else {
            currentDirectory = "0:";
            latch = null;
        }

        initialGetHandler.sendEmptyMessageDelayed(0, 100);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CalravioFile item = (CalravioFile) listView.getItemAtPosition(position);

                //Folder selected - browse the next directory
                if ((item.attributes & 0x10) == 0x10) {
                    // Folders open a new gallery instance whose path is the current directory,
                    // "/", and the item's string form.
                    Intent intent = new Intent(FileSystemGallery.this, FileSystemGallery.class);
                    intent.putExtra("DIR", currentDirectory + "/" + item);
                    FileSystemGallery.this.startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                } else {
                    try {
                        // Files go through message 4 on the handler rather than being requested
                        // here directly.
                        gettingThumbnails = false;
                        printFile = item;
                        handler.sendEmptyMessage(4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
