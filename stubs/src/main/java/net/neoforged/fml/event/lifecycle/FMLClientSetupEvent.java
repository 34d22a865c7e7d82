// Stand-in for NeoForge 21.1's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what Skyfront uses.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {}
}
