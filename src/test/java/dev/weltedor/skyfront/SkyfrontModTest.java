package dev.weltedor.skyfront;

import static org.junit.jupiter.api.Assertions.assertSame;

import dev.weltedor.skyfront.item.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class SkyfrontModTest {
    @Test
    void registersContentUnderBothIds() {
        TestGame.get();
        assertSame(ModItems.SHAHED_136.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("skyfront:shahed_136")));
        assertSame(ModItems.SHAHED_136.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("sfw:shahed_136")));
    }
}
