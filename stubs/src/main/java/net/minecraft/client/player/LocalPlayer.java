// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: only what Skyfront uses.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input = new Input();

    /** The real constructor also takes the stats counter, recipe book and last shift/sprint states, which the stand-in has not. */
    public LocalPlayer(Minecraft minecraft, ClientLevel clientLevel, ClientPacketListener connection) {
        super(clientLevel, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isControlledByLocalInstance() { return true; }

    /** The action bar line goes above the hotbar, any other message to the chat; the console shows both. */
    @Override
    public void displayClientMessage(Component chatComponent, boolean actionBar) {
        // The game writes nothing to standard output here.
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + chatComponent.getString());
        if (actionBar) minecraft.gui.setOverlayMessage(chatComponent, false);
        else minecraft.gui.getChat().addMessage(chatComponent);
    }

    /** Closes the open menu here and tells the server. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** The menu closes here only (the server closed it): back to the inventory, the screen goes. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    /** Reads the input, lets NeoForge's MovementInputUpdateEvent change it, then takes the impulses as movement. */
    @Override
    public void aiStep() {
        // The game passes isMovingSlowly() and the sneaking-speed attribute, and its aiStep also
        // handles sprinting, item-use slowdown and flight; here only the input is copied.
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
        setShiftKeyDown(input.shiftKeyDown);
        super.aiStep();
    }
}
