// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what Skyfront uses.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
