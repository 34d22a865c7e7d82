// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.Button: only what Skyfront uses.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * There is no Button.builder here, unlike the game, so buttons come only from subclasses through
 * the protected constructor.
 */
public class Button extends AbstractButton {
    protected static final Button.CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final Button.OnPress onPress;
    protected final Button.CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, Button.OnPress onPress,
            Button.CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    @Override
    public void onPress() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> messageSupplier);
    }
}
