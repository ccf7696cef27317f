/*
 * Stand-in for the robot's Wi-Fi module (an ESP8266 with two user images), for trying the app
 * and for its tests on one machine. Not part of the app.
 *
 *   java stubs/WifiModule.java <version> <ssid> <password>
 *
 * UDP 12002: "version:..." is answered with "version:<version>\n"; "upgrade:<url>\n" downloads
 * <url>_1.bin or <url>_2.bin, the image for the partition it is not running (HEAD for the size,
 * then GET), and answers "upgrade:ok\n" when it got exactly that many bytes, after which its
 * version is the module name in the url; else "upgrade:Fail\n".
 * UDP 7001: decodes ESP-Touch v1 from the datagram lengths, prints what it got and, when it is the
 * network <ssid> <password>, answers the phone at UDP 18266 with its BSSID and IP address.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WifiModule {
    static final byte[] BSSID = {(byte) 0x5c, (byte) 0xcf, (byte) 0x7f, 0x12, 0x34, 0x56};
    static volatile String version;
    static int partition = 1;
    static String ssid, password;

    public static void main(String[] args) throws Exception {
        version = args[0];
        ssid = args[1];
        password = args[2];
        DatagramSocket commands = new DatagramSocket(12002);
        DatagramSocket touch = new DatagramSocket(7001);
        new Thread(() -> esptouch(touch)).start();
        System.out.println("module " + version + " on UDP 12002 and 7001, joins '" + ssid + "'");
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            commands.receive(packet);
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            String answer = null;
            if (text.startsWith("version:"))
                answer = "version:" + version + "\n";
            else if (text.startsWith("upgrade:"))
                answer = upgrade(text.substring("upgrade:".length()).trim());
            if (answer == null)
                continue;
            System.out.println(text.trim() + " -> " + answer.trim());
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            commands.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
        }
    }

    static String upgrade(String url) {
        int next = partition == 1 ? 2 : 1;
        try {
            URL image = new URL(url + "_" + next + ".bin");
            HttpURLConnection head = (HttpURLConnection) image.openConnection();
            head.setRequestMethod("HEAD");
            long size = head.getContentLengthLong();
            head.disconnect();
            long got = 0;
            HttpURLConnection get = (HttpURLConnection) image.openConnection();
            try (InputStream in = get.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    got += n;
            }
            System.out.println("downloaded " + got + " of " + size + " bytes from " + image);
            if (size > 0 && got == size) {
                partition = next;
                version = url.substring(url.lastIndexOf('/') + 1);
                return "upgrade:ok\n";
            }
        } catch (IOException e) {
            System.out.println("download failed: " + e);
        }
        return "upgrade:Fail\n";
    }

    static int crc8(byte... bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }

    /** Each data byte comes as three lengths less 40: CRC and byte high halves, 0x100|index, low halves. */
    static void esptouch(DatagramSocket socket) {
        int[] last = new int[3];
        int[] data = new int[256];
        String lastHeard = "";
        Arrays.fill(data, -1);
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            while (true) {
                packet.setLength(1024);
                socket.receive(packet);
                last[0] = last[1];
                last[1] = last[2];
                last[2] = packet.getLength() - 40;
                if (last[0] > 0xFF || last[2] > 0xFF || last[0] < 0 || last[2] < 0 || (last[1] & ~0xFF) != 0x100)
                    continue;
                int index = last[1] & 0xFF;
                int value = (last[0] & 0xF) << 4 | last[2] & 0xF;
                if (((last[0] & 0xF0) | last[2] >> 4) != crc8((byte) value, (byte) index))
                    continue;
                if (index == 0 && data[0] != value)
                    Arrays.fill(data, -1);
                data[index] = value;
                int total = data[0];
                if (total < 9 || Arrays.stream(data, 0, total).anyMatch(d -> d < 0))
                    continue;
                byte[] bytes = new byte[total];
                int xor = 0;
                for (int i = 0; i < total; i++) {
                    bytes[i] = (byte) data[i];
                    xor ^= i == 4 ? 0 : data[i];
                }
                Arrays.fill(data, -1);
                int passwordLength = bytes[1] & 0xFF;
                byte[] ssidBytes = Arrays.copyOfRange(bytes, 9 + passwordLength, total);
                if (xor != (bytes[4] & 0xFF) || crc8(ssidBytes) != (bytes[2] & 0xFF))
                    continue;
                String heardSsid = new String(ssidBytes, StandardCharsets.UTF_8);
                String heardPassword = new String(bytes, 9, passwordLength, StandardCharsets.UTF_8);
                InetAddress phone = InetAddress.getByAddress(Arrays.copyOfRange(bytes, 5, 9));
                boolean joins = heardSsid.equals(ssid) && heardPassword.equals(password);
                String heard = "esptouch: ssid '" + heardSsid + "' password '" + heardPassword + "' phone " + phone.getHostAddress()
                        + (joins ? ": joined" : ": cannot join");
                if (!heard.equals(lastHeard))
                    System.out.println(heard);
                lastHeard = heard;
                if (joins)
                    answer(phone, total);
            }
        } catch (IOException e) {
            System.out.println("esptouch stopped: " + e);
        }
    }

    /** Length byte, BSSID and this module's address on the phone's network, at the phone's 18266. */
    static void answer(InetAddress phone, int total) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(phone, 18266);
            byte[] answer = new byte[11];
            answer[0] = (byte) total;
            System.arraycopy(BSSID, 0, answer, 1, 6);
            System.arraycopy(socket.getLocalAddress().getAddress(), 0, answer, 7, 4);
            socket.send(new DatagramPacket(answer, answer.length));
        }
    }
}
