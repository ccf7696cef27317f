package org.torvalio.moduleupgrade.esptouch.upd;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends a command to the module by UDP, from a socket of its own on any free port, and waits for
 * the module's answer. The socket is kept until close(); a later call opens a new one.
 */
public class UDPSocketClient {
    private static final String TAG = "UDPSocketClient";
    private static final int TIMEOUT_VERSION = 2000;
    /**
     * The module downloads the whole image before it answers an upgrade.
     */
    private static final int TIMEOUT_UPGRADE = 60000;
    private DatagramSocket socket = null;

    /**
     * Returns the first answer as text, then "/" and the sender's address as
     * InetAddress.toString() gives it ("/192.168.4.1"), or null when nothing came in time.
     */
    public String receive(byte[] data, String ip, int port, Context context) {
        DatagramPacket answer = send(data, ip, port, TIMEOUT_VERSION);
        if (answer == null)
            return null;
        return text(answer) + "/" + answer.getAddress().toString();
    }

    /**
     * Returns the answer text, or "" when nothing came in time.
     */
    public String update(byte[] data, String ip, int port, Context context) {
        DatagramPacket answer = send(data, ip, port, TIMEOUT_UPGRADE);
        return answer == null ? "" : text(answer);
    }

    public synchronized void close() {
        if (socket != null)
            socket.close();
        socket = null;
    }

    private synchronized DatagramPacket send(byte[] data, String ip, int port, int timeout) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
            }
            socket.setSoTimeout(timeout);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            return answer;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "no answer from " + ip + ":" + port);
        } catch (IOException e) {
            Log.e(TAG, "udp " + ip + ":" + port, e);
        }
        return null;
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
    }
}
