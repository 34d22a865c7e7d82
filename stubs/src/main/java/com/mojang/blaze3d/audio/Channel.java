// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.audio.Channel: only what Skyfront uses.
package com.mojang.blaze3d.audio;

public class Channel {
}
