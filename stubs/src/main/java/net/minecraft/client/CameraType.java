// Stand-in for Minecraft 1.21.1's net.minecraft.client.CameraType: only what Skyfront uses.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
}
