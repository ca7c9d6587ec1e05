/*
 * Block entity for a defended target: it holds hit points set lazily from design data, an item
 * storage opened through a menu, and a client-side flag saying whether an event is attacking it.
 * damage is the server-side entry point. It lowers hp and hands a kill to TdEvents; otherwise it
 * drives crack textures, throttled hit sounds and one-time threshold warnings to nearby players.
 * Lifecycle hooks keep the server-side TdTargets index in step with loaded blocks. syncLock pushes
 * the attack flag to clients through a block update whose tag carries only that flag.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.menu.TargetStorageMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TargetBlockEntity extends BlockEntity implements MenuProvider {

    private static final String TAG_HP = "Hp";
    private static final String TAG_MAX_HP = "MaxHp";
    private static final String TAG_LOCKED = "Locked";
    private static final String TAG_ITEMS = "Items";
    private static final float FALLBACK_MAX_HP = 1000.0F;

    /**
     * 受损警告阈值：被打穿 50% / 75% / 90% 时各播报一次。
     */
    private static final float[] WARN_FRACTIONS = {0.5F, 0.25F, 0.1F};
    /** 警告半径（米）。超出此距离的玩家收不到通知。 */
    private static final double WARN_RADIUS = 64.0;
    /** 受击音效最小间隔（tick）。 */
    private static final int SOUND_INTERVAL_TICKS = 20;
    /**
     * 同一破坏阶段重新发送破坏进度的最小间隔（tick）。
     */
    private static final int CRACK_RESEND_TICKS = 100;

    /**
     * A maxHp of zero or less marks the value as not yet set; readers go through ensureInitialized
     * first.
     */
    private float hp;
    private float maxHp;

    /**
     * 客户端使用：随方块更新同步过来的“是否正被攻打”状态。
     */
    private boolean lockedOnClient;

    private long lastSoundTick = Long.MIN_VALUE;
    private long lastCrackTick = Long.MIN_VALUE;
    /**
     * -1 means no stage has been sent yet, so the first hit after load or reset always sends its
     * stage.
     */
    private int lastCrackStage = -1;

    private final TargetStorage storage = new TargetStorage(this);

    public TargetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TARGET_BLOCK.get(), pos, state);
    }

    // -- 物品库存 --

    public TargetStorage storage() {
        return storage;
    }

    // -- MenuProvider --

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.overgrown_vegetation.target_block");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new TargetStorageMenu(containerId, playerInventory, storage, hpData());
    }

    /** 把 hp/maxHp 包成 {@link ContainerData}，让容器界面能实时显示血量并同步到客户端。 */
    private ContainerData hpData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // 用 ceil 而不是 int 截断：残余的小数血量不会被显示成更低的整数。
                int value = Mth.ceil(index < 2 ? hp() : maxHp());
                // Each int is split into 16-bit halves for container syncing: indices 0 and 1 are
                // hp low/high, 2 and 3 are maxHp; hp 70000 becomes 4464 and 1.
                return (index & 1) == 0 ? value & 0xFFFF : (value >>> 16) & 0xFFFF;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 4; // hp low,high, maxHp low,high
            }
        };
    }

    // -- 血量（首次访问时按配置值初始化） --

    public float hp() {
        ensureInitialized();
        return hp;
    }

    public float maxHp() {
        ensureInitialized();
        return maxHp;
    }

    /** 用当前配置刷新血量。 */
    public void resetHp() {
        // Takes the configured value even if another maxHp was loaded from save; resetting
        // lastCrackStage makes the next hit resend its stage.
        maxHp = configuredMaxHp();
        hp = maxHp;
        if (level instanceof ServerLevel serverLevel) {
            clearCracks(serverLevel, worldPosition);
        }
        lastCrackStage = -1;
        setChanged();
    }

    /**
     * 受击。返回 true 表示本次恰好击穿。
     * 同时负责触发视觉/听觉反馈、受损阈值播报。
     */
    public boolean damage(float amount, @Nullable Entity source) {
        // !(amount > 0) also rejects NaN; clients and removed entities never take damage.
        if (!(level instanceof ServerLevel serverLevel) || isRemoved() || !(amount > 0.0F)) return false;
        ensureInitialized();
        // An already-destroyed target returns false, so onTargetDestroyed runs once per kill until
        // resetHp.
        if (hp <= 0.0F) return false;
        float previousHp = hp;
        hp = Math.max(0.0F, hp - amount);
        setChanged();
        // The killing hit skips feedback; TdEvents handles destruction.
        if (hp <= 0.0F) {
            TdEvents.onTargetDestroyed(serverLevel, worldPosition);
            return true;
        }
        feedback(serverLevel, previousHp);
        return false;
    }

    private void ensureInitialized() {
        // Covers a fresh block and a save without MaxHp; setChanged makes the chosen value
        // persist.
        if (maxHp <= 0.0F) {
            maxHp = configuredMaxHp();
            hp = maxHp;
            setChanged();
        }
    }

    private static float configuredMaxHp() {
        float configured;
        try {
            configured = DesignData.td().targetMaxHp();
        } catch (RuntimeException e) {
            configured = FALLBACK_MAX_HP; // 数据读取失败时的兜底血量
        }
        // Non-finite or non-positive configured values also fall back to FALLBACK_MAX_HP.
        return Float.isFinite(configured) && configured > 0.0F ? configured : FALLBACK_MAX_HP;
    }

    // -- 受击反馈：破坏纹理 + 受击音 + 受损警告 --

    private void feedback(ServerLevel level, float previousHp) {
        long now = level.getGameTime();
        float max = Math.max(0.001F, maxHp);

        // 10 阶段破坏纹理：把血量映射到 0..9（-1 表示清除）。阶段变化或超过 CRACK_RESEND_TICKS 时才重发。
        int stage = Mth.clamp((int) Math.floor((1.0F - hp / max) * 10.0F), 0, 9);
        if (stage != lastCrackStage || now - lastCrackTick >= CRACK_RESEND_TICKS) {
            level.destroyBlockProgress(crackId(worldPosition), worldPosition, stage);
            lastCrackStage = stage;
            lastCrackTick = now;
        }

        // 受击音：节流到 SOUND_INTERVAL_TICKS 内一次。
        if (now - lastSoundTick >= SOUND_INTERVAL_TICKS) {
            lastSoundTick = now;
            level.playSound(null, worldPosition, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.BLOCKS,
                    0.6F, 0.8F + level.random.nextFloat() * 0.3F);
        }

        // 受损警告：跨过某阈值的那一刻广播一次。
        for (float threshold : WARN_FRACTIONS) {
            float bound = max * threshold;
            if (previousHp > bound && hp <= bound) {
                // The value passed is the remaining health: 50, 25 or 10.
                warnNearby(level, Math.round(threshold * 100F));
                break;
            }
        }
    }

    private void warnNearby(ServerLevel level, int healthPercent) {
        MutableComponent message = Component.translatable("message.overgrown_vegetation.target_block.damaged",
                worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), healthPercent);
        double limit = WARN_RADIUS * WARN_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(worldPosition.getCenter()) <= limit) {
                player.sendSystemMessage(message);
            }
        }
    }

    // -- 破坏纹理 id 与清理 --

    /**
     * 给每座目标的破坏纹理一个稳定 id，且全部落在 {@code < 0} 区间。
     */
    private static int crackId(BlockPos pos) {
        // Masks hashCode to 30 non-negative bits, so ids lie in -1 to -2^30 and a position always
        // maps to the same id; distinct positions can still share one.
        return -1 - (pos.hashCode() & 0x3FFFFFFF);
    }

    /** 清掉目标方块当前显示的破坏纹理。 */
    static void clearCracks(ServerLevel level, BlockPos pos) {
        level.destroyBlockProgress(crackId(pos), pos, -1);
    }

    // -- 状态查询 --

    /** 生成目标方块的状态行。 */
    Component statusLine(ServerLevel level) {
        // Rounding up means a target with 0.3 hp left shows 1, not 0.
        ensureInitialized();
        return Component.translatable("message.overgrown_vegetation.target_block.status",
                Mth.ceil(hp), Mth.ceil(maxHp), eventState(level));
    }

    private Component eventState(ServerLevel level) {
        // Order matters: this target under attack wins, then another active target with its
        // position, then an event without a target position, then none.
        if (TdEvents.isActiveTarget(level, worldPosition)) {
            return Component.translatable(TdEvents.isPaused(level)
                    ? "message.overgrown_vegetation.target_block.state.paused"
                    : "message.overgrown_vegetation.target_block.state.targeted");
        }
        BlockPos active = TdEvents.activeTarget(level);
        if (active != null) {
            return Component.translatable("message.overgrown_vegetation.target_block.state.elsewhere_at",
                    active.getX(), active.getY(), active.getZ());
        }
        if (TdEvents.activeEventId(level) != null) {
            return Component.translatable("message.overgrown_vegetation.target_block.state.elsewhere");
        }
        return Component.translatable("message.overgrown_vegetation.target_block.state.none");
    }

    // -- 生命周期：登记到目标索引 --

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registers on the server only; onLoad registers again and also sets hp.
        if (level != null && !level.isClientSide()) TdTargets.add(level, this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            TdTargets.add(level, this);
            ensureInitialized();
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Unload and removal both drop the entry, passing this instance along with the position.
        if (level != null && !level.isClientSide()) TdTargets.remove(level, worldPosition, this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide()) TdTargets.remove(level, worldPosition, this);
    }

    // -- 客户端可见的攻击状态 --

    public boolean lockedOnClient() {
        return lockedOnClient;
    }

    /**
     * 通过方块更新把“是否正被攻打”推给客户端。
     */
    static void syncLock(ServerLevel level, BlockPos pos) {
        TargetBlockEntity target = TdTargets.get(level, pos);
        // Nothing is sent if the index has no live entity here or the block is no longer a
        // TargetBlock.
        if (target == null || target.isRemoved() || !(level.getBlockState(pos).getBlock() instanceof TargetBlock)) {
            return;
        }
        BlockState state = target.getBlockState();
        // Old and new state are the same; the client gets the block entity data packet that
        // getUpdatePacket builds from getUpdateTag.
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Only the Locked flag is sent, so the client's loadAdditional leaves hp and items alone;
        // outside a ServerLevel the flag is false.
        tag.putBoolean(TAG_LOCKED, level instanceof ServerLevel serverLevel
                && TdEvents.isActiveTarget(serverLevel, worldPosition));
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // -- 持久化 --

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains(TAG_MAX_HP)) {
            maxHp = tag.getFloat(TAG_MAX_HP);
            // hp is clamped into 0..maxHp; a stored maxHp at or below zero leaves both to be reset
            // by ensureInitialized.
            hp = tag.contains(TAG_HP) ? Mth.clamp(tag.getFloat(TAG_HP), 0.0F, Math.max(0.0F, maxHp)) : maxHp;
        }
        if (tag.contains(TAG_LOCKED)) lockedOnClient = tag.getBoolean(TAG_LOCKED);
        if (tag.contains(TAG_ITEMS)) storage.load(tag, provider);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Unset values are not written, so they are taken from config again after the next load.
        if (maxHp > 0.0F) {
            tag.putFloat(TAG_HP, hp);
            tag.putFloat(TAG_MAX_HP, maxHp);
        }
        // Storage is written every time, but loadAdditional reads it only when an Items tag is
        // present.
        storage.save(tag, provider);
    }
}
