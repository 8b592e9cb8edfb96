/*
 * Binds a UDP socket on the loopback address, port 123, and answers each request on a daemon
 * thread with a server-mode packet stamped from this machine's clock, until close shuts the socket
 * and ends the loop.
 */
package timeserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Stand-in time server for runs and tests: answers SNTP requests on 127.0.0.1 (port 123) with
 * this machine's clock.
 */
public final class SntpServer implements AutoCloseable {
    private final DatagramSocket socket;

    public SntpServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread thread = new Thread(this::serve, "SntpServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        NtpV3Impl request = new NtpV3Impl();
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = request.getDatagramPacket();
                socket.receive(in);
                request.setDatagramPacket(in);
                TimeStamp now = TimeStamp.getCurrentTime();
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceId(0x4c4f434c); // "LOCL"
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReferenceTime(now);
                reply.setReceiveTimeStamp(now);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                // closed, or a malformed request: the loop ends or goes on with the next one
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
