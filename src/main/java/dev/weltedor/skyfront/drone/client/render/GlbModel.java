package dev.weltedor.skyfront.drone.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.weltedor.skyfront.drone.DroneMod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.joml.AxisAngle4f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single GLB cached as vertex data (positions / normals / UVs / indices per
 * triangle primitive). The glTF node hierarchy is baked into the vertex data
 * at load time; nodes with a rotation animation track (or, optionally, nodes
 * named like propellers) are kept as separate animated groups in node-local
 * space.
 * <ul>
 * <li>Textures — every embedded image is decoded through {@link NativeImage}
 * and registered as a {@link DynamicTexture}; each material maps to its base
 * colour image. Missing or failed textures fall back to the missing-texture
 * sprite;</li>
 * <li>Normals — transformed together with the positions and passed to the
 * vertex consumer.</li>
 * </ul>
 *
 * <p>glTF stores quaternions as {@code [x,y,z,w]}, the same order as the
 * {@link Quaternionf} constructor. Only the {@code BIN} chunk is read, and
 * external {@code uri} images are unsupported (embedded bufferView images
 * only).</p>
 */
public final class GlbModel {

    private record Part(float[] positions, float[] normals, float[] uvs,
            int[] indices, ResourceLocation texture) {}

    /** One animated node: mesh in node-local space, rest transform, optional track. */
    private record AnimatedGroup(Matrix4f restTransform, @Nullable AnimTrack track, List<Part> parts) {}

    /** Rotation keyframes of one animation channel, relative to the node's rest rotation. */
    private static final class AnimTrack {
        private final float[] times;
        private final Quaternionf[] values;
        private final float duration;
        private final AxisAngle4f perLap;

        AnimTrack(float[] times, float[] flatGltfQuat, Quaternionf inverseRest) { // glTF interleave: x,y,z,w
            this.times = times;
            this.values = new Quaternionf[times.length];
            for (int i = 0; i < times.length; i++) { // mul is (x,y,z,w) = glTF order
                values[i] = new Quaternionf(inverseRest).mul(
                        flatGltfQuat[i * 4], flatGltfQuat[i * 4 + 1],
                        flatGltfQuat[i * 4 + 2], flatGltfQuat[i * 4 + 3]);
            }
            duration = times[times.length - 1];
            // Net rotation over one loop, applied once per completed lap so the
            // animation continues past its end instead of snapping back.
            var last = values[values.length - 1];
            var first = values[0];
            // The net rotation is last times the inverse of first. For a track turning 90 degrees
            // about Y from key 0 to the last key, perLap is 90 degrees about Y.
            Quaternionf net = new Quaternionf(last).mul(new Quaternionf(first).conjugate());
            perLap = new AxisAngle4f(net);
        }

        /** Orientation at animation time {@code t} (continuous across loops). */
        Quaternionf sample(float t) {
            // A single key or a zero-length track gives a constant pose. times must hold at least
            // one entry, with four quaternion floats per key.
            if (duration <= 0F || times.length == 1) return new Quaternionf(values[0]);
            // Floor keeps tm in [0, duration) for negative times too. With duration 2, t = 5 gives
            // lap 2 and tm 1, and t = -0.5 gives lap -1 and tm 1.5.
            int lap = (int) Math.floor(t / duration);
            float tm = t - lap * duration;
            int hi = 1;
            while (hi < times.length - 1 && times[hi] < tm) hi++;
            int lo = hi - 1;
            float span = times[hi] - times[lo];
            float f = span > 0F ? (tm - times[lo]) / span : 0F;
            // A tm before the first key time clamps to the start of the first segment rather than
            // extrapolating.
            f = Math.max(0F, Math.min(1F, f));
            Quaternionf q = new Quaternionf(values[lo]).slerp(values[hi], f);
            if (lap != 0) {
                Quaternionf accumulated = new Quaternionf()
                        .fromAxisAngleRad(perLap.x, perLap.y, perLap.z,
                                perLap.angle * lap);
                // The lap rotation is applied before the interpolated one. On lap 3 of the 90
                // degree example this adds 270 degrees to the sampled pose.
                q = accumulated.mul(q);
            }
            return q;
        }
    }

    private final List<Part> staticParts;
    private final List<AnimatedGroup> animatedGroups;
    private final float minY, centreX, centreZ, sizeX, sizeZ, height;

    private GlbModel(List<Part> staticParts, List<AnimatedGroup> animatedGroups) {
        this.staticParts = staticParts;
        this.animatedGroups = animatedGroups;
        // The layout is minX, minZ, maxX, maxZ, minY, maxY. Each starts at the opposite extreme so
        // the first vertex sets every bound.
        float[] m = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE };
        for (Part p : staticParts) measure(p.positions(), null, m);
        for (AnimatedGroup g : animatedGroups)
            for (Part p : g.parts()) measure(p.positions(), g.restTransform(), m);
        // If m[0] is still Float.MAX_VALUE, no vertex was seen, and every bound reports 0.
        boolean none = m[0] == Float.MAX_VALUE;
        this.centreX = none ? 0F : (m[0] + m[2]) / 2F;
        this.centreZ = none ? 0F : (m[1] + m[3]) / 2F;
        this.minY = none ? 0F : m[4];
        this.sizeX = none ? 0F : m[2] - m[0];
        this.sizeZ = none ? 0F : m[3] - m[1];
        this.height = none ? 0F : m[5] - m[4];
    }

    /**
     * Accumulates {@code minX,minZ,maxX,maxZ,minY,maxY} over a part's rest
     * positions. Animated groups pass their {@code restTransform} so the
     * bounds describe the rest pose rather than an animation frame.
     */
    private static void measure(float[] positions, @Nullable Matrix4f restTransform, float[] m) {
        Vector3f v = new Vector3f();
        // The i + 2 bound skips a trailing partial vertex instead of reading past the array.
        for (int i = 0; i + 2 < positions.length; i += 3) {
            v.set(positions[i], positions[i + 1], positions[i + 2]);
            if (restTransform != null) restTransform.transformPosition(v);
            m[0] = Math.min(m[0], v.x); m[1] = Math.min(m[1], v.z);
            m[2] = Math.max(m[2], v.x); m[3] = Math.max(m[3], v.z);
            m[4] = Math.min(m[4], v.y); m[5] = Math.max(m[5], v.y);
        }
    }

    /** Rest-pose span along X. */
    public float sizeX() { return sizeX; }

    public float sizeZ() { return sizeZ; }

    public float height() { return height; }

    /** Total render triangles. */
    public int triangleCount() {
        // Integer division drops a trailing partial triangle, matching the loop bound in
        // renderParts.
        int n = staticParts.stream().mapToInt(p -> p.indices().length / 3).sum();
        for (AnimatedGroup g : animatedGroups)
            n += g.parts().stream().mapToInt(p -> p.indices().length / 3).sum();
        return n;
    }

    public int animatedGroupCount() { return animatedGroups.size(); }

    /** Lowest mesh Y. */
    public float minY() { return minY; }

    /** Horizontal centre of the mesh AABB. */
    public float centreX() { return centreX; }

    public float centreZ() { return centreZ; }

    /**
     * Extent of the rest-pose mesh after applying {@code orient}.
     *
     * @param orient rotation applied to every model-space position.
     * @return {@code minX, maxX, minY, maxY, depthCentre} in the rotated frame
     */
    public float[] silhouette(Matrix3fc orient) {
        // minX, maxX, minY, maxY, depth of the AABB centre.
        float[] m = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, 0F };
        var v = new Vector3f();
        for (Part p : staticParts) project(p.positions(), null, orient, v, m);
        for (AnimatedGroup g : animatedGroups)
            for (Part p : g.parts()) project(p.positions(), g.restTransform(), orient, v, m);
        // Returns all zeros when there are no vertices.
        if (m[0] == Float.MAX_VALUE) return new float[5]; // empty model
        // Depth centre from the mesh AABB centre.
        m[4] = orient.transform(centreX, minY + height / 2F, centreZ, v).z;
        return m;
    }

    private static void project(float[] positions, @Nullable Matrix4f restTransform,
            Matrix3fc orient, Vector3f v, float[] m) {
        for (int i = 0; i + 2 < positions.length; i += 3) {
            v.set(positions[i], positions[i + 1], positions[i + 2]);
            // Rest-pose projection, matching measure().
            if (restTransform != null) restTransform.transformPosition(v);
            orient.transform(v);
            m[0] = Math.min(m[0], v.x); m[1] = Math.max(m[1], v.x);
            m[2] = Math.min(m[2], v.y); m[3] = Math.max(m[3], v.y);
        }
    }

    /**
     * Loads a GLB from resources. Throws on any structural problem (bad
     * magic, no JSON chunk, no triangle data).
     */
    public static GlbModel load(ResourceManager resources,
            ResourceLocation location, boolean spinPropellers) throws IOException {
        byte[] bytes;
        try (InputStream in = resources.getResourceOrThrow(location).open()) {
            bytes = in.readAllBytes();
        }
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The magic is read little-endian, matching the byte order set above.
        if (data.remaining() < 12 || data.getInt() != MAGIC) {
            throw new IOException(location + " is not a glb file");
        }
        data.getInt(); // container version
        data.getInt(); // total length
        JsonObject json = null;
        // Stays empty without a BIN chunk, so any accessor read then fails.
        byte[] bin = new byte[0];
        while (data.remaining() >= 8) {
            int chunkLength = data.getInt();
            int chunkType = data.getInt();
            // The chunk length is clamped to the bytes left, so a truncated file reads what it
            // has. A repeated chunk type replaces the earlier one, and other chunk types are
            // skipped.
            byte[] chunk = new byte[Math.min(chunkLength, data.remaining())];
            data.get(chunk);
            if (chunkType == CHUNK_JSON) {
                json = GsonHelper.parse(new String(chunk, StandardCharsets.UTF_8));
            } else if (chunkType == CHUNK_BIN) {
                bin = chunk;
            }
        }
        if (json == null) throw new IOException(location + " has no JSON chunk");

        ResourceLocation[] textures = uploadTextures(json, bin, location);
        var tracks = readAnimationTracks(json, bin);
        List<Part> staticParts = new ArrayList<>();
        List<AnimatedGroup> animatedGroups = new ArrayList<>();
        // Roots start from identity, so node transforms are baked relative to the scene origin.
        for (int root : sceneRoots(json)) {
            collectNode(json, bin, root, new Matrix4f(), textures,
                    staticParts, animatedGroups, tracks, null, spinPropellers);
        }
        // A file whose meshes all use non-triangle modes or lack POSITION is rejected here.
        if (staticParts.isEmpty() && animatedGroups.isEmpty()) {
            throw new IOException(location + " contains no triangle geometry");
        }
        return new GlbModel(staticParts, animatedGroups);
    }

    /**
     * Draws every part through the current {@code Pose}'s matrices with the
     * given light and overlay. Animated groups follow their track, or spin
     * about the Y axis at {@link #SPIN_RADIANS} per time unit without one.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, float animTime) {
        renderParts(staticParts, poseStack.last(), buffers, light, overlay);
        for (int i = 0; i < animatedGroups.size(); i++) {
            renderGroup(i, poseStack, buffers, light, overlay, animTime);
        }
    }

    /** Pivot of animated group {@code i}, in the frame {@link #renderGroup} renders it. */
    public Vector3f groupPivot(int i) {
        // The pivot is the rest transform's translation, the point renderGroup translates to
        // before rotating.
        return animatedGroups.get(i).restTransform().getTranslation(new Vector3f());
    }

    /**
     * Centre of animated group {@code i}'s mesh AABB in model space, with the
     * rest transform applied (not the animated pose). Falls back to the pivot
     * for an empty group.
     */
    public Vector3f groupCentre(int i) {
        var group = animatedGroups.get(i);
        var min = new Vector3f(Float.POSITIVE_INFINITY);
        var max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Part p : group.parts()) {
            float[] pos = p.positions();
            for (int k = 0; k + 2 < pos.length; k += 3) {
                min.min(new Vector3f(pos[k], pos[k + 1], pos[k + 2]));
                max.max(new Vector3f(pos[k], pos[k + 1], pos[k + 2]));
            }
        }
        // If min is still above max, no vertex was seen.
        if (min.x > max.x) return groupPivot(i); // empty group fallback
        // The centre is found in node-local space and then moved by the rest transform, so it
        // ignores the current animation pose.
        return group.restTransform().transformPosition(
                min.add(max).mul(0.5F, new Vector3f()));
    }

    /**
     * Renders animated group {@code i} alone, using the same per-group
     * transform as {@link #render}.
     */
    public void renderGroup(int i, PoseStack poseStack, MultiBufferSource buffers,
            int light, int overlay, float animTime) {
        var group = animatedGroups.get(i);
        poseStack.pushPose();
        var pos = group.restTransform().getTranslation(new Vector3f());
        // The rest transform is applied as translation, normalised rotation and then its scale,
        // so the scale is applied to the mesh after the animated rotation.
        var rest = group.restTransform().getNormalizedRotation(new Quaternionf());
        var scale = group.restTransform().getScale(new Vector3f());
        poseStack.translate(pos.x, pos.y, pos.z);
        poseStack.mulPose(rest);
        // Track keys are stored relative to the node's rest rotation, so the sampled value takes
        // its place. Without a track, the group turns by animTime * SPIN_RADIANS about its local Y.
        poseStack.mulPose(group.track() != null
                ? group.track().sample(animTime)
                : new Quaternionf().rotateY(animTime * SPIN_RADIANS));
        poseStack.scale(scale.x, scale.y, scale.z);
        renderParts(group.parts(), poseStack.last(), buffers, light, overlay);
        poseStack.popPose();
    }

    /** Y-axis spin per unit of animation time for groups without a track. */
    private static final float SPIN_RADIANS = 1.0F;

    private static void renderParts(List<Part> parts, PoseStack.Pose pose,
            MultiBufferSource buffers, int light, int overlay) {
        for (Part part : parts) {
            // Cutout + no-cull so single-sided faces stay visible from both sides.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(part.texture()));
            float[] p = part.positions();
            float[] n = part.normals();
            float[] uv = part.uvs();
            int[] idx = part.indices();
            for (int t = 0; t + 2 < idx.length; t += 3) {
                int a = idx[t], b = idx[t + 1], c = idx[t + 2];
                vertex(vc, pose, p, n, uv, a, light, overlay);
                vertex(vc, pose, p, n, uv, b, light, overlay);
                vertex(vc, pose, p, n, uv, c, light, overlay);
                // Entity render types draw quads, so each triangle repeats its third vertex to
                // fill the fourth slot. Dropping this line would shift every following triangle
                // out of step.
                vertex(vc, pose, p, n, uv, c, light, overlay); // triangle sent as a degenerate quad
            }
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float[] p, float[] n,
            float[] uv, int i, int light, int overlay) {
        vc.addVertex(pose, p[i * 3], p[i * 3 + 1], p[i * 3 + 2])
                .setColor(255, 255, 255, 255)
                .setUv(uv[i * 2], uv[i * 2 + 1])
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, n[i * 3], n[i * 3 + 1], n[i * 3 + 2]);
    }

    // --- loading -----------------------------------------------------------

    private static final int MAGIC = 0x46546C67; // "glTF"
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;
    private static final int MODE_TRIANGLES = 4;

    /**
     * These are glTF accessor componentType codes.
     */
    private static final int FLOAT = 5126;
    private static final int UNSIGNED_BYTE = 5121;
    private static final int UNSIGNED_SHORT = 5123;
    private static final int UNSIGNED_INT = 5125;

    /** Nodes named prop_N / propeller_N (any case) become animated groups. */
    private static boolean isPropeller(JsonObject node) {
        String name = GsonHelper.getAsString(node, "name", "");
        // Matches names such as prop1, Propeller_2 or prop-3. A suffix other than digits, as in
        // prop_a, does not match.
        return name.matches("(?i)^prop(eller)?[_ -]?\\d+$");
    }

    private static int[] sceneRoots(JsonObject json) {
        int scene = GsonHelper.getAsInt(json, "scene", 0);
        JsonArray scenes = GsonHelper.getAsJsonArray(json, "scenes", new JsonArray());
        // An absent scenes array or an out-of-range scene index falls back to treating every node
        // as a root.
        if (scene < scenes.size()) {
            JsonArray nodes = GsonHelper.getAsJsonArray(scenes.get(scene).getAsJsonObject(), "nodes", new JsonArray());
            int[] out = new int[nodes.size()];
            for (int i = 0; i < out.length; i++) out[i] = nodes.get(i).getAsInt();
            return out;
        }
        int all = GsonHelper.getAsJsonArray(json, "nodes", new JsonArray()).size();
        int[] out = new int[all];
        for (int i = 0; i < all; i++) out[i] = i;
        return out;
    }

    private static void collectNode(JsonObject json, byte[] bin, int nodeIndex, Matrix4f parent,
            ResourceLocation[] textures, List<Part> staticParts,
            List<AnimatedGroup> animatedGroups,
            Map<Integer, AnimTrack> tracks, @Nullable List<Part> parentGroup,
            boolean spinPropellers) {
        JsonObject node = GsonHelper.getAsJsonArray(json, "nodes").get(nodeIndex).getAsJsonObject();
        Matrix4f world = new Matrix4f(parent).mul(localTransform(node));
        Matrix4f baked = world;
        List<Part> owner = parentGroup;
        AnimTrack track = tracks.get(nodeIndex);
        if (track != null || (spinPropellers && isPropeller(node))) {
            List<Part> group = new ArrayList<>();
            animatedGroups.add(new AnimatedGroup(new Matrix4f(world), track, group));
            owner = group;
            // From here on, this node's meshes and its descendants' meshes are stored in
            // node-local space. renderGroup re-applies the rest transform at draw time.
            baked = new Matrix4f(); // group parts render in node-local space
        }
        if (node.has("mesh")) {
            JsonObject mesh = GsonHelper.getAsJsonArray(json, "meshes")
                    .get(GsonHelper.getAsInt(node, "mesh")).getAsJsonObject();
            for (JsonElement primitive : GsonHelper.getAsJsonArray(mesh, "primitives")) {
                Part part = readPrimitive(json, bin, primitive.getAsJsonObject(), baked, textures);
                if (part != null) {
                    (owner != null ? owner : staticParts).add(part);
                }
            }
        }
        for (JsonElement child : GsonHelper.getAsJsonArray(node, "children", new JsonArray())) {
            // Children inherit baked, not world. Under an animated node baked is identity, so
            // descendants are stored relative to that node, and their meshes join its group
            // through owner.
            collectNode(json, bin, child.getAsInt(), baked, textures, staticParts, animatedGroups,
                    tracks, owner, spinPropellers);
        }
    }

    /** Rotation channels of all animations → per-node tracks, keyed by node index. */
    private static Map<Integer, AnimTrack> readAnimationTracks(JsonObject json, byte[] bin) {
        Map<Integer, AnimTrack> out = new HashMap<>();
        for (JsonElement animEl : GsonHelper.getAsJsonArray(json, "animations", new JsonArray())) {
            JsonObject anim = animEl.getAsJsonObject();
            JsonArray samplers = GsonHelper.getAsJsonArray(anim, "samplers");
            for (JsonElement chEl : GsonHelper.getAsJsonArray(anim, "channels")) {
                JsonObject ch = chEl.getAsJsonObject();
                JsonObject target = GsonHelper.getAsJsonObject(ch, "target");
                // Only rotation channels that target a node are kept. A later channel for the same
                // node replaces an earlier one.
                if (!target.has("node") || !"rotation".equals(GsonHelper.getAsString(target, "path"))) {
                    continue;
                }
                JsonObject sampler = samplers.get(GsonHelper.getAsInt(ch, "sampler")).getAsJsonObject();
                float[] times = readFloats(json, bin, GsonHelper.getAsInt(sampler, "input"), 1);
                float[] quats = readFloats(json, bin, GsonHelper.getAsInt(sampler, "output"), 4);
                int nodeIndex = GsonHelper.getAsInt(target, "node");
                // Keys are made relative to the node's own rotation, which renderGroup applies
                // through the rest transform.
                Quaternionf inverseRest = localTransform(GsonHelper.getAsJsonArray(json, "nodes")
                        .get(nodeIndex).getAsJsonObject()).getNormalizedRotation(new Quaternionf()).conjugate();
                out.put(nodeIndex, new AnimTrack(times, quats, inverseRest));
            }
        }
        return out;
    }

    private static Matrix4f localTransform(JsonObject node) {
        if (node.has("matrix")) {
            float[] m = floats(GsonHelper.getAsJsonArray(node, "matrix"));
            // set(float[]) reads the array column-major, the order glTF uses for node matrices.
            return new Matrix4f().set(m);
        }
        float[] t = node.has("translation") ? floats(GsonHelper.getAsJsonArray(node, "translation")) : new float[] { 0, 0, 0 };
        float[] r = node.has("rotation") ? floats(GsonHelper.getAsJsonArray(node, "rotation")) : new float[] { 0, 0, 0, 1 };
        float[] s = node.has("scale") ? floats(GsonHelper.getAsJsonArray(node, "scale")) : new float[] { 1, 1, 1 };
        // Composed as translation times rotation times scale, the glTF order for nodes given as
        // TRS.
        return new Matrix4f().translationRotateScale(
                t[0], t[1], t[2], r[0], r[1], r[2], r[3], s[0], s[1], s[2]);
    }

    private static Part readPrimitive(JsonObject json, byte[] bin, JsonObject primitive,
            Matrix4f transform, ResourceLocation[] textures) {
        // Only triangle lists are read. A missing mode counts as triangles, and any other mode
        // drops the primitive without an error.
        if (GsonHelper.getAsInt(primitive, "mode", MODE_TRIANGLES) != MODE_TRIANGLES) return null;
        JsonObject attributes = GsonHelper.getAsJsonObject(primitive, "attributes");
        if (!attributes.has("POSITION")) return null;

        float[] positions = readFloats(json, bin, GsonHelper.getAsInt(attributes, "POSITION"), 3);
        int vertexCount = positions.length / 3;
        float[] normals = attributes.has("NORMAL")
                ? readFloats(json, bin, GsonHelper.getAsInt(attributes, "NORMAL"), 3)
                : new float[positions.length];
        float[] uvs = attributes.has("TEXCOORD_0")
                ? readFloats(json, bin, GsonHelper.getAsInt(attributes, "TEXCOORD_0"), 2)
                : new float[vertexCount * 2];

        Vector3f v = new Vector3f();
        for (int i = 0; i < vertexCount; i++) {
            v.set(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
            // Positions are overwritten in place, which works because readFloats returns a new
            // array on each call.
            transform.transformPosition(v);
            positions[i * 3] = v.x;
            positions[i * 3 + 1] = v.y;
            positions[i * 3 + 2] = v.z;

            v.set(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]);
            // A zero or absent normal would normalise to NaN, so it is replaced by +Y. Primitives
            // without NORMAL get +Y on every vertex.
            if (v.lengthSquared() > 1e-8F) {
                transform.transformDirection(v).normalize();
            } else {
                v.set(0, 1, 0);
            }
            normals[i * 3] = v.x;
            normals[i * 3 + 1] = v.y;
            normals[i * 3 + 2] = v.z;
        }

        int[] indices;
        if (primitive.has("indices")) {
            indices = readIndices(json, bin, GsonHelper.getAsInt(primitive, "indices"));
        } else {
            // Without an index accessor each vertex is used once, in order, so every three
            // consecutive vertices form one triangle.
            indices = new int[vertexCount];
            for (int i = 0; i < vertexCount; i++) indices[i] = i;
        }

        int material = GsonHelper.getAsInt(primitive, "material", -1);
        // Absent, out-of-range or unloaded materials render with the missing-texture sprite.
        ResourceLocation texture = (material >= 0 && material < textures.length && textures[material] != null)
                ? textures[material] : MissingTextureAtlasSprite.getLocation();
        return new Part(positions, normals, uvs, indices, texture);
    }

    /**
     * Decodes each embedded image and registers it under a stable
     * {@code glb/<asset>_<i>} id. Returns material index → base colour texture.
     */
    private static ResourceLocation[] uploadTextures(JsonObject json, byte[] bin, ResourceLocation asset) {
        JsonArray materials = GsonHelper.getAsJsonArray(json, "materials", new JsonArray());
        JsonArray textures = GsonHelper.getAsJsonArray(json, "textures", new JsonArray());
        JsonArray images = GsonHelper.getAsJsonArray(json, "images", new JsonArray());
        // For example, models/Big Drone.glb gives the prefix big_drone, and its first image
        // registers as glb/big_drone_0. Loading the same asset again registers under the same id.
        String prefix = asset.getPath().replaceAll("^.*/", "").replaceAll("\\.glb$", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");

        ResourceLocation[] byImage = new ResourceLocation[images.size()];
        for (int i = 0; i < images.size(); i++) {
            JsonObject image = images.get(i).getAsJsonObject();
            if (!image.has("bufferView")) {
                DroneMod.LOGGER.warn("{}: image {} has no bufferView (external URIs are unsupported)", asset, i);
                continue;
            }
            try {
                byte[] png = readBufferView(json, bin, GsonHelper.getAsInt(image, "bufferView"));
                NativeImage pixels = NativeImage.read(new ByteArrayInputStream(png));
                ResourceLocation id = DroneMod.id("glb/" + prefix + "_" + i);
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(pixels));
                byImage[i] = id;
            } catch (Exception bufferViewFailure) {
                DroneMod.LOGGER.error("{}: failed to decode embedded image {}", asset, i, bufferViewFailure);
            }
        }

        // Sized at least 1 so the array is never empty. Entries stay null for materials without a
        // loadable base colour image.
        ResourceLocation[] byMaterial = new ResourceLocation[Math.max(materials.size(), 1)];
        for (int i = 0; i < materials.size(); i++) {
            JsonObject pbr = GsonHelper.getAsJsonObject(materials.get(i).getAsJsonObject(),
                    "pbrMetallicRoughness", new JsonObject());
            if (!pbr.has("baseColorTexture")) continue;
            int textureIndex = GsonHelper.getAsInt(GsonHelper.getAsJsonObject(pbr, "baseColorTexture"), "index");
            if (textureIndex < 0 || textureIndex >= textures.size()) continue;
            int source = GsonHelper.getAsInt(textures.get(textureIndex).getAsJsonObject(), "source", -1);
            if (source >= 0 && source < byImage.length) byMaterial[i] = byImage[source];
        }
        return byMaterial;
    }

    private static float[] readFloats(JsonObject json, byte[] bin, int accessorIndex, int components) {
        JsonObject accessor = GsonHelper.getAsJsonArray(json, "accessors").get(accessorIndex).getAsJsonObject();
        int componentType = GsonHelper.getAsInt(accessor, "componentType");
        // Only float accessors are accepted. Normalised integer UVs or quaternions throw here.
        if (componentType != FLOAT) {
            throw new IllegalArgumentException("accessor " + accessorIndex + ": only float attributes are supported");
        }
        int count = GsonHelper.getAsInt(accessor, "count");
        ByteBuffer buf = accessorBuffer(json, bin, accessor);
        // Stride is in bytes. The packed size is 4 bytes per float component, for example 8 for a
        // float VEC2 UV.
        int stride = accessorStride(json, accessor, components * 4);
        float[] out = new float[count * components];
        for (int i = 0; i < count; i++) {
            int base = i * stride;
            for (int c = 0; c < components; c++) {
                out[i * components + c] = buf.getFloat(base + c * 4);
            }
        }
        return out;
    }

    private static int[] readIndices(JsonObject json, byte[] bin, int accessorIndex) {
        JsonObject accessor = GsonHelper.getAsJsonArray(json, "accessors").get(accessorIndex).getAsJsonObject();
        int componentType = GsonHelper.getAsInt(accessor, "componentType");
        int count = GsonHelper.getAsInt(accessor, "count");
        ByteBuffer buf = accessorBuffer(json, bin, accessor);
        int width = switch (componentType) {
            case UNSIGNED_BYTE -> 1;
            case UNSIGNED_SHORT -> 2;
            case UNSIGNED_INT -> 4;
            default -> throw new IllegalArgumentException("accessor " + accessorIndex + ": bad index type " + componentType);
        };
        int stride = accessorStride(json, accessor, width);
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            int at = i * stride;
            out[i] = switch (width) {
                // Masks turn the signed Java reads into unsigned values, so an index of 65535
                // stays 65535 instead of becoming -1.
                case 1 -> buf.get(at) & 0xFF;
                case 2 -> buf.getShort(at) & 0xFFFF;
                default -> buf.getInt(at);
            };
        }
        return out;
    }

    private static ByteBuffer accessorBuffer(JsonObject json, byte[] bin, JsonObject accessor) {
        int viewIndex = GsonHelper.getAsInt(accessor, "bufferView");
        JsonObject view = GsonHelper.getAsJsonArray(json, "bufferViews").get(viewIndex).getAsJsonObject();
        int offset = GsonHelper.getAsInt(view, "byteOffset", 0) + GsonHelper.getAsInt(accessor, "byteOffset", 0);
        // The slice makes index 0 the first byte of the accessor, so the absolute reads in the
        // callers use offsets relative to it.
        return ByteBuffer.wrap(bin, offset, bin.length - offset).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int accessorStride(JsonObject json, JsonObject accessor, int packedSize) {
        JsonObject view = GsonHelper.getAsJsonArray(json, "bufferViews")
                .get(GsonHelper.getAsInt(accessor, "bufferView")).getAsJsonObject();
        int stride = GsonHelper.getAsInt(view, "byteStride", 0);
        // A missing or zero byteStride means tightly packed elements. For a float VEC3 that is 12
        // bytes.
        return stride > 0 ? stride : packedSize;
    }

    private static byte[] readBufferView(JsonObject json, byte[] bin, int viewIndex) {
        JsonObject view = GsonHelper.getAsJsonArray(json, "bufferViews").get(viewIndex).getAsJsonObject();
        int offset = GsonHelper.getAsInt(view, "byteOffset", 0);
        int length = GsonHelper.getAsInt(view, "byteLength");
        byte[] out = new byte[length];
        // Copies byteLength bytes, starting at the view's offset, into a new array.
        System.arraycopy(bin, offset, out, 0, length);
        return out;
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }
}
