// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.data.ModelData: only what Skyfront uses.
package net.neoforged.neoforge.client.model.data;

/** Extra data a baked model may read; the stand-in has no model properties, so there is only the empty set. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
