package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.fibre.FibreLine;
import dev.weltedor.skyfront.drone.fibre.Fibres;
import dev.weltedor.skyfront.drone.network.StopControlPayload;
import dev.weltedor.skyfront.drone.radio.CameraMount;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A fibre drone. The fibre line is the control link: its length is the
 * control range, and once it is cut or runs out the pilot loses control.
 */
public class KvnDroneEntity extends FpvDroneEntity {

    /** Offset of the nozzle the fibre pays out from, in the drone's frame. */
    private static final float NOZZLE_UP = 0.26F;
    private static final float NOZZLE_BACK = 0.56F;

    // How far above a surface the laid line rests.
    private static final float GROUND_LIFT = 0.03F;

    /** How far under the nozzle we will look for something to lay on. */
    private static final int GROUND_SEARCH = 64;

    private final int fibreBlocks;

    /** The line laid out so far, in world coordinates. */
    private FibreLine fibre = new FibreLine();
    /** The open reel paying the line out, while there is one. */
    @Nullable
    private Fibres.Spool spool;

    public KvnDroneEntity(EntityType<? extends KvnDroneEntity> type, Level level, int fibreBlocks) {
        super(type, level);
        this.fibreBlocks = fibreBlocks;
    }

    public int fibreBlocks() {
        return fibreBlocks;
    }

    @Override
    public double controlRange() {
        // Control range is exactly the fibre length in blocks.
        return fibreBlocks;
    }

    @Override
    public Osd osdStyle() {
        return Osd.OPENIPC;
    }

    @Override
    public boolean analogVideo() {
        return false;
    }

    @Override
    public double topSpeedKmh() {
        return 100.0;
    }

    @Override
    protected double thrustToWeight() {
        return DroneTuning.get(DroneTuning.Value.INTERCEPTOR_THRUST_TO_WEIGHT) * 0.82;
    }

    @Override
    protected double agility() {
        return 0.6;
    }

    @Override
    public CameraMount cameraMount() {
        return CameraMount.KVN;
    }

    @Override
    public boolean tiltableCamera() {
        return false;
    }

    /** Mounts for the stores this frame carries. */
    private static final GrenadeAttachments.Mount PG7VM = new GrenadeAttachments.Mount(
            NOZZLE_UP, 1.005F, 0.0F, 0.0F, 0.0F, 0.80F,
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpg_rocket_standard"), -1.26F);
    private static final GrenadeAttachments.Mount YASIN = new GrenadeAttachments.Mount(
            NOZZLE_UP, 1.101F, 0.0F, 0.0F, 0.0F, 0.80F,
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpg_rocket_tbg"), -1.38F);
    private static final GrenadeAttachments.Mount MORTAR = new GrenadeAttachments.Mount(
            NOZZLE_UP, -0.27569997F, 0.0F, 0.0F, 0.0F, 0.90F,
            GrenadeAttachments.MORTAR_SHELL);

    @Override
    public GrenadeAttachments.Mount mountFor(ItemStack store) {
        GrenadeAttachments.Mount own = GrenadeAttachments.mountOf(store);
        ResourceLocation disp = own.display();
        if (disp != null && disp.getPath().equals("rpg_rocket_standard")) return PG7VM;
        if (disp != null && disp.getPath().equals("rpg_rocket_tbg")) return YASIN;
        if (GrenadeAttachments.isMortarShell(store)) return MORTAR;
        return super.mountFor(store);
    }

    /** The fibre cannot follow the drone through a portal. */
    @Override
    public boolean canUsePortal(boolean ignoreCooldown) {
        return false;
    }

    /** True once the line is cut or has run out. */
    public boolean fibreSevered() {
        return fibre.isCut();
    }

    /** The line is gone: disarm, tell the pilot why, and release control. */
    public void fibreSevered(boolean payingOut) {
        setArmed(false);
        getControllerId()
                .map(id -> level().getPlayerByUUID(id))
                .ifPresent(player -> player.displayClientMessage(Component.translatable(
                        payingOut ? "message.skyfront.drone.fibre_ran_out" : "message.skyfront.drone.fibre_cut"), true));
        if (isControlled()) {
            releaseControl(StopControlPayload.Reason.OUT_OF_RANGE);
        }
    }

    /** World position of the nozzle at this partial tick. */
    public Vec3 nozzle(float partialTick) {
        Quaternionf rotation = renderRotation(partialTick);
        if (rotation == null) {
            // With no render rotation, only the view yaw is used, turned by 180 degrees, so pitch
            // and roll do not move the nozzle.
            rotation = new Quaternionf().rotateY((180.0F - getViewYRot(partialTick)) * Mth.DEG_TO_RAD);
        }
        Vector3f local = rotation.transform(new Vector3f(0.0F, NOZZLE_UP, NOZZLE_BACK));
        return getPosition(partialTick).add(local.x, local.y, local.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !isRemoved()) {
            tickFibre();
        }
    }

    private void tickFibre() {
        // An empty drone drops its line even if it was cut, before any cut handling runs.
        if (getCharge() <= 0.0F) {
            // Out of charge: close the spool and drop the line.
            if (spool != null) {
                Fibres.close(spool);
                spool = null;
            }
            if (fibre.size() > 0) {
                fibre = new FibreLine();
            }
            return;
        }
        if (fibre.isCut()) {
            // The line is kept while the spool stays open. Once the spool closes, the points are
            // cleared, but cut(0) keeps fibreSevered() true.
            if (spool != null && !Fibres.isOpen(spool)) {
                spool = null;
                // The spool has closed: forget the line but keep it marked as cut.
                fibre.clear();
                fibre.cut(0);
            }
            // This runs every tick while cut, so control cannot be regained.
            if (isControlled()) {
                releaseControl(StopControlPayload.Reason.OUT_OF_RANGE);
            }
            return;
        }
        // No line starts until someone is controlling the drone.
        if (fibre.size() == 0 && !isControlled()) {
            return;
        }

        Vec3 nozzle = nozzle(1.0F);
        long now = level().getGameTime();
        Vec3 prior = fibre.last();
        // The first point also opens the spool, inside lay().
        if (prior == null) {
            lay(nozzle, now);
            return;
        }

        double paid = nozzle.distanceTo(prior);
        // The segment from the last laid point counts toward the range before it is laid. For
        // example, with 250 blocks and 249 laid, a nozzle 1.2 away gives 250.2, so the line is cut
        // at its last point and the reel is told it ran out.
        if (fibre.length() + paid >= fibreBlocks) {
            fibre.cut(fibre.size() - 1);
            fibreSevered(true);
            if (spool != null) {
                Fibres.ranOut(spool);
            }
        } else if (paid >= FibreLine.STEP) {
            lay(nozzle, now);
        }
    }

    private void lay(Vec3 nozzle, long tick) {
        // Height is stored as a float, so far from the origin it loses precision.
        fibre.add(nozzle.x, (float) nozzle.y, nozzle.z, groundUnder(nozzle), tick);
        if (spool == null) {
            spool = Fibres.open(this, fibre);
        }
    }

    /**
     * Height the line rests at: the top of the first collision surface below
     * the nozzle, searched at most GROUND_SEARCH blocks down.
     */
    private float groundUnder(Vec3 nozzle) {
        Level level = level();
        int bx = Mth.floor(nozzle.x);
        int bz = Mth.floor(nozzle.z);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // The heightmap gives the first free Y above the column, so top - 1 is the highest solid
        // block. Starting below it skips empty air.
        int from = Math.min(Mth.floor(nozzle.y), top - 1);

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The search stops after GROUND_SEARCH blocks or at the world's bottom, whichever comes
        // first.
        for (int y = from; y > from - GROUND_SEARCH && y >= level.getMinBuildHeight(); y--) {
            at.set(bx, y, bz);
            BlockState state = level.getBlockState(at);
            if (state.blocksMotion()) {
                VoxelShape shape = state.getCollisionShape(level, at);
                if (!shape.isEmpty()) {
                    double face = y + shape.max(Direction.Axis.Y);
                    // A face above the nozzle means the nozzle is inside the block, so that block
                    // is skipped; 0.01 allows for rounding. For example, a slab at y=10 gives a
                    // face of 10.5, and the line rests at 10.53.
                    if (face <= nozzle.y + 0.01) {
                        return (float) face + GROUND_LIFT;
                    }
                }
            }
        }
        // Nothing under it: hold the nozzle height.
        return (float) nozzle.y;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide) {
            return;
        }
        // A spool that is still known takes over, and its line replaces this one. A line already
        // cut leaves the drone disarmed.
        Fibres.Spool kept = Fibres.reattach(this);
        if (kept != null) {
            spool = kept;
            fibre = kept.line();
            if (fibre.isCut()) {
                setArmed(false);
            }
        } else if (fibre.size() > 0 && !fibre.isCut()) {
            // A drone that came back with a line attached but no spool gets a new one
            spool = Fibres.open(this, fibre);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Only the server's spool is handed back, along with the removal reason, and it is then
        // dropped here.
        if (!level().isClientSide && spool != null) {
            Fibres.droneGone(spool, getRemovalReason());
            spool = null;
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Fibre")) {
            fibre.load(tag);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // An empty line is not saved. When loading without "Fibre", the line stays empty.
        if (fibre.size() > 0) {
            fibre.save(tag);
        }
    }

    @Override
    public ItemStack packedItem() {
        // Any length other than 250 or 500 packs as the 1000 item.
        return new ItemStack(switch (fibreBlocks) {
            case 250 -> DroneItems.KVN_DRONE_250.get();
            case 500 -> DroneItems.KVN_DRONE_500.get();
            default -> DroneItems.KVN_DRONE_1000.get();
        });
    }
}
