/*
 * Checks a tracker frame held both as hex text and as raw bytes, and saves its position, alarm or
 * engine state. Checks read the text by character offset, two characters per byte, while stored
 * fields read the buffer by byte offset. The save methods read the Frame passed in, not this one,
 * take the IMEI from the context's attachment, and write through one static connection opened on
 * first use.
 */
package velnorex.msg;

import velnorex.net.ChannelHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * One frame from a tracker: its hex text, two characters per byte, and the bytes it came from. Also
 * holds the CRC-ITU and the database connection that Message uses too.
 */
public class Frame {

    /**
     * Shared by every Frame and by Message; set once under conexion()'s lock and never closed
     * here.
     */
    private static Connection conexion;
    private final String frame;
    private final ChannelBuffer buf;

    public Frame(String frame, ChannelBuffer buf) {
        this.frame = frame;
        this.buf = buf;
    }

    public String getFrame() {
        return frame;
    }

    public String getframeType() {
        return frame.substring(6, 8);
    }

    public boolean verifyLength() {
        // The length byte counts everything after itself except the two stop bytes, so total bytes
        // minus five; a 36-byte frame must carry 0x1f.
        return buf.getUnsignedByte(2) == frame.length() / 2 - 5;
    }

    public boolean verifyCRC() {
        int l = frame.length();
        // The CRC covers the length byte through the serial, between the start bytes and the last
        // eight hex characters, which hold the two CRC bytes and then the stop bytes.
        return crc(ChannelHandler.hexStringToByteArray(frame.substring(4, l - 8))) == Integer.parseInt(frame.substring(l - 8, l - 4), 16);
    }

    /** Whole 36-byte position frames in a type 12 read. */
    public int cuentaFrames() {
        return frame.length() / 72;
    }

    public String getSerial() {
        return frame.substring(frame.length() - 12, frame.length() - 8);
    }

    /** The terminal id's 16 BCD digits less the leading 0. */
    public String getImei(Frame fr) {
        return fr.frame.substring(9, 24);
    }

    public void guardaPosicion(Frame fr, ChannelHandlerContext ctx) throws SQLException {
        // The course word is read once because its bits also give both signs: for 0x1c5a, 0x400
        // set makes latitude positive, 0x800 set makes longitude negative, and the low ten bits
        // give a course of 90.
        int curso = fr.buf.getUnsignedShort(20);
        guarda("INSERT INTO posicion(imei, fecha, latitud, longitud, velocidad, rumbo) VALUES (?, ?, ?, ?, ?, ?)",
                ctx.getAttachment(), fr.fecha(), fr.buf.getUnsignedInt(11) / 1800000.0 * ((curso & 0x400) != 0 ? 1 : -1),
                fr.buf.getUnsignedInt(15) / 1800000.0 * ((curso & 0x800) != 0 ? -1 : 1), fr.buf.getUnsignedByte(19), curso & 0x3ff);
    }

    public void guardaAlerta(Frame fr, ChannelHandlerContext ctx) throws SQLException {
        guarda("INSERT INTO alerta(imei, fecha, tipo) VALUES (?, ?, ?)", ctx.getAttachment(), fr.fecha(), fr.frame.substring(68, 70));
    }

    public void checkEngine(Frame fr, ChannelHandlerContext ctx) throws SQLException {
        guarda("INSERT INTO motor(imei, fecha, cortado) VALUES (?, ?, ?)", ctx.getAttachment(),
                LocalDateTime.now(ZoneOffset.UTC), (fr.buf.getUnsignedByte(4) & 0x80) != 0);
    }

    private LocalDateTime fecha() {
        // Bytes 4 to 9 hold year since 2000, month, day, hour, minute and second; out-of-range
        // values make LocalDateTime.of throw.
        return LocalDateTime.of(2000 + buf.getUnsignedByte(4), buf.getUnsignedByte(5), buf.getUnsignedByte(6),
                buf.getUnsignedByte(7), buf.getUnsignedByte(8), buf.getUnsignedByte(9));
    }

    /** CRC-16/X-25: reflected polynomial 0x8408, start 0xFFFF, result xor 0xFFFF. */
    public static int crc(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xffff;
    }

    /** Opens the database named by the property velnorex.db once, and applies the schema. */
    public static synchronized Connection conexion() throws SQLException {
        if (conexion == null) {
            conexion = DriverManager.getConnection(System.getProperty("velnorex.db", "jdbc:h2:./velnorex;AUTO_SERVER=TRUE"));
            conexion.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
        return conexion;
    }

    static void guarda(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = conexion().prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            ps.executeUpdate();
        }
    }
}
