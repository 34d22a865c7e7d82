// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.MenuType: only what Skyfront uses.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int containerId, net.minecraft.world.entity.player.Inventory inventory); }
}
