// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what Skyfront uses.
package net.neoforged.neoforge.network.event;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted once on the mod bus by the start; registrations go to {@code standin.Net}. */
public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
