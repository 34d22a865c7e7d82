/*
 * Entry point of the mod, wiring its registries, config, networking and server-wide game events.
 * The constructor runs first and in a set order: it attaches every deferred register to the mod
 * bus, aliases each declared entry under a second namespace, adds the setup and network listeners,
 * registers the config, and finally subscribes this instance to the NeoForge game bus. From then
 * on, the instance methods respond to command registration, server start, every server tick and
 * server stop. Start begins the overworld map scan, and stop ends it along with clearing the
 * drone, detector and jamming trackers.
 */
package dev.weltedor.skyfront;

import dev.weltedor.skyfront.block.ModBlocks;
import dev.weltedor.skyfront.block.entity.ModBlockEntities;
import dev.weltedor.skyfront.command.SkyfrontCommand;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.detector.DetectorTracker;
import dev.weltedor.skyfront.drone.DroneLinks;
import dev.weltedor.skyfront.drone.DroneLongRange;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.RebJamming;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.drone.registry.DroneSounds;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.item.ModCreativeTabs;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.particle.ModParticles;
import dev.weltedor.skyfront.reb.RebRegistries;
import dev.weltedor.skyfront.sound.ModSounds;
import dev.weltedor.skyfront.util.ChunkLoadHelper;
import dev.weltedor.skyfront.worldmap.WorldMapScanner;


import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(SkyfrontMod.MOD_ID)
public class SkyfrontMod {

    public static final String MOD_ID = "skyfront";

    /**
     * Second namespace: alias maps each id with this namespace and the same path onto the entry
     * registered under MOD_ID, so ids written with it resolve to the current entries.
     */
    private static final String OLD_ID = "sfw";

    public SkyfrontMod(IEventBus modEventBus, ModContainer modContainer) {
        ModEntities.register(modEventBus);
        ModSounds.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
        DroneMod.register(modEventBus);
        RebRegistries.register(modEventBus);

        // Runs in the constructor, before the registries are built, so the aliases are known when
        // ids are resolved; only entries already declared on each register at this moment get an
        // alias.
        answerToOldName(ModItems.ITEMS, ModBlocks.BLOCKS,
                ModEntities.ENTITY_TYPES, ModSounds.SOUND_EVENTS,
                ModBlockEntities.BLOCK_ENTITIES, ModCreativeTabs.CREATIVE_MODE_TABS,
                ModParticles.PARTICLES,
                DroneItems.ITEMS, DroneEntities.ENTITIES, DroneSounds.SOUNDS);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(NetworkHandler::register);
        // COMMON config, built from SkyfrontConfig.SPEC and written under SkyfrontConfig.FILE_NAME
        // instead of a default name.
        modContainer.registerConfig(ModConfig.Type.COMMON, SkyfrontConfig.SPEC, SkyfrontConfig.FILE_NAME);
        // Registers the instance rather than the class, so the non-static @SubscribeEvent methods
        // below are found.
        NeoForge.EVENT_BUS.register(this);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
    }

    private static void answerToOldName(DeferredRegister<?>... registers) {
        for (DeferredRegister<?> register : registers) alias(register);
    }

    private static <T> void alias(DeferredRegister<T> register) {
        for (DeferredHolder<T, ? extends T> entry : register.getEntries()) {
            // For example, an entry with id skyfront:foo gets the alias sfw:foo; the path is
            // copied unchanged.
            register.addAlias(ResourceLocation.fromNamespaceAndPath(OLD_ID, entry.getId().getPath()), entry.getId());
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SkyfrontCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Clears these trackers and stops the scan started in onServerStarted, so a later server
        // started in the same process begins from empty state.
        DroneLinks.clear();
        DroneLongRange.clear();
        DetectorTracker.clear();
        RebJamming.clear();
        WorldMapScanner.getInstance().stopScan();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Post phase, so these run once per server tick after that tick's work; the three trackers
        // are called every tick, before the once-per-second check below.
        DroneLongRange.serverTick(event.getServer());
        DroneLinks.serverTick(event.getServer());
        DetectorTracker.serverTick(event.getServer());

        // Passes on ticks 0, 20, 40 and so on (once per second at 20 ticks per second); tick 21,
        // for instance, returns here.
        if (event.getServer().getTickCount() % 20 != 0) return;

        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Only living Shahed drones that are not parked, and below only living camera drones
            // that are not grounded, have their current chunk handed to keepTicking; the chunk is
            // recomputed each second as the drone moves.
            for (ShahedEntity drone : level.getEntities(EntityTypeTest.forClass(ShahedEntity.class),
                    d -> d.isAlive() && !d.isParked())) {
                ChunkLoadHelper.keepTicking(level, drone.chunkPosition());
            }
            for (DroneEntity camera : level.getEntities(EntityTypeTest.forClass(DroneEntity.class),
                    d -> d.isAlive() && !d.isGrounded())) {
                ChunkLoadHelper.keepTicking(level, camera.chunkPosition());
            }
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Only the overworld is scanned; getLevel can return null, and then no scan starts.
        ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
        if (overworld != null) {
            WorldMapScanner.getInstance().startScan(overworld);
        }
    }

}
