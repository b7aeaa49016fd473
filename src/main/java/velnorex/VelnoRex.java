/*
 * Starts a Netty 3 TCP server on port 9502 whose accepted connections get their handlers from
 * Pipeline. The channel group created here is shared with that pipeline factory, so the listening
 * channel and the connections added by the handlers live in one group, where replies are later
 * looked up by channel id.
 */
package velnorex;

import velnorex.net.Pipeline;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class VelnoRex {
	
    /**
     * Built from one NIO channel factory with two cached thread pools. The default thread factory
     * makes non-daemon threads, so the process keeps serving after main returns.
     */
    public final static ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
    private static final Logger logger = Logger.getLogger(VelnoRex.class.getName());
 
    public static void main(String[] args) throws SQLException {
        int port = 9502;
        ChannelGroup channelGroup = new DefaultChannelGroup(VelnoRex.class.getName());
        bootstrap.setOption("keepAlive", true);
        bootstrap.setPipelineFactory(new Pipeline(channelGroup));
        Channel channel = bootstrap.bind(new InetSocketAddress(port));
        // The bound server channel joins the same group the handlers add client connections to.
        channelGroup.add(channel);
        logger.log(Level.INFO, "Server bindend on port: {0}", port);
    }
}
