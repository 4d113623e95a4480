/*
 * Drives an activity's print controls: a print button, a copy counter, a print-mode toggle and
 * connection status text, all found by id in the constructor. Printer discovery reaches it through
 * P2PService. The device-list handler calls updateDeviceList, which reads P2PService's static
 * lists and flags, moves printerFound between its four states and redraws the button, the status
 * text and a hint tooltip to match. Taps go to onClick, which opens a printer picker or system
 * settings, or sends one of the negative MESSAGE_ codes to the caller's printHandler. onResume
 * registers the handlers and resets state, and onPause unregisters them. Print-mode choices write
 * crop rectangles into static Constants fields.
 */
package com.calravio.pickit.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.print.ppvp.P2PService;

import java.util.ArrayList;
import java.util.List;

public class PrintDialog implements View.OnClickListener, View.OnTouchListener {


    /**
     * Codes sent as Message.what through printHandler.sendEmptyMessage. The caller's handler tells
     * them apart by value: start a print, polaroid mode on or off, or apply the multi-select
     * choice.
     */
    public static final int MESSAGE_PRINT_START = -1;
    public static final int MESSAGE_POLAROID_MODE = -2;
    public static final int MESSAGE_NONPOLAROID_MODE = -3;
    public static final int MESSAGE_MULTIPLESELECT = -4;


    /**
     * States of printer discovery kept in printerFound. updateDeviceList moves between them.
     * onClick uses them to decide whether a tap prints, opens the picker or opens settings.
     */
    final static int PRINTER_FIND_STATUS_UNKNOWN = 0;
    final static int PRINTER_FIND_STATUS_NOTFOUND = 1;
    final static int PRINTER_FIND_STATUS_FOUND = 2;
    final static int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;

    RelativeLayout printExtraLayout;

    ToolTipRelativeLayout toolTipRelativeLayout;

    Button minus, copies, plus, polaroid;

    View printButton;

    /**
     * Optional view that may be missing from a layout. Every use is wrapped in try/catch so a null
     * lookup does not stop the caller. It is shown whenever the real print button cannot print.
     */
    ImageView printButtonInvisible;


    View printConnected;

    TextView polaroidText;

    TextView notConnected,printerName;

    /**
     * Starts UNKNOWN, so the first empty scans do not show the "not found" hint until
     * searchRetries runs out.
     */
    int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
    /**
     * Counts down on each update that finds no usable printer. The status UI is redrawn only on a
     * state change or when this reaches zero, and then it is reset.
     */
    int searchRetries = Constants.MAX_SEARCH_RETRIES;

    ToolTipView myToolTipView;


    int numCopies = 1;
    /**
     * 0 means original output. In the toggle path it flips between 0 and 1. In dock mode it holds
     * the picked list index, 0 to 7.
     */
    public int polaroidMode = 0;

    Activity activity;
    Handler printHandler;

    //for multiconnect mode
    public List<P2PService.PrinterDevice> wifiDeviceList;
    /**
     * Devices offered in the picker. The entries may be WifiP2pDevice or P2PService.PrinterDevice
     * objects, so they are held as Object and cast when read.
     */
    List<Object> p2pList;
    /**
     * Set true by onResume so that showToolTip swallows its first request after each resume.
     */
    boolean firstTime = true;

    boolean nfcTapped = false;
    boolean nfcTapHintShown = true;

    ButtonWithText applyButton;
    AlertDialog alert;
    boolean pausePrintButtonTemporarily = false;

    /**
     * showPolaroid and showCopies hide their controls with INVISIBLE rather than GONE, so the
     * title bar keeps its layout. The activity's layout must contain the titlebar ids used here.
     * Otherwise the unguarded calls below throw a NullPointerException.
     */
    public PrintDialog(Activity activity, Handler _printHandler, boolean showPolaroid, boolean showCopies) {

        this.activity = activity;
        this.printHandler = _printHandler;


        printExtraLayout = (RelativeLayout) activity.findViewById(R.id.layout_titlebar_printextra);

        // The tooltip layer is brought to the front and gets this object as touch listener, so
        // onTouch can close an open tooltip on the next tap.
        toolTipRelativeLayout = (ToolTipRelativeLayout) activity.findViewById(R.id.activity_main_tooltipRelativeLayout);
        toolTipRelativeLayout.setOnTouchListener(this);
        toolTipRelativeLayout.bringToFront();

        try {
            printButtonInvisible = (ImageView) activity.findViewById(R.id.btn_titlebar_printInvisible);
        } catch (Exception e) {

        } catch (Error e) {

        }

        try {
            // Layouts provide either a title-bar print button or a preview print button. The
            // second id is tried when the first lookup returns null.
            printButton = activity.findViewById(R.id.btn_titlebar_print);
            if (printButton == null) {
                printButton = activity.findViewById(R.id.btn_preview_print);
            }
        } catch (Exception e) {

        }


        printConnected = activity.findViewById(R.id.layout_titlebar_connectedlayout);

        minus = (Button) activity.findViewById(R.id.btn_titlebar_minus);
        copies = (Button) activity.findViewById(R.id.btn_titlebar_copies);
        plus = (Button) activity.findViewById(R.id.btn_titlebar_plus);
        polaroid = (Button) activity.findViewById(R.id.btn_titlebar_polaroid);
        polaroidText = (TextView) activity.findViewById(R.id.textview_titlebar_polaroid);

        if (Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK) {
            polaroidText.setText(activity.getResources().getString(R.string.print_mode));
        }

        notConnected = (TextView) activity.findViewById(R.id.text_titlebar_notconnected);

        try {
            printButtonInvisible.setVisibility(View.VISIBLE);
            printButtonInvisible.setEnabled(true);
        } catch (Exception e) {

        }

        try {
            printerName = (TextView) activity.findViewById(R.id.textview_titlebar_printername);
        } catch (Exception e) {

        }

        printButton.setVisibility(View.VISIBLE);
        try {
            printerName.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
        printConnected.setVisibility(View.GONE);
        notConnected.setVisibility(View.VISIBLE);

        try {
            // The cast throws ClassCastException when printButton is a plain ImageView. The catch
            // then runs the ImageView path instead. The copy count is already set by then because
            // it comes first.
            copies.setText("" + numCopies);
            ((ButtonWithText) printButton).setText("");
            printButton.setEnabled(false);
        } catch (Exception e) {

            // printButtonEnabled is false when the button is already disabled or paused. In that
            // case the image and name are left alone.
            if (printButtonEnabled()) {
                 ((ImageView) printButton).setImageResource(R.drawable.print_btn_pull_new);
                ((ImageView) printButton).setEnabled(false);
                printerName.setVisibility(View.GONE);

            }

        }

        minus.setOnClickListener(this);
        plus.setOnClickListener(this);
        polaroid.setOnClickListener(this);
        printButton.setOnClickListener(this);


        if (!showPolaroid) {
            polaroid.setVisibility(View.INVISIBLE);
            polaroidText.setVisibility(View.INVISIBLE);
        }
        if (!showCopies) {
            minus.setVisibility(View.INVISIBLE);
            plus.setVisibility(View.INVISIBLE);
            copies.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so
     * updateDeviceList runs there and can touch views. It is registered in onResume and
     * unregistered in onPause.
     */
    Handler deviceListChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDeviceList();
        }
    };

    /**
     * Chooses exactly one branch in order: a printer is available, connection failed, connecting,
     * several candidates, or nothing found. Any exception thrown inside is only printed, so the UI
     * may be left partly updated.
     */
    void updateDeviceList() {


        try {


            // While an alert dialog is held, discovery updates are ignored entirely.
            if (alert != null) return;

            wifiDeviceList = P2PService.availableDevices;
            boolean deviceFound = false;
            if (wifiDeviceList != null && wifiDeviceList.size() > 0) {
                deviceFound = true;
            }

            String text = activity.getString(R.string.print);
            if (deviceFound) {
                // Redraws only on the change into FOUND. Repeated updates for the same found state
                // leave the button and hints untouched. The first available device's name labels
                // the button.
                if (printerFound != PRINTER_FIND_STATUS_FOUND) {
                    printerFound = PRINTER_FIND_STATUS_FOUND;
                    try {

                        printButtonInvisible.setVisibility(View.GONE);
                        printButtonInvisible.setEnabled(false);
                    } catch (Exception e) {

                    }

                    try {
                        ButtonWithText buttonWithText = ((ButtonWithText) printButton);
                        buttonWithText.setEnabled(true);
                        buttonWithText.replacePushPull(R.drawable.print_btn_pull, R.drawable.print_btn_push);
                        buttonWithText.setText(wifiDeviceList.get(0).deviceName);

                    } catch (Exception e) {

                        // ImageView layouts show the device name in printerName. The button is
                        // enabled only if it is not already enabled.
                        if (!printButtonEnabled()) {
                            printButton.setEnabled(true);
                            ((ImageView) printButton).setImageResource(R.drawable.print_btn_push_new);

                            printerName.setVisibility(View.VISIBLE);
                            printerName.setText(wifiDeviceList.get(0).deviceName);
                        }
                    }

                    notConnected.setVisibility(View.GONE);
                    // inMultiSelectMode returns true exactly when the print button is visible, so
                    // the connected badge shows only when the button itself is showing.
                    if (inMultiSelectMode())
                        printConnected.setVisibility(View.VISIBLE);

                    //Title Hint
                    if (myToolTipView != null) {
                        myToolTipView.remove();
                        myToolTipView = null;
                    }

                    if (!nfcTapHintShown && inMultiSelectMode()) {
                        nfcTapHintShown = true;
                        Toast.makeText(activity, activity.getString(R.string.nfc_tap_hint), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (P2PService.cannotConnect) {
                P2PService.cannotConnect = false;
                Utils.showLollipopAlert(activity);
            } else if (P2PService.widiConnectionInProgress) {
                try {
                    printButtonInvisible.setVisibility(View.VISIBLE);
                    printButtonInvisible.setEnabled(true);

                } catch (Exception e) {

                }

                try {
                    ButtonWithText buttonWithText = ((ButtonWithText) printButton);

                    buttonWithText.setText(activity.getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);
                    buttonWithText.setEnabled(false);
                    buttonWithText.replacePushPull(R.drawable.print_btn_disabled, R.drawable.print_btn_disabled);

                } catch (Exception e) {

                    if (printButtonEnabled()) {
                         ((ImageView) printButton).setImageResource(R.drawable.print_btn_pull_new);
                        ((ImageView) printButton).setEnabled(false);
                        printerName.setText(activity.getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);

                    }
                }


                notConnected.setVisibility(View.VISIBLE);
                printConnected.setVisibility(View.GONE);
                if (!P2PService.useAccessoryMode) {
                    notConnected.setText(activity.getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);
                    notConnected.setTextColor(Color.BLACK);
                }

                if (myToolTipView != null) {
                    myToolTipView.remove();
                    myToolTipView = null;
                }
            } else if (P2PService.p2pList.size() > 0) {


                // The decrement runs on every multi-candidate update, but the redraw below happens
                // only on entry or when the count hits zero. If MAX_SEARCH_RETRIES were 3, entry
                // redraws and resets to 3, then three more updates bring it to 0 and the tooltip
                // is shown again.
                searchRetries--;
                p2pList = P2PService.p2pList;
                if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0) {
                    printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
                    searchRetries = Constants.MAX_SEARCH_RETRIES;
                    // The hint text's placeholder network prefix is rewritten with
                    // P2PService.brandName, so the shown name matches the brand in use.
                    String str = activity.getString(R.string.multiple_connect_hint).replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");

                    try {
                        printButtonInvisible.setVisibility(View.GONE);
                        printButtonInvisible.setEnabled(false);
                    } catch (Exception e) {

                    }

                    try {
                        ButtonWithText buttonWithText = ((ButtonWithText) printButton);

                        buttonWithText.setText(activity.getString(R.string.select_printer));
                        buttonWithText.replacePushPull(R.drawable.print_btn_pull, R.drawable.print_btn_push);
                        buttonWithText.setEnabled(true);
                    } catch (Exception e) {

                        // In the ImageView layout the button stays disabled even with candidates
                        // present. The label tells the user to select, and onClick still accepts
                        // the tap because printerFound is not FOUND.
                        if (printButtonEnabled()) {
                            ((ImageView) printButton).setImageResource(R.drawable.print_btn_pull_new);
                            ((ImageView) printButton).setEnabled(false);
                            printerName.setText(activity.getString(R.string.select_printer));

                        }
                    }

                    notConnected.setVisibility(View.VISIBLE);
                    printConnected.setVisibility(View.GONE);
                    if (!P2PService.useAccessoryMode) {
                        notConnected.setText(activity.getString(R.string.multiple_printers_available));
                        notConnected.setTextColor(Color.BLACK);
                    }


                    if (!P2PService.useAccessoryMode)
                        showToolTip(str, printButton.getId());

                }
            } else {


                searchRetries--;

                // Leaving FOUND or MULTIPLEFOUND redraws at once. Staying NOTFOUND or UNKNOWN
                // waits until searchRetries reaches zero, which gives discovery time before the
                // red "not found" state and hint appear.
                if ((printerFound != PRINTER_FIND_STATUS_NOTFOUND && printerFound != PRINTER_FIND_STATUS_UNKNOWN) || searchRetries <= 0) {


                    printerFound = PRINTER_FIND_STATUS_NOTFOUND;
                    searchRetries = Constants.MAX_SEARCH_RETRIES;

                    // The hint and the password suffix are joined first, so each prefix replace
                    // below covers both parts. Each listed capitalisation of the network prefix is
                    // replaced with the brand name.
                    String str = activity.getString(R.string.connect_to_wifi_hint) + activity.getString(R.string.password_append);

                    str = str.replace("Direct-Pickit-", "Direct-" + P2PService.brandName + "-");
                    str = str.replace("Direct-Cube-", "Direct-" + P2PService.brandName + "-");
                    str = str.replace("Direct-CUBE-", "Direct-" + P2PService.brandName + "-");
                    str = str.replace("Direct-cube-", "Direct-" + P2PService.brandName + "-");
                    str = str.replace("DIRECT-cube-", "Direct-" + P2PService.brandName + "-");
                    str = str.replace("DIRECT-Cube-", "Direct-" + P2PService.brandName + "-");

                    try {
                        printButtonInvisible.setVisibility(View.VISIBLE);
                        printButtonInvisible.setEnabled(true);

                    } catch (Exception e) {

                    }

                    try {


                        ButtonWithText buttonWithText = ((ButtonWithText) printButton);

                        buttonWithText.setText(activity.getString(R.string.no_printers_found));
                        buttonWithText.replacePushPull(R.drawable.print_btn_disabled, R.drawable.print_btn_disabled);
                        buttonWithText.setEnabled(false);
                    } catch (Exception e) {
                        if (printButtonEnabled()) {
                            ((ImageView) printButton).setImageResource(R.drawable.print_btn_pull_new);
                            ((ImageView) printButton).setEnabled(false);
                            printerName.setText(activity.getString(R.string.no_printers_found));

                        }
                    }

                    notConnected.setVisibility(View.VISIBLE);
                    printConnected.setVisibility(View.GONE);
                    if (!P2PService.useAccessoryMode) {
                        notConnected.setText(activity.getString(R.string.printer_not_found));
                        notConnected.setTextColor(Color.RED);

                    }


                    // The tooltip is skipped in accessory mode. It carries Bluetooth pairing text
                    // instead of the Wi-Fi hint when Bluetooth mode is on.
                    if (!P2PService.useAccessoryMode) {
                        if (!P2PService.useBluetoothMode)
                            showToolTip(str, printButton.getId());
                        else
                            showToolTip("Open Bluetooth settings and pair with MiniShot printer. Make sure the printer is not connected to other BT devices if you cannot find it in list of Bluetooth devices.", printButton.getId());
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        // This runs after every branch and after a caught exception, so accessory mode never
        // leaves the status text visible.
        if (P2PService.useAccessoryMode)
            notConnected.setVisibility(View.GONE);
    }

    /**
     * When a tooltip is open, the touch only closes it and returns true to consume it. Otherwise
     * the touch passes through to the views below.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (myToolTipView != null) {
            myToolTipView.remove();
            myToolTipView = null;

            return true;
        }
        return false;
    }

    /**
     * This must pair with onResume. If the handlers stay registered after pause, updates would
     * keep changing views of a paused activity.
     */
    public void onPause() {
        P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
        P2PService.unRegisterNFCTapHandler(nfcTapHandler);

    }

    /**
     * Starts from a clean "searching" state: the status is hidden, the button is disabled, the
     * retry count is full and the state is set to NOTFOUND. The immediate updateDeviceList then
     * shows any printer already known without waiting for the next notification.
     */
    public void onResume() {
        P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
        P2PService.registerNFCTapHandler(nfcTapHandler);
        firstTime = true;
        searchRetries = Constants.MAX_SEARCH_RETRIES;

        notConnected.setVisibility(View.GONE);
        notConnected.setTextColor(Color.BLACK);

        try {

            ButtonWithText buttonWithText = ((ButtonWithText) printButton);
            buttonWithText.replacePushPull(R.drawable.print_btn_disabled, R.drawable.print_btn_disabled);
            buttonWithText.setEnabled(false);


        } catch (Exception e) {

            if (printButtonEnabled()) {
                ((ImageView) printButton).setImageResource(R.drawable.print_btn_pull_new);
                ((ImageView) printButton).setEnabled(false);

                printerName.setVisibility(View.GONE);
            }
        }

        try {
            printButtonInvisible.setEnabled(true);

        } catch (Exception e) {

        }

        // Setting NOTFOUND rather than UNKNOWN keeps the not-found branch from redrawing until the
        // retries run out, and a found printer still counts as a change.
        printerFound = PRINTER_FIND_STATUS_NOTFOUND;

        updateDeviceList();
    }


    /**
     * The first call after each resume returns without showing anything, so the initial state does
     * not pop a hint at once. Any previous tooltip is removed before the new one is attached to
     * the view with viewID.
     */
    private void showToolTip(String text, int viewID) {
        if (firstTime) {
            firstTime = false;
            return;
        }

        if (myToolTipView != null) {
            myToolTipView.remove();

        }
        myToolTipView = null;

        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(activity.getResources().getColor(R.color.tooltip_bg_color))
                .withTextColor(Color.BLACK)
                .withAnimationType(
                        ToolTip.AnimationType.FROM_TOP);
        myToolTipView = toolTipRelativeLayout.showToolTipForView(
                toolTip, activity.findViewById(viewID));
        // Tapping the tooltip reaches onClick with v equal to myToolTipView. That acts like
        // tapping the print button while no printer is ready.
        myToolTipView.setOnClickListener(this);
    }


    /**
     * List positions map straight to p2pList indexes when a row is picked. Picking starts the
     * connection, resets the state to UNKNOWN so the next update redraws, and closes the dialog.
     */
    private void showDialog(Activity activity, List<String> p2pStringList) {
        ArrayAdapter adapter = new ArrayAdapter
                (activity, R.layout.item_dialog_printer, R.id.text1, p2pStringList);

        final Dialog dialog = new Dialog(activity);

        View layout = activity.getLayoutInflater()
                .inflate(R.layout.dialog_printer_list, null);

        ListView lv = (ListView) layout.findViewById(R.id.printer_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                P2PService.startConnection(p2pList.get(position));
                printerFound = PRINTER_FIND_STATUS_UNKNOWN;

                dialog.dismiss();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
    }

    @Override
    public void onClick(View v) {

        // The apply button ends multi-select after telling the caller to apply the selection.
        if (v == applyButton) {
            printHandler.sendEmptyMessage(MESSAGE_MULTIPLESELECT);
            setMultiSelectMode(false);

        } else if (printerFound != PRINTER_FIND_STATUS_FOUND && (v == myToolTipView || v == printButton || v == notConnected)) {

            //multiple device
            if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
                List<String> p2pStringList = new ArrayList<String>();
                // Each entry is cast first as WifiP2pDevice and then, if that cast throws, as
                // PrinterDevice. Entries with a null name, or of neither type, are left out of the
                // list shown.
                for (Object pdevice : p2pList) {
                    try {
                        if (((WifiP2pDevice) pdevice).deviceName != null)
                            p2pStringList.add(((WifiP2pDevice) pdevice).deviceName);
                    } catch (Exception e) {
                        try {
                            if (((P2PService.PrinterDevice) pdevice).deviceName != null)
                                p2pStringList.add(((P2PService.PrinterDevice) pdevice).deviceName);
                        } catch (Exception e1) {
                        }
                    }

                }

                showDialog(activity, p2pStringList);


                if (myToolTipView != null) {
                    myToolTipView.remove();

                }
                myToolTipView = null;

            } else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {

                if (!P2PService.useBluetoothMode) {
                    // With no printer found, this opens the system Wi-Fi network picker, or
                    // Bluetooth settings in Bluetooth mode, so the user can connect there.
                    Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

                    activity.startActivity(intent);
                }
            }
        }

        if (v == minus) {

            // The copy count wraps in both directions and stays between 1 and MAX_COPIES. Minus at
            // 1 jumps to MAX_COPIES, and plus at MAX_COPIES returns to 1.
            if (numCopies > 1) {
                numCopies--;
            } else {
                numCopies = Constants.MAX_COPIES;
            }
            copies.setText("" + numCopies);


        } else if (v == plus) {

            if (numCopies < Constants.MAX_COPIES) {
                numCopies++;
            } else {
                numCopies = 1;
            }
            copies.setText("" + numCopies);


        } else if (v == polaroid) {

            // For non-dock printers the button toggles 0 and 1 and tells the caller. Dock printers
            // instead open the list of print sizes.
            if (Constants.appPrinterType != Constants.PRINTER_TYPE_DOCK) {
                polaroidMode = 1 - polaroidMode;

                if (polaroidMode != 0) {
                    polaroid.setBackgroundResource(R.drawable.polaroid_push);
                    printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);
                } else {
                    polaroid.setBackgroundResource(R.drawable.polaroid);
                    printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);
                }
            } else {
                showPolaroidOptions();
            }

        } else if (v == printButton && printerFound == PRINTER_FIND_STATUS_FOUND) {
            printHandler.sendEmptyMessage(MESSAGE_PRINT_START);
        }
    }

    public int getCopies() {
        return numCopies;
    }

    /**
     * Despite the boolean-style name, this returns the int mode. It is 0 for original output, and
     * otherwise 1 or the chosen list index.
     */
    public int isPolaroidMode() {
        return polaroidMode;
    }

    /**
     * Turning multi-select on shows the apply button, unless the app name matches one hard-coded
     * string, and hides the print button, printer name and connected badge. Turning it off
     * reverses this and shows the badge again only when a printer is FOUND. The off path uses
     * applyButton, so it needs an earlier call with true.
     */
    public void setMultiSelectMode(boolean enabled) {

        if (enabled) {
            applyButton = ((ButtonWithText) activity.findViewById(R.id.btn_titlebar_apply));
            applyButton.setOnClickListener(this);
            applyButton.replacePushPull(R.drawable.multi_selection_pull, R.drawable.multi_selection_push);
            applyButton.setText(activity.getResources().getString(R.string.multi_select));

            if (activity.getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung"))
                applyButton.setVisibility(View.GONE);
            else
                applyButton.setVisibility(View.VISIBLE);

            try {
                printButtonInvisible.setVisibility(View.VISIBLE);
                printButtonInvisible.setEnabled(true);
            } catch (Exception e) {

            }
            printButton.setVisibility(View.GONE);
            try {
                printerName.setVisibility(View.GONE);
            } catch (Exception e) {

            }

            printConnected.setVisibility(View.GONE);

        } else {

            applyButton.setVisibility(View.GONE);

            try {
                printButtonInvisible.setVisibility(View.GONE);
                printButtonInvisible.setEnabled(false);
            } catch (Exception e) {

            }
            printButton.setVisibility(View.VISIBLE);
            try {
                printerName.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }

            if (printerFound == PRINTER_FIND_STATUS_FOUND)
                printConnected.setVisibility(View.VISIBLE);

            if (!nfcTapHintShown && inMultiSelectMode()) {
                nfcTapHintShown = true;
                Toast.makeText(activity, activity.getString(R.string.nfc_tap_hint), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Reports the print button's visibility, which setMultiSelectMode changes.
     */
    public boolean inMultiSelectMode() {

        if (printButton.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean printButtonEnabled() {
        // A temporary pause makes the button count as disabled without changing its real enabled
        // state. The ImageView paths then skip their image and text updates.
        return printButton.isEnabled() && !pausePrintButtonTemporarily;
    }

    public void setPausePrintButtonTemporarily(boolean pausePrintButtonTemporarily) {
        this.pausePrintButtonTemporarily = pausePrintButtonTemporarily;
    }

    /**
     * An NFC tap starts a print only when a device list with at least one entry has been read. It
     * uses the same handler lifecycle as device-list updates.
     */
    Handler nfcTapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("test", "NFC Tapped");
            if (wifiDeviceList != null && wifiDeviceList.size() > 0)
                printHandler.sendEmptyMessage(MESSAGE_PRINT_START);
        }
    };

    void setPolaroidDimensionsInches(float widthInches, float heightInches) {
        // Converts inches to millimetres at 25.4 mm per inch. For example, 1.9 by 2.9 inches gives
        // 48.26 by 73.66 mm.
        setPolaroidDimensions(widthInches * 25.4f, heightInches * 25.4f);
    }

    /**
     * Centers a crop rectangle of the given millimetre size in the print area. The sizes are
     * truncated to whole pixels. For example, 70 by 142 mm becomes 840 by 1704 pixels, with left
     * set to (PRINT_WIDTH - 840) / 2. Results go into static Constants fields, so the last choice
     * applies app-wide.
     */
    void setPolaroidDimensions(float widthPoint, float heightPoint) {
        float TWELVEPIXELS = 12f; // print pixels per millimetre

        // The int cast truncates, so 48.26 mm times 12 gives 579.12, which becomes 579 pixels.
        int w_ph = (int) (widthPoint * TWELVEPIXELS);
        int h_ph = (int) (heightPoint * TWELVEPIXELS);

        Constants.PRINT_POLAROID_LEFT = (Constants.PRINT_WIDTH - w_ph) / 2;
        Constants.PRINT_POLAROID_TOP = (Constants.PRINT_HEIGHT - h_ph) / 2;
        Constants.PRINT_POLAROID_WIDTH = w_ph;
        Constants.PRINT_POLAROID_HEIGHT = h_ph;
    }

    void showPolaroidOptions() {

        // The list index doubles as the stored polaroidMode. 0 is original output, 1 uses the
        // preset rectangle from Constants, 2 and 3 are sizes in millimetres, and 4 to 7 are sizes
        // in inches.
        final CharSequence[] PrintingModes = {activity.getResources().getString(R.string.filter_name_original)
                , activity.getResources().getString(R.string.polaroid), "Samsung Galaxy S5/S6/S7","Samsung Galaxy Note4/Note5","iPhone SE/4/4S","iPhone 5/5S","iPhone 6/6S","iPhone 6 Plus/6S Plus"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.print_mode));
        builder.setItems(PrintingModes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Picking item 0 changes no rectangle in Constants. Only the mode and the message
                // sent to the caller change.
                polaroidMode = item;

                switch (item) {
                    case 1:
                        //BOLLE_MODE
                        Constants.PRINT_POLAROID_LEFT = Constants.PRINT_POLAROID_LEFT_BOLLE;
                        Constants.PRINT_POLAROID_TOP = Constants.PRINT_POLAROID_TOP_BOLLE;
                        Constants.PRINT_POLAROID_WIDTH = Constants.PRINT_POLAROID_WIDTH_BOLLE;
                        Constants.PRINT_POLAROID_HEIGHT = Constants.PRINT_POLAROID_HEIGHT_BOLLE;
                        break;
                    case 2:
                        setPolaroidDimensions(70f, 142f);
                        break;
                    case 3:
                        setPolaroidDimensions(76.2f,153.2f);
                        break;
                    case 4:
                        setPolaroidDimensionsInches(1.9f, 2.9f);
                        break;
                    case 5:
                        setPolaroidDimensionsInches(1.9f, 3.5f);
                        break;
                    case 6:
                        setPolaroidDimensionsInches(2.3f, 4.1f);
                        break;
                    case 7:
                        setPolaroidDimensionsInches(2.7f, 4.8f);
                        break;
                }

                if (item == 0) {
                    polaroid.setBackgroundResource(R.drawable.polaroid);
                    printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);
                } else {
                    polaroid.setBackgroundResource(R.drawable.polaroid_push);
                    printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);
                }

            }
        });
        builder.show();
    }

    /**
     * Restores a saved mode and notifies the caller with the matching message. The crop rectangle
     * in Constants is not recomputed here.
     */
    public void updatePolaroidOption(int polaroidMode) {
        this.polaroidMode = polaroidMode;
        if (polaroidMode == 0) {
            polaroid.setBackgroundResource(R.drawable.polaroid);
            printHandler.sendEmptyMessage(MESSAGE_NONPOLAROID_MODE);
        } else {
            polaroid.setBackgroundResource(R.drawable.polaroid_push);
            printHandler.sendEmptyMessage(MESSAGE_POLAROID_MODE);
        }
    }

}
