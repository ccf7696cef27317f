/*
 * Sends Wi-Fi credentials to the module by ESP-Touch v1. The constructor packs the password, SSID,
 * two CRCs, an XOR and the phone's address into one byte array, and dataCode() turns each byte
 * into three datagram lengths. executeForResults sends one datagram per round, two seconds of
 * guide lengths then four of data code, and between rounds waits a few milliseconds for an answer
 * on a second socket. Each answer that echoes the packed length becomes a result, once per BSSID,
 * and is passed to the listener. interrupt() may come from another thread and stops the loop
 * before its next datagram.
 */
package org.torvalio.moduleupgrade.esptouch;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * ESP-Touch v1: tells the module the Wi-Fi's SSID and password, and the phone's address, by the
 * lengths of UDP datagrams broadcast to port 7001 of the phone's Wi-Fi subnet. Guide code and
 * data code take turns until the module answers at port 18266, the task times out or it is
 * interrupted.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final String TAG = "EsptouchTask";
    private static final int TARGET_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    /**
     * Doubles as the receive timeout, so it sets the pace of sending.
     */
    private static final int INTERVAL_MILLIS = 8;
    private static final long GUIDE_MILLIS = 2000;
    private static final long DATA_MILLIS = 4000;
    private static final long TIMEOUT_MILLIS = 58000;
    /**
     * Sent as they are, without EXTRA_LENGTH.
     */
    private static final int[] GUIDE_CODE = {515, 514, 513, 512};
    /**
     * Added to every data-code length; WifiModule subtracts the same 40 before decoding.
     */
    private static final int EXTRA_LENGTH = 40;
    /**
     * One echoed length byte, six BSSID bytes and four IPv4 bytes.
     */
    private static final int ANSWER_LENGTH = 11;

    private final byte[] mData;
    private final String mTargetIp;
    /**
     * Volatile, so a flag set by interrupt() on another thread is seen by the sending loop.
     */
    private volatile boolean mIsCancelled = false;
    private IEsptouchListener mListener = null;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        // apSsid and apPassword must not be null; apBssid may be, which leaves six zero bytes to
        // feed the BSSID CRC.
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        byte[] password = apPassword.getBytes(StandardCharsets.UTF_8);
        byte[] bssid = new byte[6];
        if (apBssid != null) {
            String[] parts = apBssid.split(":");
            // Reads up to six colon-separated hex pairs, e.g. "aa:bb:cc:dd:ee:ff" gives 0xAA to
            // 0xFF; fewer parts leave trailing zeros, and a part that isn't hex throws
            // NumberFormatException.
            for (int i = 0; i < bssid.length && i < parts.length; i++)
                bssid[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // WifiInfo packs the address low byte first.
        byte[] phoneIp = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        mTargetIp = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".255";

        // Layout: [0] total length, [1] password length, [2] SSID CRC, [3] BSSID CRC, [4] XOR,
        // [5..8] phone address in dotted order, then password and SSID; SSID "HomeNet" with
        // password "secret123" gives 9 + 9 + 7 = 25 bytes.
        mData = new byte[9 + password.length + ssid.length];
        mData[0] = (byte) mData.length;
        mData[1] = (byte) password.length;
        mData[2] = (byte) crc8(ssid);
        mData[3] = (byte) crc8(bssid);
        System.arraycopy(phoneIp, 0, mData, 5, 4);
        System.arraycopy(password, 0, mData, 9, password.length);
        System.arraycopy(ssid, 0, mData, 9 + password.length, ssid.length);
        // mData[4] is still zero here, so the module can check it by XORing every other byte.
        byte xor = 0;
        for (byte b : mData)
            xor ^= b;
        mData[4] = xor;
    }

    /**
     * CRC-8 with the reflected polynomial 0x8C (Dallas/Maxim), initial value 0.
     */
    static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // Masking keeps a negative byte from sign-extending, so the result stays within
            // 0..255.
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }

    /**
     * Each data byte becomes three lengths: its CRC's high half with its own high half, its
     * index, and the two low halves.
     */
    private int[] dataCode() {
        int[] code = new int[mData.length * 3];
        for (int i = 0; i < mData.length; i++) {
            int d = mData[i] & 0xFF;
            int crc = crc8(new byte[]{(byte) d, (byte) i});
            // Suppose d = 0x41 at index 2 has CRC 0xC3: the lengths are 0xC4 + 40 = 236, then
            // 0x102 + 40 = 298, then 0x31 + 40 = 89.
            code[3 * i] = ((crc >> 4) << 4 | d >> 4) + EXTRA_LENGTH;
            // Setting bit 8 puts this length above 0xFF + 40, which lets the receiver tell the
            // index from the two half-byte lengths around it.
            code[3 * i + 1] = (0x100 | i) + EXTRA_LENGTH;
            code[3 * i + 2] = ((crc & 0xF) << 4 | d & 0xF) + EXTRA_LENGTH;
        }
        return code;
    }

    @Override
    public void interrupt() {
        mIsCancelled = true;
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        // No answer doesn't throw: it returns the failed result added when the list is empty.
        return executeForResults(1).get(0);
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException {
        List<IEsptouchResult> results = new ArrayList<>();
        int[] dataCode = dataCode();
        // Only a datagram's length carries data; 555 bytes covers the longest length sent, 0x1FF +
        // 40 = 551, and the content stays zero.
        byte[] blank = new byte[GUIDE_CODE[0] + EXTRA_LENGTH];
        // The listener is created unbound so reuse can be set before binding; both sockets close
        // on every exit from the block.
        try (DatagramSocket sender = new DatagramSocket(); DatagramSocket listener = new DatagramSocket(null)) {
            sender.setBroadcast(true);
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(LISTEN_PORT));
            // Waiting for the answer between two datagrams keeps them INTERVAL_MILLIS apart.
            listener.setSoTimeout(INTERVAL_MILLIS);
            InetAddress target = InetAddress.getByName(mTargetIp);
            // Reused for every answer, which is why its length is reset to 64 before each receive:
            // receive shrinks it to the last datagram's size.
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            long start = System.currentTimeMillis();
            int guideIndex = 0, dataIndex = 0;
            while (!mIsCancelled && results.size() < expectTaskResultCount) {
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > TIMEOUT_MILLIS)
                    break;
                int length;
                // The cycle is 6000 ms: elapsed 7500 gives 1500, a guide length; 9000 gives 3000,
                // data code.
                if (elapsed % (GUIDE_MILLIS + DATA_MILLIS) < GUIDE_MILLIS)
                    length = GUIDE_CODE[guideIndex++ % GUIDE_CODE.length];
                else
                    length = dataCode[dataIndex++ % dataCode.length];
                sender.send(new DatagramPacket(blank, length, target, TARGET_PORT));
                try {
                    answer.setLength(64);
                    listener.receive(answer);
                } catch (SocketTimeoutException e) {
                    // No answer within 8 ms: go on to the next datagram.
                    continue;
                }
                IEsptouchResult result = parseAnswer(answer);
                // The module keeps answering while it hears the code, so repeats of a BSSID are
                // dropped.
                if (result != null && !containsBssid(results, result.getBssid())) {
                    results.add(result);
                    if (mListener != null)
                        mListener.onEsptouchResultAdded(result);
                }
            }
        } catch (IOException e) {
            // Any socket error ends the run with the results gathered so far.
            Log.e(TAG, "esptouch", e);
        }
        if (results.isEmpty())
            results.add(new EsptouchResult(false, null, null, mIsCancelled));
        return results;
    }

    /**
     * The answer is the length byte the module received, its BSSID and its IP address.
     */
    private IEsptouchResult parseAnswer(DatagramPacket answer) throws IOException {
        byte[] a = answer.getData();
        // Rejects short datagrams and those that don't echo this task's length byte.
        if (answer.getLength() < ANSWER_LENGTH || a[0] != mData[0])
            return null;
        StringBuilder bssid = new StringBuilder();
        for (int i = 1; i <= 6; i++)
            bssid.append(String.format("%02x", a[i] & 0xFF));
        InetAddress address = InetAddress.getByAddress(new byte[]{a[7], a[8], a[9], a[10]});
        return new EsptouchResult(true, bssid.toString(), address, false);
    }

    /**
     * Only parsed answers are in the list at this point, so getBssid() isn't null here.
     */
    private static boolean containsBssid(List<IEsptouchResult> results, String bssid) {
        for (IEsptouchResult result : results)
            if (result.getBssid().equals(bssid))
                return true;
        return false;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        mListener = esptouchListener;
    }
}
