// Stand-in for Minecraft 1.21.1's net.minecraft.client.ParticleStatus: only what Skyfront uses.
package net.minecraft.client;

/**
 * Only the constants; the real enum also carries an id and a translation key.
 */
public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL;
}
