// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.ChannelAccess: only what Skyfront uses.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The channels in use. Tasks run at once on the calling thread (there is no sound thread). */
public class ChannelAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelAccess.class);
    private final Set<ChannelHandle> channels = new HashSet<>();

    public ChannelHandle createHandle() {
        // Always gives a handle at once, unlike the game, whose handle arrives as a future and is
        // null when the channel pool is full.
        ChannelHandle handle = new ChannelHandle(Channel.create());
        channels.add(handle);
        return handle;
    }

    /** Advances every channel by one tick and drops the stopped ones. */
    public void scheduleTick() {
        channels.removeIf(handle -> {
            handle.execute(Channel::updateStream);
            if (handle.channel == null || handle.channel.stopped()) {
                handle.release();
                return true;
            }
            return false;
        });
    }

    public void clear() {
        channels.forEach(ChannelHandle::release);
        channels.clear();
    }

    public class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        /** As the real sound executor does, a failing task is logged and does not escape. */
        public void execute(Consumer<Channel> task) {
            if (channel != null) {
                try {
                    task.accept(channel);
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.error("Error executing task on Sound executor", e);
                }
            }
        }

        public void release() {
            stopped = true;
            if (channel != null) {
                channel.destroy();
                channel = null;
            }
        }
    }
}
