/*
 * Turns each received buffer into a lowercase hex string and wraps it in a Frame. A type "12"
 * frame is cut into fixed 36-byte sub-frames, and every frame reaches procesarMensaje, which
 * checks length and then CRC, acts on the type code, and writes a reply. Replies go through
 * sendMsg, which looks the connection up by id in the shared channel group. That lookup only
 * succeeds because channelConnected added the channel earlier. The log fields are reassigned on
 * each connect and each message, and exceptionCaught and procesarMensaje use whatever was last
 * set.
 */
package velnorex.net;

import velnorex.log.logger;
import velnorex.msg.Frame;
import velnorex.msg.Message;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class ChannelHandler extends SimpleChannelHandler {

    /**
     * Replaced with a new instance on every connect and every received message, together with the
     * log below.
     */
    private logger logObject;
    private Logger log;
    private ChannelGroup channelGroup = null;

    /**
     * BigInteger with signum 1 reads the bytes as an unsigned number, and %010x pads to at least
     * ten hex digits. For example, "A" is byte 0x41, which gives "0000000041". Leading zero bytes
     * are lost in the conversion.
     */
    public static String toHex(String arg) {
        return String.format("%010x", new BigInteger(1, arg.getBytes(Charset.forName("UTF-8"))));
    }

    public ChannelHandler(ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        try {
            Channel canal = e.getChannel();
            ChannelBuffer buf = (ChannelBuffer) e.getMessage();
            String frame = "";

            while (buf.readable()) {
                // Formatting a negative Byte with %x adds 256, so each byte yields exactly two
                // digits; byte -1 becomes "ff". The loop moves the reader index to the end of the
                // buffer.
                frame += String.format("%02x", buf.readByte());
            }
            logObject = new logger();
            log = logObject.getLog();
            Frame fr = new Frame(frame, buf);
            log.info("Frame recibido: " + frame + " Tipo:" + fr.getframeType());
            if (fr.getframeType().equals("12")) {

                int cantidad = fr.cuentaFrames();
                log.info("cantidad " + cantidad);
                for (int i = 0; i < cantidad; i++) {
                    log.info("por dividir");
                    // copy uses absolute indices, so the reader index consumed above does not
                    // matter. Sub-frame i covers bytes i*36 to i*36+35; for i=1 that is bytes 36
                    // to 71.
                    ChannelBuffer bufDividido = buf.copy(i * 36, 36);
                    log.info("buf cortado");
                    // Each byte is two hex characters, so 36 bytes span 72 characters; for i=1
                    // that is substring(72, 144).
                    Frame frDividido = new Frame(fr.getFrame().substring(i * 72, 72 * (i + 1)), bufDividido);
                    log.info("nuevoframe" + frDividido.getFrame());
                    procesarMensaje(frDividido, ctx, canal);
                    log.info("mensaje procesado");
                }
            } else {
                procesarMensaje(fr, ctx, canal);
            }
        } catch (IOException | SQLException ex) {
            log.error("error:" + ex.getMessage());
            java.util.logging.Logger.getLogger(ChannelHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws IOException {
        // A read timeout closes the connection; any other cause is logged first, then closes it.
        if (!(e.getCause() instanceof ReadTimeoutException)) {
            log.error("error:" + e.getCause(), e.getCause());
        }
        ctx.getChannel().close();
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws IOException {
        Channel canal = ctx.getChannel();
        SocketAddress ip = canal.getRemoteAddress();
        logObject = new logger();
        log = logObject.getLog();
        log.info("Conectado con Equipo. IP: " + ip.toString());
        channelGroup.add(canal);
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws SQLException, IOException {
        System.out.println("GPS Desconectado");
    }

    public void procesarMensaje(Frame fr, ChannelHandlerContext ctx, Channel canal) throws IOException, SQLException {
        // Length is checked before CRC. A failure at either step only logs the whole hex frame,
        // and no reply is sent.
        boolean check = fr.verifyLength();
        if (check) {
            check = fr.verifyCRC();
            if (check) {
                if (fr.getframeType().equals("12")) {
                    log.info("guardado de posicion");
                    fr.guardaPosicion(fr, ctx);
                    log.info("Verificando guardar posicion");
                }
                // Type "16" stores the position and then the alert from the same frame.
                if (fr.getframeType().equals("16")) {
                    fr.guardaPosicion(fr, ctx);
                    fr.guardaAlerta(fr, ctx);
                    log.info("Verificando y guardar alarma");
                }

                if (fr.getframeType().equals("01")) {
                    // The attachment stays on this channel's context, so later frames on the
                    // connection can read the value stored here.
                    ctx.setAttachment(fr.getImei(fr));
                }
                if (fr.getframeType().equals("13")) {

                    log.info("Verificando estado del motor");
                    fr.checkEngine(fr, ctx);

                }

                //Se instancia mensaje a responder al gps
                log.info("creacion frame respuesta");
                // The reply is built from the received type code and echoes the frame's serial.
                Message msj = new Message(fr.getframeType());
                msj.setSerial(fr.getSerial());

                //Envio del mensaje
                log.info("envio frame respuesta");
                sendMsg(msj.getMessage(), canal.getId());
                // After a type "13" reply, a second message of type "80" is sent only when
                // checkOrdenes reports true for this context.
                if (fr.getframeType().equals("13")) {
                    Message comando = new Message("80");
                    if (comando.checkOrdenes(ctx)) {
                        sendMsg(comando.getMessage(), canal.getId());
                    }

                }
                log.info("exito total");
            } else {
                log.error("Error de CRC:" + fr.getFrame());
            }
        } else {
            log.error("Error de Largo:" + fr.getFrame());
        }
    }

    /**
     * Returns false when no channel with this id is in the group, for instance one never added by
     * channelConnected. Otherwise it queues the write and returns true without waiting for the
     * write to finish.
     */
    public Boolean sendMsg(byte[] message, int id_channel) throws SQLException {
        Channel canal = channelGroup.find(id_channel);
        if (canal == null) {
            return false;
        } else {
            ChannelBuffer msg = ChannelBuffers.wrappedBuffer(message);
            ChannelFuture f = canal.write(msg);
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {

                }
            });
            return true;
        }
    }

    /**
     * Reads two hex characters per byte, high digit first; "1a" gives (1<<4)+10 = 26. An
     * odd-length string makes charAt(i + 1) run past the end and throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
