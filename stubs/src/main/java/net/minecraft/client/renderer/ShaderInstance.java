// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/**
 * Reads the shader's JSON ({@code shaders/core/<name>.json}) as the real one does: its uniforms
 * (with their default values) and samplers, and checks that its vertex and fragment programs exist.
 * Nothing is compiled (no GL context); uniforms keep the values set.
 */
public class ShaderInstance implements Shader, AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final List<Uniform> uniforms = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private boolean dirty;
    @Nullable
    public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.getNamespace().equals("minecraft") ? shaderLocation.getPath() : shaderLocation.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(),
                "shaders/core/" + shaderLocation.getPath() + ".json");
        JsonObject root;
        try (Reader reader = resourceProvider.openAsReader(json)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + json + ": " + e.getMessage(), e);
        }
        // Unlike the real shader, no vertex attributes are read and no program is compiled or
        // linked; this only opens each program file and lets its IOException through when the file
        // is absent.
        requireProgram(resourceProvider, root, "vertex", ".vsh");
        requireProgram(resourceProvider, root, "fragment", ".fsh");
        if (root.has("samplers")) {
            for (JsonElement sampler : root.getAsJsonArray("samplers")) {
                samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
            }
        }
        if (root.has("uniforms")) {
            for (JsonElement uniform : root.getAsJsonArray("uniforms")) {
                parseUniformNode(uniform.getAsJsonObject());
            }
        }
        this.programId = GlStateManager._genTexture();
        this.CHUNK_OFFSET = getUniform("ChunkOffset");
    }

    private static void requireProgram(ResourceProvider provider, JsonObject root, String key, String extension)
            throws IOException {
        if (!root.has(key)) {
            throw new IOException("Shader has no " + key + " program");
        }
        ResourceLocation program = ResourceLocation.parse(root.get(key).getAsString());
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(program.getNamespace(),
                "shaders/core/" + program.getPath() + extension);
        try (Reader ignored = provider.openAsReader(file)) {
            // exists
        }
    }

    private void parseUniformNode(JsonObject json) throws IOException {
        String uniformName = json.get("name").getAsString();
        int type = Uniform.getTypeFromString(json.get("type").getAsString());
        int count = json.get("count").getAsInt();
        JsonArray values = json.getAsJsonArray("values");
        if (values.size() != count && values.size() > 1) {
            throw new IOException("Invalid amount of values specified (expected " + count + ", found " + values.size() + ")");
        }
        float[] parsed = new float[Math.max(count, 16)];
        for (int i = 0; i < values.size(); i++) {
            parsed[i] = values.get(i).getAsFloat();
        }
        if (count > 1 && values.size() == 1) {
            for (int i = 1; i < count; i++) {
                parsed[i] = parsed[0];
            }
        }
        int extra = count > 1 && count <= 4 && type < Uniform.UT_MAT2 ? count - 1 : 0;
        Uniform uniform = new Uniform(uniformName, type + extra, count, this);
        for (int i = 0; i < count; i++) {
            if (type <= Uniform.UT_INT4) {
                uniform.getIntBuffer().put(i, (int) parsed[i]);
            } else {
                uniform.getFloatBuffer().put(i, parsed[i]);
            }
        }
        uniforms.add(uniform);
        uniformMap.put(uniformName, uniform);
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    public void setSampler(String name, Object textureId) {
        samplerMap.put(name, textureId);
        markDirty();
    }

    /**
     * Unlike the real method, TextureMat, GameTime, GlintAlpha and LineWidth are never set, and
     * mode, which the real one uses only to pick the line width, is ignored.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                   @Nullable Window window) {
        for (int i = 0; i < 12; i++) {
            setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        }
        Uniform uniform;
        if ((uniform = getUniform("ModelViewMat")) != null) uniform.set(modelViewMatrix);
        if ((uniform = getUniform("ProjMat")) != null) uniform.set(projectionMatrix);
        float[] color = RenderSystem.getShaderColor();
        if ((uniform = getUniform("ColorModulator")) != null) uniform.set(color[0], color[1], color[2], color[3]);
        if ((uniform = getUniform("FogStart")) != null) uniform.set(RenderSystem.getShaderFogStart());
        if ((uniform = getUniform("FogEnd")) != null) uniform.set(RenderSystem.getShaderFogEnd());
        float[] fog = RenderSystem.getShaderFogColor();
        if ((uniform = getUniform("FogColor")) != null) uniform.set(fog[0], fog[1], fog[2], fog[3]);
        if ((uniform = getUniform("FogShape")) != null) uniform.set(RenderSystem.getShaderFogShape().getIndex());
        if (window != null && (uniform = getUniform("ScreenSize")) != null) {
            uniform.set((float) window.getWidth(), (float) window.getHeight());
        }
    }

    /**
     * Unlike the real method, no program is bound and no sampler is bound to a texture unit; every
     * uniform is uploaded on each call, whatever the dirty flag says.
     */
    public void apply() {
        dirty = false;
        for (Uniform uniform : uniforms) {
            uniform.upload();
        }
    }

    /**
     * Empty here, while the real method unbinds the program and resets the bound sampler textures.
     */
    public void clear() {
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Only the uniforms are closed; the real method also releases the GL program.
     */
    @Override
    public void close() {
        for (Uniform uniform : uniforms) {
            uniform.close();
        }
    }
}
