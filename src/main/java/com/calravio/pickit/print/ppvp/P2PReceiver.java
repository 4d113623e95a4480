/*
 * Drives Wi-Fi Direct through WifiP2pManager: callers start peer discovery, connect to a chosen
 * peer, cancel or disconnect, and read the peer list and state flags kept here. As a broadcast
 * receiver it refreshes peers on peer-change broadcasts. On connection changes it reports
 * connected or not connected to P2PService's handler and requests connection info, from which
 * onConnectionInfoAvailable records the group owner's address. Manager callbacks update the flags
 * asynchronously, so callers see each result only after its callback has run.
 */
package com.calravio.pickit.print.ppvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class P2PReceiver extends BroadcastReceiver implements WifiP2pManager.ConnectionInfoListener
{
    /**
     * Set to null by the destroy and disconnect callbacks; onReceive creates a new manager and
     * channel when it finds the manager null.
     */
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * The last peer list, replaced whole on each result and cleared when discovery fails.
     */
    List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    /**
     * True from startConnect until a connection broadcast, a connect failure, a successful cancel
     * or a discovery success; while it is true, peer-change broadcasts do not refresh the list.
     */
    private boolean connectionInProgress = false;
    /**
     * True from startDiscovery until a peer list arrives or discovery fails, so callers can poll
     * getDiscoveryStatus to wait for results.
     */
    private boolean discoveryInProgress = false;
    /**
     * Once discovery has succeeded it is not restarted, and later startDiscovery calls only
     * request the current peer list.
     */
    private boolean discoveryStarted = false;
    /**
     * The group owner's address when this device joined as a client; it is cleared on every
     * connection change.
     */
    private InetAddress groupOwnerAddress;

    public P2PReceiver(Context context)
    {
        super();

        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so listener callbacks run on the main thread.
        channel = manager.initialize(context, context.getMainLooper(), null);
    }

    public boolean getDiscoveryStatus()
    {
        return discoveryInProgress;
    }

    public boolean isConnectionInProgress()
    {
        return connectionInProgress;
    }

    public InetAddress getGroupOwnerAddress()
    {
        return groupOwnerAddress;
    }

    /**
     * Stops discovery and drops the manager and channel on either outcome.
     */
    public void destroy()
    {
        if( manager != null && channel != null )
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    manager = null;
                    channel = null;
                }

                @Override
                public void onFailure(int reason) {
                    manager = null;
                    channel = null;
                }
            });
    }

    public void startDiscovery()
    {
        discoveryInProgress = true;
        if( discoveryStarted == false )
        {
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    discoveryStarted = true;
                    connectionInProgress = false;
                }

                @Override
                public void onFailure(int reason) {
                    Log.d("test", "WiDi No Peers");
                    peers.clear();
                    discoveryInProgress = false;
                    connectionInProgress = false;
                }
            });
        } else if( manager != null )
            manager.requestPeers(channel, peerListListener);
    }

    public void cancelConnect()
    {
        Log.d("test", "Cancelling connection");
        // WIDI_CANCELLED is sent on both outcomes, but only success clears connectionInProgress.
        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                connectionInProgress = false;
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
            }
            @Override
            public void onFailure(int reason) {
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
            }
        });
    }

    public void startConnect(WifiP2pDevice device)
    {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // Push-button WPS, and group owner intent 0, the lowest of 0 to 15, asks for the peer to
        // become group owner, which is the case onConnectionInfoAvailable records. Success only
        // means the request was accepted; the result arrives as a connection-changed broadcast.
        config.groupOwnerIntent = 0;
        connectionInProgress = true;

        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                connectionInProgress = false;
                Log.d("test", "WiDi Connect failed");
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if( manager == null )
        {
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            channel = manager.initialize(context, context.getMainLooper(), null);
        }

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
        {
            // The state value is read and discarded.
            intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
        {
            if( connectionInProgress == false )
            {
                Log.d("test", "Requesting new peers...");
                manager.requestPeers(channel, peerListListener);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            // Cleared before the network state is checked, so a disconnect leaves no stale
            // address.
            connectionInProgress = false;
            groupOwnerAddress = null;

            // Respond to new connection or disconnections

            if( manager == null )
                return;

            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            Log.d("test", "WIFI_P2P_CONNECTION_CHANGED_ACTION " + networkInfo);

            if (networkInfo.isConnected())
            {
                // The info request is asynchronous: WIDI_CONNECTED is sent at once, and
                // groupOwnerAddress is set only when onConnectionInfoAvailable runs, so it can
                // still be null when the message is handled.
                manager.requestConnectionInfo(channel, this);
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_CONNECTED);
            }
            else
            {
                // It's a disconnect
                P2PService.p2pService.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info)
    {
        groupOwnerAddress = null;
        // The address is kept only for a formed group where this device is not the owner.
        if (info.groupFormed && info.isGroupOwner == false)
            groupOwnerAddress = info.groupOwnerAddress;
    }

    /**
     * Removes the current group, clears the manager and channel on either outcome, and ignores any
     * exception thrown by the call.
     */
    public void disconnect()
    {
        try
        {
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    manager = null;
                    channel = null;
                }

                @Override
                public void onFailure(int reason) {
                    manager = null;
                    channel = null;
                }
            });
        } catch( Exception e ) { }
    }

    /**
     * Shared by startDiscovery and onReceive; each result ends a discovery round by clearing
     * discoveryInProgress.
     */
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            peers.clear();
            peers.addAll(peerList.getDeviceList());

            discoveryInProgress = false;
        }
    };
}
