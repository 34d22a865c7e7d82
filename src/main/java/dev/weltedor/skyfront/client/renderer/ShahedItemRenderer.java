/*
 * Renders the drone item through GeckoLib, with geometry and texture chosen per airframe by the
 * item model.
 */
package dev.weltedor.skyfront.client.renderer;

import dev.weltedor.skyfront.client.model.ShahedItemModel;
import dev.weltedor.skyfront.item.ShahedItem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoItemRenderer;

@OnlyIn(Dist.CLIENT)
public class ShahedItemRenderer extends GeoItemRenderer<ShahedItem> {
    public ShahedItemRenderer() {
        super(new ShahedItemModel());
    }
}
