// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.TicketType: only what Skyfront uses.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** Tickets of this type go away {@code lifespan} ticks after they were last added (0: never). */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
