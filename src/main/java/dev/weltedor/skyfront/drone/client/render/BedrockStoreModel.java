/*
 * Turns a projectile's Bedrock geometry JSON into a flat list of textured quads and draws them as
 * a drone's store item. forProjectile resolves an entity id to a model resource, and read parses
 * it and hands the JSON to build. build places each bone with boneMatrix and converts its cubes
 * (addCube) and poly meshes (addMesh) into 32-float quads in block units. Loaded models and failed
 * lookups stay in two static maps until clearCache empties them. render then emits either the
 * whole quad list or, for a negative cut, a clipped copy that cutAt computes once per cut value,
 * with darker cap faces closing the cut end.
 */
package dev.weltedor.skyfront.drone.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.weltedor.skyfront.drone.DroneMod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**Renders a drone's store item from a projectile's Bedrock .geo.json model and texture,
 * loaded once per projectile entity and cached.
 */
@OnlyIn(Dist.CLIENT)
public final class BedrockStoreModel {
    //Bones left out of every model, together with their children.
    private static final Set<String> SKIPPED = Set.of("flare", "wing");

    //Poly-mesh faces reaching further than this (blocks) from the model's z axis are dropped.
    private static final double FIN_RADIUS = 0.25;

    /**
     * Models by entity id; once one is stored, forProjectile returns that same instance, so its
     * per-cut cache is shared by every caller.
     */
    private static final Map<ResourceLocation, BedrockStoreModel> LOADED = new HashMap<>();
    /**
     * Entity ids that had no model or failed to load; later lookups for them return null without
     * touching the resource manager again.
     */
    private static final Set<ResourceLocation> MISSING = new HashSet<>();

    /**
     * Empties both caches so the next forProjectile call for any entity reads its resources again;
     * models already handed out keep working.
     */
    public static void clearCache() {
        LOADED.clear();
        MISSING.clear();
    }

    private final ResourceLocation texture;
    private final List<float[]> quads; //per corner: xyz uv normal (8 floats), in the model frame
    private final float length;        //how far the model reaches along -z (blocks)

    /**
     * The constructor keeps the given quad list as is, and render and cutAt read it from there.
     * length is the most negative corner z, negated, starting from 0: corners spanning z from -0.9
     * to 0.1 give length 0.9, and a model lying wholly at positive z gets 0.
     */
    private BedrockStoreModel(ResourceLocation texture, List<float[]> quads) {
        this.texture = texture;
        this.quads = quads;
        float tip = 0F;
        for (float[] q : quads) {
            for (int k = 0; k < 4; k++) tip = Math.min(tip, q[k * 8 + 2]);
        }
        this.length = -tip;
    }

    public float length() {
        return length;
    }

    /**Reads {@code entity}'s projectile model and its own texture, or {@code null} for
     * entities that have none.
     */
    @Nullable
    public static BedrockStoreModel forProjectile(ResourceLocation entity) {
        // Lookups check the positive cache first, then the negative one.
        BedrockStoreModel known = LOADED.get(entity);
        if (known != null) return known;
        if (MISSING.contains(entity)) return null;

        String ns = entity.getNamespace();
        String path = entity.getPath();
        // Any exception from reading or parsing, including malformed JSON, is logged and the id is
        // marked missing; a throw from the Bedrock read skips the legacy fallback.
        try {
            //Bedrock layout: a model and texture pair per projectile.
            BedrockStoreModel model = read(
                    ResourceLocation.fromNamespaceAndPath(ns, "models/bedrock/projectile/" + path + ".geo.json"),
                    ResourceLocation.fromNamespaceAndPath(ns, "textures/bedrock/projectile/" + path + ".png"),
                    null);
            //Fallback: the legacy geo/ model, with the texture and frame listed in LEGACY.
            Legacy legacy = LEGACY.get(path);
            // The legacy geo/ path is only consulted when the Bedrock layout resource does not
            // exist, because read returns null only for an absent resource.
            if (model == null && legacy != null) {
                model = read(ResourceLocation.fromNamespaceAndPath(ns, "geo/" + path + ".geo.json"),
                        ResourceLocation.fromNamespaceAndPath(ns, legacy.texture()), legacy.frame());
            }
            if (model == null) {
                MISSING.add(entity);
                return null;
            }
            LOADED.put(entity, model);
            return model;
        } catch (Exception failure) {
            DroneMod.LOGGER.warn("Could not read the store model for {}", entity, failure);
            MISSING.add(entity);
            return null;
        }
    }

    /**A legacy model's texture path and the frame applied to its geometry after loading.
     */
    private record Legacy(String texture, Matrix4f frame) {}

    /**
     * Keyed by entity path alone, so the namespace plays no part in the match. JOML appends each
     * call, so a point is rotated about X first and translated afterwards; the c4 entry carries an
     * identity frame, which still passes through the transform loop in read.
     */
    private static final Map<String, Legacy> LEGACY = Map.of(
            "rpg_rocket_standard", new Legacy("textures/entity/rpg_rocket_standard.png",
                    new Matrix4f().translate(0F, 0.0002F, 0.0068F).rotateX((float) Math.toRadians(-90))),
            "rpg_rocket_tbg", new Legacy("textures/entity/rpg_rocket_tbg.png",
                    new Matrix4f().translate(0.0017F, -0.0009F, 0.0060F).scale(1.1235F).rotateX((float) Math.toRadians(-90))),
            "mortar_shell", new Legacy("textures/entity/mortar.png",
                    new Matrix4f().translate(0F, -0.0001F, -0.2809F).rotateX((float) Math.toRadians(90))),
            "c4", new Legacy("textures/item/c4.png", new Matrix4f()));

    /**
     * Grey level out of 255, written as the vertex colour of cap faces to darken them against the
     * 255 used for the model's own surface.
     */
    private static final int CUT_FACE_SHADE = 105;

    @Nullable
    private static BedrockStoreModel read(ResourceLocation geo, ResourceLocation texture,
                                          @Nullable Matrix4f frame) throws IOException {
        // A resource absent from the resource manager yields null here, which forProjectile treats
        // as no model; parse failures instead propagate to its catch.
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(geo);
        if (resource.isEmpty()) return null;
        JsonObject root;
        try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            root = GsonHelper.parse(reader);
        }
        List<float[]> quads = build(root);
        // The legacy frame is applied to the built quads in place: positions take the full
        // transform, normals only its rotation and scale.
        if (frame != null) {
            for (float[] q : quads) {
                for (int k = 0; k < 4; k++) {
                    int i = k * 8;
                    Vector3f p = frame.transformPosition(new Vector3f(q[i], q[i + 1], q[i + 2]));
                    // Renormalising matters for frames with scale, such as the 1.1235 factor,
                    // which would otherwise lengthen the normal.
                    Vector3f n = frame.transformDirection(new Vector3f(q[i + 5], q[i + 6], q[i + 7])).normalize();
                    q[i] = p.x; q[i + 1] = p.y; q[i + 2] = p.z;
                    q[i + 5] = n.x; q[i + 6] = n.y; q[i + 7] = n.z;
                }
            }
        }
        return new BedrockStoreModel(texture, quads);
    }

    /**
     * A cut of 0 falls into the non-negative branch, so this draws the whole model.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light) {
        render(poseStack, buffers, light, 0F);
    }

    //The model cut at one plane: the quads kept on one side of it, and the cap faces on the plane.
    private record Cut(List<float[]> quads, List<float[]> face) {}

    /**
     * One clipped shape per distinct cut value, filled lazily by render; clearCache does not touch
     * it, so each new cut value passed in adds one entry.
     */
    private final Map<Float, Cut> cuts = new HashMap<>();

    /**Renders the item; a negative {@code cut} keeps only the part at model-frame z at or below
     * it, and closes the cut end with darker cap faces.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, float cut) {
        // A no-cull cutout type, so both sides of each quad are drawn and winding order hides
        // nothing; the body and the caps share this one buffer.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        PoseStack.Pose pose = poseStack.last();
        // A zero or positive cut means no clipping.
        if (cut >= 0F) {
            emit(out, pose, quads, light, 255);
            return;
        }
        Cut shape = cuts.computeIfAbsent(cut, this::cutAt);
        emit(out, pose, shape.quads(), light, 255);
        emit(out, pose, shape.face(), light, CUT_FACE_SHADE);
    }

    /**
     * Positions go through the pose matrix inside addVertex, and normals through the pose's normal
     * matrix before being renormalised; shade becomes an equal grey colour with full alpha.
     */
    private static void emit(VertexConsumer out, PoseStack.Pose pose, List<float[]> quads,
                             int light, int shade) {
        for (float[] q : quads) {
            for (int k = 0; k < 4; k++) {
                int i = k * 8;
                Vector3f normal = pose.normal().transform(new Vector3f(q[i + 5], q[i + 6], q[i + 7])).normalize();
                out.addVertex(pose.pose(), q[i], q[i + 1], q[i + 2]).setColor(shade, shade, shade, 255)
                        .setUv(q[i + 3], q[i + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Clips each quad to the half-space z <= cut in the Sutherland–Hodgman style, fans the
     * surviving polygon into triangles, and collects one cap triangle for each face that crosses
     * the plane.
     */
    private Cut cutAt(float cut) {
        List<float[]> kept = new ArrayList<>();
        List<float[]> face = new ArrayList<>();
        for (float[] q : quads) {
            List<float[]> corners = new ArrayList<>();
            for (int k = 0; k < 4; k++) {
                // Consecutive identical corners are collapsed, so triangles stored as quads with a
                // repeated last corner clip as three-sided polygons instead of producing
                // zero-length edges.
                float[] corner = Arrays.copyOfRange(q, k * 8, k * 8 + 8);
                if (corners.isEmpty() || !Arrays.equals(corners.get(corners.size() - 1), corner)) {
                    corners.add(corner);
                }
            }
            // Also drops a closing corner equal to the first, so the polygon does not wrap onto
            // itself.
            if (corners.size() > 1 && Arrays.equals(corners.get(0), corners.get(corners.size() - 1))) {
                corners.remove(corners.size() - 1);
            }
            List<float[]> inside = new ArrayList<>();
            List<float[]> onPlane = new ArrayList<>(); //the cut edges this face contributes
            for (int k = 0; k < corners.size(); k++) {
                float[] a = corners.get(k);
                float[] b = corners.get((k + 1) % corners.size());
                // A corner exactly on the plane counts as inside.
                boolean aIn = a[2] <= cut;
                boolean bIn = b[2] <= cut;
                if (aIn) inside.add(a);
                // Only an edge that crosses the plane adds a point, and its two ends then differ
                // in z, so the division below is never by zero. Example: a.z = -0.5, b.z = 0.5,
                // cut = -0.25 gives t = 0.25, placing position and UV a quarter of the way from a.
                if (aIn != bIn) {
                    float t = (cut - a[2]) / (b[2] - a[2]);
                    float[] at = new float[8];
                    for (int c = 0; c < 8; c++) at[c] = a[c] + (b[c] - a[c]) * t;
                    // z is set to the exact cut value so rounding cannot move cut points off the
                    // plane that the cap faces lie on.
                    at[2] = cut;
                    for (int c = 5; c < 8; c++) at[c] = a[c]; //the source face's normal
                    inside.add(at);
                    onPlane.add(at);
                }
            }
            // Fans out from the first inside point: a five-point polygon yields three triangles,
            // each stored as a quad with its last corner repeated; a face wholly above the plane
            // adds nothing.
            if (inside.size() >= 3) {
                for (int k = 1; k + 1 < inside.size(); k++) {
                    kept.add(quadOf(inside.get(0), inside.get(k), inside.get(k + 1), inside.get(k + 1)));
                }
            }
            // A convex face crossing the plane contributes exactly two cut points; faces that do
            // not cross it add no cap.
            if (onPlane.size() == 2) {
                //Cap triangle from the model's axis to this face's cut edge.
                float[] p = onPlane.get(0);
                float[] r = onPlane.get(1);
                // The centre sits on the model's z axis at the cut depth with a +z normal. Every
                // cap corner samples the texture at p's UV, so each cap triangle shows a single
                // texel colour.
                float[] centre = {0F, 0F, cut, p[3], p[4], 0F, 0F, 1F};
                face.add(quadOf(faceCorner(centre, p), faceCorner(p, p), faceCorner(r, p), faceCorner(r, p)));
            }
        }
        return new Cut(kept, face);
    }

    /**
     * Corner at the position of at, carrying skin's UV and a +z normal, as used for cap faces.
     */
    private static float[] faceCorner(float[] at, float[] skin) {
        return new float[]{at[0], at[1], at[2], skin[3], skin[4], 0F, 0F, 1F};
    }

    /**
     * Packs four 8-float corners into the 32-float quad layout; passing the same corner twice
     * makes a triangle.
     */
    private static float[] quadOf(float[] a, float[] b, float[] c, float[] d) {
        float[] q = new float[32];
        System.arraycopy(a, 0, q, 0, 8);
        System.arraycopy(b, 0, q, 8, 8);
        System.arraycopy(c, 0, q, 16, 8);
        System.arraycopy(d, 0, q, 24, 8);
        return q;
    }

    /**
     * Only the first geometry entry is read, and the texture size defaults to 16 by 16 when
     * absent. Bones are keyed by name, so a later bone with a duplicate name replaces the earlier
     * one.
     */
    private static List<float[]> build(JsonObject root) {
        JsonObject geometry = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = geometry.getAsJsonObject("description");
        float texW = GsonHelper.getAsFloat(description, "texture_width", 16F);
        float texH = GsonHelper.getAsFloat(description, "texture_height", 16F);

        Map<String, JsonObject> bones = new HashMap<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            bones.put(GsonHelper.getAsString(bone, "name"), bone);
        }

        // Memo from bone name to placed matrix, filled by boneMatrix, so a parent shared by
        // several bones is composed only once.
        Map<String, Matrix4f> placed = new HashMap<>();
        List<float[]> quads = new ArrayList<>();
        for (JsonObject bone : bones.values()) {
            // Positions stay in model pixels through bone placement; addCube and addMesh divide by
            // 16 when they write corners.
            if (skipped(bone, bones)) continue;
            Matrix4f matrix = boneMatrix(GsonHelper.getAsString(bone, "name"), bones, placed);
            if (bone.has("cubes")) {
                for (JsonElement cube : bone.getAsJsonArray("cubes")) {
                    addCube(cube.getAsJsonObject(), matrix, texW, texH, quads);
                }
            }
            if (bone.has("poly_mesh")) {
                addMesh(bone.getAsJsonObject("poly_mesh"), matrix, texW, texH, quads);
            }
        }
        return quads;
    }

    /**
     * Walks from the bone up through its parents and stops at a bone with no parent or whose
     * parent name is not in the map; returns true if any name on that chain is in SKIPPED.
     */
    private static boolean skipped(JsonObject bone, Map<String, JsonObject> bones) {
        for (JsonObject at = bone; at != null; at = at.has("parent") ? bones.get(GsonHelper.getAsString(at, "parent")) : null) {
            if (SKIPPED.contains(GsonHelper.getAsString(at, "name"))) return true;
        }
        return false;
    }

    /**
     * Rotates about the bone's pivot, with x mirrored to match the mirrored geometry: translate to
     * the pivot, rotate, translate back. The parent's matrix is multiplied on the left, so a point
     * takes the child's own rotation first and then each ancestor's; a parent name not in the map
     * is treated as no parent.
     */
    private static Matrix4f boneMatrix(String name, Map<String, JsonObject> bones, Map<String, Matrix4f> placed) {
        Matrix4f known = placed.get(name);
        if (known != null) return known;
        JsonObject bone = bones.get(name);
        Vector3f pivot = mirrored(vec(bone, "pivot"));
        Vector3f r = vec(bone, "rotation");
        Matrix4f local = new Matrix4f().translate(pivot).mul(rotation(r)).translate(-pivot.x, -pivot.y, -pivot.z);
        String parent = bone.has("parent") ? GsonHelper.getAsString(bone, "parent") : null;
        Matrix4f matrix = parent != null && bones.containsKey(parent)
                ? new Matrix4f(boneMatrix(parent, bones, placed)).mul(local)
                : local;
        placed.put(name, matrix);
        return matrix;
    }

    //Bedrock rotations in degrees, composed Z then Y then X, with Y and X negated.
    private static Matrix4f rotation(Vector3f bedrock) {
        // Because JOML appends each rotation, a point is turned about X first, then Y, then Z.
        return new Matrix4f()
                .rotateZ((float) Math.toRadians(bedrock.z))
                .rotateY((float) Math.toRadians(-bedrock.y))
                .rotateX((float) Math.toRadians(-bedrock.x));
    }

    /**
     * Mirrors the cube in x to match the mirrored pivots: origin.x -2 with size.x 4 gives from.x
     * -2 and to.x 2, before inflate widens every side by its value. The cube's own pivot and
     * rotation are appended to the bone matrix, so they act on its corners before the bone's
     * transform.
     */
    private static void addCube(JsonObject cube, Matrix4f bone, float texW, float texH, List<float[]> quads) {
        Vector3f origin = vec(cube, "origin");
        Vector3f size = vec(cube, "size");
        float inflate = GsonHelper.getAsFloat(cube, "inflate", 0F);
        Vector3f from = new Vector3f(-(origin.x + size.x) - inflate, origin.y - inflate, origin.z - inflate);
        Vector3f to = new Vector3f(from).add(size).add(2 * inflate, 2 * inflate, 2 * inflate);

        Vector3f pivot = mirrored(vec(cube, "pivot"));
        Matrix4f matrix = new Matrix4f(bone).translate(pivot).mul(rotation(vec(cube, "rotation")))
                .translate(-pivot.x, -pivot.y, -pivot.z);

        //Per-face UV rects, from either box UV or per-face UV.
        Map<String, float[]> faces = new HashMap<>();
        JsonElement uv = cube.get("uv");
        // Box UV: the unwrapped layout derived from the floored cube size. With uv [0,0] and size
        // 4,2,8, the north rect runs from u 8 to 12 and from v 8 to 10.
        if (uv != null && uv.isJsonArray()) {
            float u = uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv.getAsJsonArray().get(1).getAsFloat();
            float sx = (float) Math.floor(size.x);
            float sy = (float) Math.floor(size.y);
            float sz = (float) Math.floor(size.z);
            faces.put("north", new float[]{u + sz, v + sz, u + sz + sx, v + sz + sy});
            faces.put("east", new float[]{u, v + sz, u + sz, v + sz + sy});
            faces.put("south", new float[]{u + 2 * sz + sx, v + sz, u + 2 * sz + 2 * sx, v + sz + sy});
            faces.put("west", new float[]{u + sz + sx, v + sz, u + 2 * sz + sx, v + sz + sy});
            faces.put("up", new float[]{u + sz + sx, v + sz, u + sz, v});
            faces.put("down", new float[]{u + sz + 2 * sx, v, u + sz + sx, v + sz});
        } else if (uv != null && uv.isJsonObject()) {
            // Per-face UV: only faces listed in the object are generated, each from its uv origin
            // and uv_size; a cube with no uv entry at all produces no faces.
            for (Map.Entry<String, JsonElement> face : uv.getAsJsonObject().entrySet()) {
                JsonObject f = face.getValue().getAsJsonObject();
                JsonArray at = f.getAsJsonArray("uv");
                JsonArray span = f.getAsJsonArray("uv_size");
                float u = at.get(0).getAsFloat();
                float v = at.get(1).getAsFloat();
                float su = span.get(0).getAsFloat();
                float sv = span.get(1).getAsFloat();
                //up/down take their UV rect flipped in both directions.
                boolean flat = face.getKey().equals("up") || face.getKey().equals("down");
                faces.put(face.getKey(), flat ? new float[]{u + su, v + sv, u, v} : new float[]{u, v, u + su, v + sv});
            }
        }

        for (Map.Entry<String, float[]> face : faces.entrySet()) {
            Vector3f[] corners = faceQuad(from, to, face.getKey());
            if (corners == null) continue; //unknown face name
            float[] f = face.getValue();
            // UV corners pair with faceQuad's corner order as (u0,v0), (u0,v1), (u1,v1), (u1,v0).
            float[][] uvs = {{f[0], f[1]}, {f[0], f[3]}, {f[2], f[3]}, {f[2], f[1]}};
            float[] q = new float[32];
            Vector3f normal = normalOf(face.getKey());
            // transformDirection leaves out translation, so the normal takes only the rotations.
            matrix.transformDirection(normal).normalize();
            for (int k = 0; k < 4; k++) {
                // Corners are transformed in pixels and then divided by 16 into blocks; UVs are
                // divided by the texture size into the 0..1 range.
                Vector3f p = matrix.transformPosition(new Vector3f(corners[k])).div(16F);
                put(q, k, p, uvs[k][0] / texW, uvs[k][1] / texH, normal);
            }
            quads.add(q);
        }
    }

    //Poly-mesh faces over explicit positions/uvs, placed by the bone's matrix; faces reaching
    //past FIN_RADIUS are dropped.
    private static void addMesh(JsonObject mesh, Matrix4f bone, float texW, float texH, List<float[]> quads) {
        // Corner index 0 selects the position and index 2 the UV; index 1 is not read, and the
        // normal is computed from the corners instead.
        JsonArray positions = mesh.getAsJsonArray("positions");
        JsonArray uvs = mesh.getAsJsonArray("uvs");
        boolean normalized = GsonHelper.getAsBoolean(mesh, "normalized_uvs", false);
        for (JsonElement polyElement : mesh.getAsJsonArray("polys")) {
            JsonArray poly = polyElement.getAsJsonArray();
            int n = poly.size();
            if (n < 3) continue;
            Vector3f[] points = new Vector3f[n];
            float[][] texels = new float[n][2];
            boolean fin = false;
            for (int k = 0; k < n; k++) {
                JsonArray corner = poly.get(k).getAsJsonArray();
                JsonArray p = positions.get(corner.get(0).getAsInt()).getAsJsonArray();
                // x is negated as for cube geometry, keeping the same mirrored frame.
                Vector3f local = new Vector3f(-p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat());
                points[k] = bone.transformPosition(local).div(16F);
                // The radius is measured in blocks in the bone-placed frame, before read applies
                // any legacy frame; a single corner at x = 0.2, y = 0.2 (radius about 0.283) drops
                // the whole face.
                if (Math.hypot(points[k].x, points[k].y) > FIN_RADIUS) fin = true;
                JsonArray t = uvs.get(corner.get(2).getAsInt()).getAsJsonArray();
                float u = t.get(0).getAsFloat();
                float v = t.get(1).getAsFloat();
                // Pixel UVs are first divided by the texture size, then v is flipped: v = 4 with
                // texture height 16 becomes 0.25 and then 0.75.
                if (!normalized) {
                    u /= texW;
                    v /= texH;
                }
                texels[k][0] = u;
                texels[k][1] = 1F - v;
            }
            if (fin) continue;

            //Normal from the first three corners; degenerate faces are skipped.
            Vector3f normal = new Vector3f(points[1]).sub(points[0]).cross(new Vector3f(points[2]).sub(points[0]));
            // The winding of the first three corners sets the normal's direction; a squared length
            // under 1e-12 marks collinear or coincident corners.
            if (normal.lengthSquared() < 1.0e-12F) continue;
            normal.normalize();

            //Triangles repeat their last corner to fill the quad; corners past the fourth are dropped.
            float[] q = new float[32];
            for (int k = 0; k < 4; k++) {
                // Example: a triangle (n = 3) writes corners 0, 1, 2, 2, which cutAt later
                // collapses back to three.
                int c = Math.min(k, n - 1);
                put(q, k, points[c], texels[c][0], texels[c][1], normal);
            }
            quads.add(q);
        }
    }

    /**
     * Writes corner k of a quad at offset k * 8 in the order position, UV, normal.
     */
    private static void put(float[] q, int k, Vector3f p, float u, float v, Vector3f n) {
        int i = k * 8;
        q[i] = p.x; q[i + 1] = p.y; q[i + 2] = p.z;
        q[i + 3] = u; q[i + 4] = v;
        q[i + 5] = n.x; q[i + 6] = n.y; q[i + 7] = n.z;
    }

    //Corner order of each box face, matching the UV corner order used in addCube.
    @Nullable
    private static Vector3f[] faceQuad(Vector3f f, Vector3f t, String face) {
        // Unknown face names yield null, which addCube skips.
        return switch (face) {
            case "north" -> new Vector3f[]{v(t.x, t.y, f.z), v(t.x, f.y, f.z), v(f.x, f.y, f.z), v(f.x, t.y, f.z)};
            case "south" -> new Vector3f[]{v(f.x, t.y, t.z), v(f.x, f.y, t.z), v(t.x, f.y, t.z), v(t.x, t.y, t.z)};
            case "east" -> new Vector3f[]{v(t.x, t.y, t.z), v(t.x, f.y, t.z), v(t.x, f.y, f.z), v(t.x, t.y, f.z)};
            case "west" -> new Vector3f[]{v(f.x, t.y, f.z), v(f.x, f.y, f.z), v(f.x, f.y, t.z), v(f.x, t.y, t.z)};
            case "up" -> new Vector3f[]{v(f.x, t.y, f.z), v(f.x, t.y, t.z), v(t.x, t.y, t.z), v(t.x, t.y, f.z)};
            case "down" -> new Vector3f[]{v(f.x, f.y, t.z), v(f.x, f.y, f.z), v(t.x, f.y, f.z), v(t.x, f.y, t.z)};
            default -> null;
        };
    }

    /**
     * Any name not listed gets +x; since addCube skips unknown names before calling this, in
     * practice that is only east.
     */
    private static Vector3f normalOf(String face) {
        return switch (face) {
            case "north" -> new Vector3f(0, 0, -1);
            case "south" -> new Vector3f(0, 0, 1);
            case "west" -> new Vector3f(-1, 0, 0);
            case "up" -> new Vector3f(0, 1, 0);
            case "down" -> new Vector3f(0, -1, 0);
            default -> new Vector3f(1, 0, 0);
        };
    }

    private static Vector3f v(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /**
     * A missing key gives a zero vector, so an absent pivot, rotation or origin means no offset or
     * no rotation.
     */
    private static Vector3f vec(JsonObject object, String key) {
        if (!object.has(key)) return new Vector3f();
        JsonArray a = object.getAsJsonArray(key);
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /**
     * Negates only x, matching the mirrored x of cube and mesh positions.
     */
    private static Vector3f mirrored(Vector3f bedrock) {
        return new Vector3f(-bedrock.x, bedrock.y, bedrock.z);
    }
}
