/*
 * Builds each new connection's pipeline: a read-timeout stage followed by a fresh ChannelHandler
 * that shares the group passed in.
 */
package velnorex.net;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * Gives each connection a read timeout of 300 seconds, which ChannelHandler closes on, and its own
 * ChannelHandler.
 */
public class Pipeline implements ChannelPipelineFactory {

    /**
     * One timer serves the timeouts of every connection this factory builds.
     */
    private final Timer timer = new HashedWheelTimer();
    private final ChannelGroup channelGroup;

    public Pipeline(ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }

    @Override
    public ChannelPipeline getPipeline() {
        // The timeout stage comes first so its timeout event travels upstream to the handler.
        return Channels.pipeline(new ReadTimeoutHandler(timer, 300), new ChannelHandler(channelGroup));
    }
}
