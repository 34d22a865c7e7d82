// The stand-in host's start: does the part of FML and the game that loads the mods and opens a
// singleplayer world (an overworld server level, a server player and the client), runs the ticks, and
// dispatches the lines read on standard input as console commands, as a dedicated server console does.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Main {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final int VIEW_DISTANCE = 4;

    public final IEventBus modBus;
    public final Minecraft minecraft;
    public final MinecraftServer server;
    public final ServerPlayer player;

    private Main(Path gameDir) throws IOException, ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        minecraft = new Minecraft(854, 480);
        minecraft.resourceManager = ClassPathResources.INSTANCE;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        loadMods();
        standin.sbw.SuperbWarfare.register(modBus);
        Registration.postRegisterEvents(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        setUpClient();
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());

        List<BlockState> flat = List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
        server = new MinecraftServer(gameDir.resolve("saves/world"), flat) {};
        server.getPlayerList().setViewDistance(VIEW_DISTANCE);
        server.initServer();
        ServerLevel overworld = server.overworld();
        overworld.setDefaultSpawnPos(new BlockPos(0, overworld.getMinBuildHeight() + flat.size() - 1, 0), 0);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, overworld, profile, new ClientInformation("en_us", VIEW_DISTANCE));
        ClientPacketListener connection = new ClientPacketListener(minecraft, profile, server.registryAccess());
        connection.handleLogin(player.getId(), Level.OVERWORLD, DimensionType.OVERWORLD, VIEW_DISTANCE);
        server.getPlayerList().placeNewPlayer(player);
        // The loading screen closes once the world is in: no screen, the mouse grabbed by the game.
        minecraft.setScreen(null);
    }

    /** Loads the mods, opens the world and joins it with one player; the game directory holds config/. */
    public static Main start(Path gameDir) {
        try {
            return new Main(gameDir);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("The mods could not be loaded", e);
        }
    }

    /** One game tick: the integrated server (unless a pause screen is open), then the client. */
    public void tick() {
        // The hasTimeLeft supplier always answers true, so the server never limits a tick's work
        // by the time left, as the game's own tick loop does.
        if (!minecraft.isPaused()) server.tickServer(() -> true);
        minecraft.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Runs a console command and returns the replies it gave. */
    public List<Component> console(String line) {
        List<Component> replies = server.getConsoleReplies();
        int before = replies.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        return new ArrayList<>(replies.subList(before, replies.size()));
    }

    /**
     * Renders one frame, as the game does after its ticks (drawing is a no-op, the mod's own GL calls need a context
     * that a run here does not have); returns the GuiGraphics it drew with, which keeps the text drawn.
     */
    public GuiGraphics frame() {
        minecraft.renderFrame();
        return minecraft.gameRenderer.lastFrameGraphics();
    }

    public void stop() {
        minecraft.disconnect();
        server.stopServer();
    }

    /** Finds the mods (roots holding META-INF/neoforge.mods.toml), builds each and registers its subscribers. */
    private void loadMods() throws IOException, ReflectiveOperationException {
        List<ClassNode> mods = new ArrayList<>();
        List<ClassNode> subscribers = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            String location = url.toString();
            String root = location.substring(0, location.length() - "META-INF/neoforge.mods.toml".length());
            for (ClassNode node : scan(root)) {
                if (annotation(node, MOD) != null) mods.add(node);
                if (annotation(node, SUBSCRIBER) != null) subscribers.add(node);
            }
        }
        List<String> modIds = new ArrayList<>();
        for (ClassNode node : mods) {
            String modId = (String) values(annotation(node, MOD)).get("value");
            modIds.add(modId);
            ModContainer container = new ModContainer(modId) {
                @Override
                public IEventBus getEventBus() {
                    return modBus;
                }
            };
            Class<?> modClass = Class.forName(Type.getObjectType(node.name).getClassName());
            // The first public constructor is taken without a check, whereas FML rejects a mod
            // class that has anything other than exactly one.
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                // Any parameter type other than IEventBus and Dist gets the container, whereas FML
                // accepts only the types it knows and fails on the rest.
                args[i] = type == IEventBus.class ? modBus : type == Dist.class ? Dist.CLIENT : container;
            }
            constructor.newInstance(args);
        }
        for (ClassNode node : subscribers) {
            Map<String, Object> values = values(annotation(node, SUBSCRIBER));
            // As FML: a subscriber names the mod it belongs to, and one naming no loaded mod is left out.
            if (values.containsKey("modid") && !modIds.contains(values.get("modid"))) continue;
            // Client and server run in one process here, as in singleplayer: Dist.CLIENT subscribers load.
            Object dists = values.get("value");
            // ASM gives an enum annotation value as a two-string array of descriptor and constant
            // name, and an array value as a List; when no value is given, both sides apply and the
            // subscriber loads.
            if (dists instanceof List<?> list && list.stream().noneMatch(d -> ((String[]) d)[1].equals("CLIENT"))) continue;
            Object bus = values.get("bus");
            Class<?> subscriber = Class.forName(Type.getObjectType(node.name).getClassName());
            (bus != null && ((String[]) bus)[1].equals("MOD") ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
    }

    private static List<ClassNode> scan(String root) throws IOException {
        List<ClassNode> nodes = new ArrayList<>();
        FileSystem jar = null;
        Path base;
        if (root.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(Path.of(new URL(root.substring(4, root.indexOf("!/"))).getPath()));
            base = jar.getPath("/");
        } else {
            base = Path.of(new URL(root).getPath());
        }
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                    nodes.add(node);
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return nodes;
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        if (node.visibleAnnotations == null) return null;
        return node.visibleAnnotations.stream().filter(a -> a.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static Map<String, Object> values(AnnotationNode annotation) {
        Map<String, Object> values = new HashMap<>();
        if (annotation.values != null) {
            // ASM keeps an annotation's values as one flat list that alternates element name and
            // value, so the pairs are read two at a time.
            for (int i = 0; i < annotation.values.size(); i += 2) values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
        }
        return values;
    }

    /** The client's render side and its registration events, as the game does while it loads resources. */
    private void setUpClient() {
        Minecraft mc = minecraft;
        mc.textureManager = new TextureManager(mc.resourceManager);
        mc.modelManager = new ModelManager(mc.textureManager);
        mc.entityModels = new EntityModelSet();
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(mc.font, mc.entityModels, mc::getBlockRenderer,
                mc::getItemRenderer, mc::getEntityRenderDispatcher);
        BlockEntityWithoutLevelRenderer itemBlockEntities = new BlockEntityWithoutLevelRenderer(mc.blockEntityRenderDispatcher, mc.entityModels);
        mc.itemRenderer = new ItemRenderer(mc, mc.textureManager, mc.modelManager, itemBlockEntities);
        mc.blockRenderer = new BlockRenderDispatcher(mc.modelManager, itemBlockEntities);
        mc.entityRenderDispatcher = new EntityRenderDispatcher(mc, mc.textureManager, mc.itemRenderer, mc.blockRenderer,
                mc.font, mc.options, mc.entityModels);
        mc.renderBuffers = new RenderBuffers(1);
        mc.gameRenderer = new GameRenderer(mc, mc.entityRenderDispatcher.getItemInHandRenderer(), mc.resourceManager, mc.renderBuffers);
        mc.levelRenderer = new LevelRenderer(mc, mc.entityRenderDispatcher, mc.blockEntityRenderDispatcher, mc.renderBuffers);
        mc.particleEngine = new ParticleEngine(null, mc.textureManager);
        mc.mainRenderTarget = new TextureTarget(854, 480, true, Minecraft.ON_OSX);

        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterItemDecorationsEvent(new HashMap<>()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new SoundEngineLoadEvent(mc.getSoundManager().soundEngine()));
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(mc.entityRenderDispatcher, mc.blockEntityRenderDispatcher));
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        List<Map.Entry<ShaderInstance, java.util.function.Consumer<ShaderInstance>>> shaders = new ArrayList<>();
        modBus.post(new RegisterShadersEvent(mc.resourceManager, shaders));
        shaders.forEach(entry -> entry.getValue().accept(entry.getKey()));
        // Only ResourceManagerReloadListeners get a reload here; any other listener a mod
        // registers is never run, whereas the game reloads every one.
        for (PreparableReloadListener listener : listeners) {
            if (listener instanceof ResourceManagerReloadListener reload) reload.onResourceManagerReload(mc.resourceManager);
        }
    }

    /**
     * Starts the mods in the working directory and runs the game at 20 ticks a second; each line read
     * on standard input is a console command. "stop" or the end of the input stops the server.
     */
    public static void main(String[] args) throws InterruptedException {
        Main game = start(Path.of("").toAbsolutePath());
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the console is gone: stop as at its end
            }
            // Both the end of input and a read failure queue stop, so the loop in main shuts the
            // game down either way.
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type a command, or \"stop\".");
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                if (line.trim().equals("stop")) {
                    game.stop();
                    System.out.println("Stopped.");
                    return;
                }
                game.console(line.trim());
            }
            game.tick();
            // The next tick falls due 50 ms after the last due time, not after this tick ends: if
            // one tick takes 80 ms, the wait is -30 ms and the next runs at once, with no cap on
            // how far behind it gets and no skipped ticks.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            // The wait is split into whole milliseconds and leftover nanoseconds, so 12,345,678 ns
            // sleeps 12 ms and 345,678 ns.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
