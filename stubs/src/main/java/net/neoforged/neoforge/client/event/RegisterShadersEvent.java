// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterShadersEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects (shader, on-loaded) pairs; whoever posts it hands each shader to its consumer afterwards. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    private final List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList;

    public RegisterShadersEvent(ResourceProvider resourceProvider, List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaderList) {
        this.resourceProvider = resourceProvider;
        this.shaderList = shaderList;
    }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaderList.add(Map.entry(shaderInstance, onLoaded));
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }
}
