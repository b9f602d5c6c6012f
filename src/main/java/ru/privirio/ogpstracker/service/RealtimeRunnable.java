/*
 * Sends the tracker service's most recent location to a UDP server each time run is called. The
 * socket is created lazily, connected to the host and port of the service's realtime URI, and
 * reused on later runs. If creating or connecting the socket fails, nothing is sent and the next
 * run tries again. Each run skips a location whose timestamp equals that of the last one sent.
 * Otherwise it packs the location, competitor id and battery level into a UDPLocationEntity,
 * encoded with the secret passed to the constructor.
 */
package ru.privirio.ogpstracker.service;

import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

import ru.privirio.ogpstracker.service.udp.UDPLocationEntity;

class RealtimeRunnable implements Runnable {
    private static final String TAG = "OGPS:RealtimeRunnable";

    private final GPSTrackerService gpsTrackerService;
    /**
     * The URI is read once, at construction; if it is null, no socket is ever created.
     */
    private final URI mDatagramServerUri;
    private final Integer competitorId;
    private final UDPLocationEntity.CompetitorSecretProvider competitorSecretProvider;
    /**
     * Starts at 0. For example, if two runs see a fix with time 1000, only the first one sends it.
     */
    private long lastSentTime;

    private DatagramSocket socket;


    RealtimeRunnable(GPSTrackerService gpsTrackerService, Integer competitorId, String secret) {
        this.gpsTrackerService = gpsTrackerService;
        this.mDatagramServerUri = gpsTrackerService.getRealtimeServerUri();
        this.competitorId = competitorId;
        // The provider ignores its argument and returns the constructor's secret for every
        // competitor id.
        this.competitorSecretProvider = new UDPLocationEntity.CompetitorSecretProvider() {
            @Override
            public String findSecretByCompetitorId(Integer aCompetitorId) {
                return secret;
            }
        };
    }

    /**
     * Returns the cached socket if there is one, and otherwise tries to create and connect one. It
     * returns null when the URI is missing or the connection fails.
     */
    private DatagramSocket getDatagramSocket() {
        if (socket != null) {
            return socket;
        }
        if (mDatagramServerUri == null) {
            Log.e(TAG, "getDatagramSocket: Cannot get server URL");
            return null;
        }
        DatagramSocket newSocket = null;
        try {
            Log.i(TAG, "getDatagramSocket: Connecting (" + mDatagramServerUri + ")");
            newSocket = new DatagramSocket();
            // Connecting a UDP socket only fixes its destination, which lets the packets below be
            // built without an address. The host name is resolved each time a new socket is made.
            newSocket.connect(new InetSocketAddress(InetAddress.getByName(mDatagramServerUri.getHost()), mDatagramServerUri.getPort()));
            // keep the socket only once it is connected
            socket = newSocket;
            return socket;
        } catch (SocketException e) {
            Log.e(TAG, "getDatagramSocket: " + e.getMessage() + " " + e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "getDatagramSocket: " + e.getMessage() + " " + e);
        }
        // a socket that failed to connect is not kept, so it is closed here
        if (newSocket != null) {
            newSocket.close();
        }
        return null;
    }


    /**
     * A null socket means no connection could be made, so the call does nothing.
     */
    private void sendUDPData(DatagramSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            Location loc = gpsTrackerService.getPreviousLocation();
            if (loc != null) {
                long sentTime = loc.getTime();
                // send only new data
                if (lastSentTime != sentTime) {
                    UDPLocationEntity udpLocation = new UDPLocationEntity(competitorId, loc.getLatitude(), loc.getLongitude(),
                            loc.getAltitude(), loc.getSpeed(), loc.getBearing(), sentTime, 1, gpsTrackerService.mBatteryLevel, loc.getAccuracy());
                    // The timestamp is recorded before the send, so a fix whose send fails is not
                    // retried on later runs.
                    lastSentTime = sentTime;
                    byte[] data = udpLocation.getAsData(competitorSecretProvider);
                    try {
                        // The packet carries no address and goes to the destination set by
                        // connect.
                        socket.send(new DatagramPacket(data, data.length));
                        Log.d(TAG, "sendUDPData: Sent packet " + data.length);
                    } catch (IOException e) {
                        Log.e(TAG, "sendUDPData: Not sent packet " + data.length + " : " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "sendUDPData: " + e.getMessage() + " " + e);
        }
    }

    @Override
    public void run() {
        // When no socket is cached, each run attempts the connection again.
        sendUDPData(getDatagramSocket());
    }
}
