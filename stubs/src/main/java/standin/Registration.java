// Host infrastructure (no real host class): fills the registries as the game and FML do at start.
package standin;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Registration {
    /** Classes whose static init registers the vanilla objects (the game's Bootstrap). */
    private static final String[] VANILLA = {
            "net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items", "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.CreativeModeTabs"};

    private Registration() {}

    /** Initialises the vanilla holder classes present in the stand-in, so their objects are registered. */
    public static void bootstrapVanilla() {
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, Registration.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not in the stand-in: nothing of it to register
            }
        }
    }

    /** Vanilla first, then one RegisterEvent per registry on the mod bus, in the game's registry order. */
    public static void postRegisterEvents(IEventBus modBus) {
        bootstrapVanilla();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
    }
}
