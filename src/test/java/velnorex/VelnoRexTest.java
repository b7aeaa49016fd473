/*
 * Runs the server in this JVM against an in-memory H2 database, drives it over TCP with hand-built
 * frames, and checks both the bytes returned and the rows written. Helpers build frames with a
 * valid CRC, read exact byte counts, treat a silent gap as no reply, and query through separate
 * connections to the same database.
 */
package velnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import velnorex.msg.Frame;
import velnorex.net.ChannelHandler;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the server and speaks to it as a tracker does, then reads the database. */
public class VelnoRexTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's own
     * connections see the server's rows.
     */
    private static final String URL = "jdbc:h2:mem:prueba;DB_CLOSE_DELAY=-1";
    private static final String POS = "1a0c12012f11cf0396bb500794bc203c";
    private static final String LBS = "02d40a1234000abc";

    @BeforeClass
    public static void arranca() throws Exception {
        // Set before main because Frame.conexion reads the property only on its first call.
        System.setProperty("velnorex.db", URL);
        VelnoRex.main(new String[0]);
    }

    private static String crcFrame(String s) {
        return "7878" + s + String.format("%04x", Frame.crc(ChannelHandler.hexStringToByteArray(s))) + "0d0a";
    }

    private static String frame(String body) {
        // The length byte counts the body, the fixed serial 0007 and the CRC: for a 9-byte login
        // body it is 0x0d.
        return crcFrame(String.format("%02x", body.length() / 2 + 4) + body + "0007");
    }

    private static Socket conecta(String login) throws Exception {
        Socket s = new Socket("localhost", 9502);
        s.setSoTimeout(3000);
        envia(s, login);
        return s;
    }

    private static void envia(Socket s, String hex) throws Exception {
        s.getOutputStream().write(ChannelHandler.hexStringToByteArray(hex));
    }

    private static String lee(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(s.getInputStream()).readFully(b);
        return HexFormat.of().formatHex(b);
    }

    private static void sinRespuesta(Socket s) throws Exception {
        // Any byte, or end of stream, within 700 ms fails the test; only a timeout counts as
        // silence.
        s.setSoTimeout(700);
        try {
            fail("reply " + s.getInputStream().read());
        } catch (SocketTimeoutException e) {
            s.setSoTimeout(3000);
        }
    }

    private static List<String> sql(String sql, String... valores) throws Exception {
        List<String> filas = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            if (ps.execute()) {
                for (ResultSet rs = ps.getResultSet(); rs.next();) {
                    filas.add(rs.getString(1));
                }
            }
        }
        return filas;
    }

    @Test
    public void storesPositionsBatchesAndAlarmsWithTheLoginImei() throws Exception {
        Socket s = conecta("78780d01012345678901234500018cdd0d0a");
        assertEquals("787805010001d9dc0d0a", lee(s, 10));
        envia(s, frame("12" + POS + "1c5a" + LBS));
        assertEquals(crcFrame("05120007"), lee(s, 10));
        // Two frames in one write must still get two separate replies.
        envia(s, frame("12" + POS + "10b4" + LBS) + frame("12" + POS + "1400" + LBS));
        assertEquals(crcFrame("05120007") + crcFrame("05120007"), lee(s, 20));
        envia(s, frame("16" + POS + "1800" + "08" + LBS + "4004040102"));
        assertEquals(crcFrame("05160007"), lee(s, 10));
        String cuando = "2026-12-18 01:47:17";
        // Each row's signs and course follow its course word: 0x10b4 leaves 0x400 and 0x800 clear,
        // giving negative latitude, positive longitude and course 180. The fourth row comes from
        // the alarm frame.
        assertEquals(List.of(cuando + " 33.45 -70.66 60 90", cuando + " -33.45 70.66 60 180", cuando + " 33.45 70.66 60 0",
                cuando + " -33.45 -70.66 60 0"), sql("SELECT CONCAT_WS(' ', fecha, latitud, longitud, velocidad, rumbo) FROM posicion WHERE imei = ?", "123456789012345"));
        assertEquals(List.of(cuando + " 01"), sql("SELECT CONCAT_WS(' ', fecha, tipo) FROM alerta WHERE imei = ?", "123456789012345"));
    }

    @Test
    public void framesFailingLengthOrCrcGetNoReplyAndNoRowAndABrokenOneCloses() throws Exception {
        Socket s = conecta(frame("010111111111111111"));
        lee(s, 10);
        String posicion = frame("12" + POS + "1400" + LBS);
        // Characters 64 to 67 are the CRC, zeroed here while the length stays right.
        envia(s, posicion.substring(0, 64) + "0000" + posicion.substring(68));
        sinRespuesta(s);
        // The CRC is valid but the length byte 0x20 is one more than the frame's 0x1f.
        envia(s, crcFrame("2012" + POS + "1400" + LBS + "0007"));
        sinRespuesta(s);
        assertEquals(List.of(), sql("SELECT imei FROM posicion WHERE imei = ?", "111111111111111"));
        // Two start bytes alone; the test expects the server to close the socket.
        envia(s, "7878");
        assertEquals(-1, s.getInputStream().read());
    }

    @Test
    public void pendingOrderFollowsTheHeartbeatReplyOnce() throws Exception {
        Socket s = conecta(frame("010222222222222222"));
        lee(s, 10);
        String latido = frame("13" + "80040400" + "02");
        envia(s, latido);
        assertEquals(crcFrame("05130007"), lee(s, 10));
        // No order waits yet, so nothing follows the heartbeat reply.
        sinRespuesta(s);
        sql("INSERT INTO orden(imei, comando) VALUES (?, ?)", "222222222222222", "DYD,000000#");
        String id = sql("SELECT id FROM orden WHERE imei = ?", "222222222222222").get(0);
        envia(s, latido);
        // The order follows the reply in the same read: length 0x15, type 80, content length 0x0f
        // for four id bytes plus eleven command bytes, then the default serial 0001.
        assertEquals(crcFrame("05130007") + crcFrame(String.format("15800f%08x", Integer.parseInt(id)) + "4459442c30303030303023" + "0001"), lee(s, 36));
        envia(s, latido);
        // The order is now marked sent, so it is not repeated.
        assertEquals(crcFrame("05130007"), lee(s, 10));
        sinRespuesta(s);
        assertEquals(List.of("TRUE"), sql("SELECT enviado FROM orden WHERE imei = ?", "222222222222222"));
        // One engine row per heartbeat; byte 4 of the heartbeat is 0x80, so cortado is TRUE.
        assertEquals(List.of("TRUE", "TRUE", "TRUE"), sql("SELECT cortado FROM motor WHERE imei = ?", "222222222222222"));
    }
}
