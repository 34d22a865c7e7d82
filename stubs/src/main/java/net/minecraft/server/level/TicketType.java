// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.TicketType: only what Skyfront uses.
package net.minecraft.server.level;

public class TicketType<T> {
}
