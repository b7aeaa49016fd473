package velnorex.msg;

import velnorex.net.ChannelHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A frame from the server: the reply to an accepted frame, or a command 80 that carries an order.
 */
public class Message {

    private final String type;
    private String serial = "0001";
    private String content = "";

    public Message(String type) {
        this.type = type;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public byte[] getMessage() {
        String cuerpo = String.format("%02x", content.length() / 2 + 5) + type + content + serial;
        return ChannelHandler.hexStringToByteArray("7878" + cuerpo
                + String.format("%04x", Frame.crc(ChannelHandler.hexStringToByteArray(cuerpo))) + "0d0a");
    }

    /**
     * Takes the oldest unsent order for the IMEI kept on the context, with its id as the server flag,
     * and marks it sent. False when none waits.
     */
    public boolean checkOrdenes(ChannelHandlerContext ctx) throws SQLException {
        try (PreparedStatement ps = Frame.conexion().prepareStatement(
                "SELECT id, comando FROM orden WHERE imei = ? AND NOT enviado ORDER BY id LIMIT 1")) {
            ps.setObject(1, ctx.getAttachment());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return false;
            }
            String texto = ChannelHandler.toHex(rs.getString(2));
            content = String.format("%02x%08x", texto.length() / 2 + 4, rs.getInt(1)) + texto;
            Frame.guarda("UPDATE orden SET enviado = TRUE WHERE id = ?", rs.getInt(1));
            return true;
        }
    }
}
