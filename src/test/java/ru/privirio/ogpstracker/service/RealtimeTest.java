/*
 * With realtime upload switched on, one location reported to the running tracking service must
 * reach a loopback UDP socket as a single datagram. UDPLocationEntity decodes the datagram with
 * the competitor's secret, and the test checks the id, coordinates, time and accuracy. A second
 * decode with a different secret must fail the signature check. The socket is bound before
 * tracking starts because a datagram sent to an unbound port is dropped.
 */
package ru.privirio.ogpstracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.service.udp.UDPDataConst;
import ru.privirio.ogpstracker.service.udp.UDPLocationEntity;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private Host mHost;

    @After
    public void tearDown() {
        if (mHost != null) mHost.stop();
    }

    @Test
    public void eachNewFixGoesAsOneSignedDatagramToPort5900OfTheServer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5900))) {
            // If no datagram arrives, receive throws SocketTimeoutException after ten seconds, so
            // the test fails instead of hanging.
            server.setSoTimeout(10000);
            Host.registered("http://127.0.0.1:1/").edit().putBoolean("realtimeUpload", true).commit();
            mHost = new Host().grantPermissions();
            mHost.service.get().startTracking();
            mHost.service.get().onLocationChanged(Host.fix(55.75, 37.60, 5, 1000));

            DatagramPacket packet = new DatagramPacket(new byte[10000], 10000);
            server.receive(packet);
            // The buffer is larger than the datagram, so it is cut to the received length;
            // otherwise trailing zero bytes would reach the parser.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());

            // The lambda returns the same secret for any competitor id it is asked about.
            UDPLocationEntity location = new UDPLocationEntity(data, UDPDataConst.UDP_COMMAND_LOCATION, id -> "s3cret");
            assertEquals(Integer.valueOf(7), location.getCompetitorId());
            assertEquals(55.75, location.getLat(), 1e-9);
            assertEquals(37.60, location.getLon(), 1e-9);
            assertEquals(1000, location.getSatTime());
            assertEquals(5.0, location.getAccuracy(), 1e-9);
            // fail throws AssertionError, which is an Error and not a RuntimeException, so this
            // catch cannot swallow it when the constructor accepts the wrong secret.
            try {
                new UDPLocationEntity(data, UDPDataConst.UDP_COMMAND_LOCATION, id -> "other");
                fail("a datagram read with another secret must be refused");
            } catch (RuntimeException e) {
                assertEquals("Sign broken", e.getMessage());
            }
        }
    }
}
