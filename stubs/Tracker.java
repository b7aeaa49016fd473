// Stand-in for a GPS tracker fitted to a vehicle (the device itself is not rebuilt): it connects to the
// server on localhost:9502, sends a login, a position, a heartbeat and an SOS alarm, and prints each frame
// sent and each reply in hex. Run: java stubs/Tracker.java IMEI LATITUDE LONGITUDE
import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;

public class Tracker {

    static final HexFormat HEX = HexFormat.of();
    static int serial;
    static Socket socket;

    public static void main(String[] args) throws Exception {
        socket = new Socket("localhost", 9502);
        socket.setSoTimeout(3000);
        double lat = Double.parseDouble(args[1]), lon = Double.parseDouble(args[2]);
        LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC);
        String posicion = String.format("%02x%02x%02x%02x%02x%02xcf%08x%08x3c%04x", t.getYear() - 2000, t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), Math.round(Math.abs(lat) * 1800000),
                Math.round(Math.abs(lon) * 1800000), 0x1000 | (lat >= 0 ? 0x400 : 0) | (lon < 0 ? 0x800 : 0));
        send("010" + args[0]);
        send("12" + posicion + "02d40a1234000abc");
        send("130004040002");
        read(); // a command 80, if an order waits
        send("16" + posicion + "0802d40a1234000abc4004040102");
        socket.close();
    }

    static void send(String body) throws Exception {
        String s = String.format("%02x", body.length() / 2 + 4) + body + String.format("%04x", ++serial);
        byte[] frame = HEX.parseHex("7878" + s + String.format("%04x", crc(HEX.parseHex(s))) + "0d0a");
        System.out.println("sent:  " + HEX.formatHex(frame));
        socket.getOutputStream().write(frame);
        read();
    }

    static void read() throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            byte[] head = new byte[3];
            in.readFully(head);
            byte[] rest = new byte[(head[2] & 0xff) + 2];
            in.readFully(rest);
            System.out.println("reply: " + HEX.formatHex(head) + HEX.formatHex(rest));
        } catch (SocketTimeoutException e) {
            System.out.println("no reply");
        }
    }

    // CRC-ITU over the bytes from length through serial.
    static int crc(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xffff;
    }
}
