/*
 * Runs an opt-in self-test of the port layer against a live server: when the OV_PORT_SELFTEST
 * environment variable is "1", init registers throwaway attachment, item-data and payload types
 * plus tick counters; started then performs round-trip checks once the server is up, and stopping
 * reads the counters and prints the verdict. Every result passes through check, which logs each
 * line and collects failures in FAILS, so the final PASS/FAIL summary covers both phases. The
 * static pig is shared between the two phases: started creates and ticks it, the entity tick
 * listeners count only ticks of that exact instance, and stopping inspects its hitbox.
 */
package com.veltera.overgrownvegetation.port;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.port.attachment.AttachmentType;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.entity.PortAttributes;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.CustomPacketPayload;
import com.veltera.overgrownvegetation.port.network.OvChannel;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.registries.NeoForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Startup self-test for the port framework (OV_PORT_SELFTEST=1): exercises the port types
 * against a real server — attachment serialization + dirty-marking, item data NBT key,
 * transient defaults, payload round trip, pre/post event firing, and the
 * getScale/hitbox contract. Logs PASS/FAIL.
 */
public final class PortSelfTest {
    /**
     * Only the exact string "1" turns the test on; unset, empty or any other value leaves it off.
     */
    public static boolean enabled() {
        return "1".equals(System.getenv("OV_PORT_SELFTEST"));
    }

    /**
     * These registers are attached to the mod bus only from init, so with the test disabled the
     * test types never enter a registry.
     */
    private static final DeferredRegister<AttachmentType<?>> ATT =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, PortConst.MODID);
    /**
     * Serializes with Codec.INT and defaults to 0, so save/load checks can tell a restored 42 from
     * a reset value.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> T_INT = ATT.register(
            "port_selftest_int", () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build());
    /** non-serializing: must reset to its default after every save/load boundary */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> T_TRANSIENT = ATT.register(
            "port_selftest_transient", () -> AttachmentType.builder(() -> 7).build());

    /**
     * Item-data types are registered under the mod id, which the NBT-key check in started expects
     * as the "modid:port_selftest" key.
     */
    private static final DeferredRegister.DataComponents COMP =
            DeferredRegister.createDataComponents(PortConst.MODID);
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> C_INT =
            COMP.registerComponentType("port_selftest", b -> b.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Payload with one field each of VAR_INT, UTF-8 string and block position; composite encodes
     * them in that order and rebuilds through the canonical constructor.
     */
    record Ping(int a, String s, BlockPos p) implements CustomPacketPayload {
        static final Type<Ping> TYPE = new Type<>(PortConst.id("port_selftest_ping"));
        static final StreamCodec<FriendlyByteBuf, Ping> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Ping::a,
                        ByteBufCodecs.STRING_UTF8, Ping::s,
                        ByteBufCodecs.BLOCK_POS, Ping::p, Ping::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Filled by check across both phases and printed by stopping; empty means PASS.
     */
    private static final List<String> FAILS = new ArrayList<>();
    private static final AtomicInteger SERVER_POST = new AtomicInteger();
    private static final AtomicInteger LEVEL_POST = new AtomicInteger();
    private static final AtomicInteger PIG_PRE = new AtomicInteger();
    private static final AtomicInteger PIG_POST = new AtomicInteger();
    /**
     * Null until started creates it; the tick listeners compare identity, so other entities never
     * bump the pig counters.
     */
    private static Pig pig;

    static void init(IEventBus modBus) {
        // Disabled means no types, payload handler or listeners are added at all.
        if (!enabled()) return;
        ATT.register(modBus);
        COMP.register(modBus);
        // The no-op handler exists only so the payload type is registered on the "selftest"
        // channel before the channel is built.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("selftest").playToClient(Ping.TYPE, Ping.STREAM_CODEC, (p, c) -> {}));
        MinecraftForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> SERVER_POST.incrementAndGet());
        MinecraftForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> LEVEL_POST.incrementAndGet());
        MinecraftForge.EVENT_BUS.addListener((EntityTickEvent.Pre e) -> {
            if (e.getEntity() == pig) PIG_PRE.incrementAndGet();
        });
        MinecraftForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            if (e.getEntity() == pig) PIG_POST.incrementAndGet();
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> started(e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> stopping());
        PortConst.LOGGER.info("[port-selftest] enabled");
    }

    /**
     * Logs passes as well as failures, so the log shows every check that ran.
     */
    private static void check(boolean ok, String what) {
        if (!ok) FAILS.add(what);
        PortConst.LOGGER.info("[port-selftest] {} {}", ok ? "ok  " : "FAIL", what);
    }

    /**
     * A throw anywhere records one failure and skips the remaining checks; any pig tick checks in
     * stopping then fail because pig stays null or unticked.
     */
    private static void started(MinecraftServer server) {
        try {
            ServerLevel level = server.overworld();
            Pig created = EntityType.PIG.create(level);
            OvAttach.setData(created, T_INT, 42);
            OvAttach.setData(created, T_TRANSIENT, 9);

            // The saved tag feeds a second, fresh pig, so the attachment values can only come
            // through NBT.
            CompoundTag saved = created.saveWithoutId(new CompoundTag());
            Pig reloaded = EntityType.PIG.create(level);
            reloaded.load(saved);
            check(OvAttach.getData(reloaded, T_INT) == 42, "entity attachment survives save/load (got " + OvAttach.getData(reloaded, T_INT) + ")");
            // 9 was set, but the transient type has no codec, so the reloaded pig must show its
            // default 7.
            check(OvAttach.getData(reloaded, T_TRANSIENT) == 7, "non-serialized attachment resets to default");
            check(!OvAttach.hasData(EntityType.PIG.create(level), T_INT), "fresh entity has no data");

            // data stays readable after the entity is gone
            created.discard();
            created.setRemoved(Entity.RemovalReason.DISCARDED);
            check(OvAttach.getData(created, T_INT) == 42, "attachment readable after entity removal");

            // chunk attachment marks the chunk dirty
            LevelChunk chunk = level.getChunkAt(BlockPos.ZERO);
            // Clearing the dirty flag first means a later isUnsaved can come only from the setData
            // call.
            chunk.setUnsaved(false);
            OvAttach.setData(chunk, T_INT, 5);
            check(chunk.isUnsaved() && OvAttach.getData(chunk, T_INT) == 5, "chunk attachment marks chunk dirty");

            // block entity attachment survives the NBT boundary
            var chestState = Blocks.CHEST.defaultBlockState();
            // The chest is never placed in the level; this checks only the NBT path of
            // saveWithoutMetadata and load.
            ChestBlockEntity chest = new ChestBlockEntity(BlockPos.ZERO, chestState);
            OvAttach.setData(chest, T_INT, 77);
            CompoundTag chestNbt = chest.saveWithoutMetadata();
            ChestBlockEntity reloadedChest = new ChestBlockEntity(BlockPos.ZERO, chestState);
            reloadedChest.load(chestNbt);
            check(OvAttach.getData(reloadedChest, T_INT) == 77,
                    "block entity attachment survives save/load (got " + OvAttach.getData(reloadedChest, T_INT) + ")");

            // level attachment
            OvAttach.setData(level, T_INT, 11);
            check(OvAttach.getData(level, T_INT) == 11, "level attachment");

            // item data: NBT key + round trip + removal
            ItemStack stack = new ItemStack(Items.STICK);
            OvItemData.set(stack, C_INT, 3);
            CompoundTag custom = stack.getTag();
            // hasTag is tested first, so getTag is not dereferenced when the stack has no tag.
            check(stack.hasTag() && custom.contains(PortConst.MODID + ":port_selftest"), "item data NBT key = full id");
            ItemStack reloadedStack = ItemStack.of(stack.save(new CompoundTag()));
            check(Integer.valueOf(3).equals(OvItemData.get(reloadedStack, C_INT)), "item data survives save/load");
            OvItemData.set(reloadedStack, C_INT, null);
            // Setting null removes the entry; with it the only data, the stack must end with no
            // tag at all.
            check(!reloadedStack.hasTag(), "removing last item data clears tag");

            // payload round trip, incl. a negative coordinate and a non-ASCII string
            Ping ping = OvChannel.loopback(new Ping(300, "苔", new BlockPos(1, -2, 3)), server.registryAccess());
            check(ping.equals(new Ping(300, "苔", new BlockPos(1, -2, 3))), "payload loopback " + ping);
            // Expects the "selftest" registrar name from init to show up in the reported protocol
            // version.
            check(OvChannel.protocolVersion().contains("selftest"), "protocol version " + OvChannel.protocolVersion());

            // entity event contract + getScale
            pig = EntityType.PIG.create(level);
            // The +0.5 offsets centre the pig in its block and +1 puts it one block above the
            // spawn position.
            pig.moveTo(level.getSharedSpawnPos().getX() + 0.5, level.getSharedSpawnPos().getY() + 1, level.getSharedSpawnPos().getZ() + 0.5);
            // No AI keeps the pig from wandering off between the forced ticks.
            pig.setNoAi(true);
            // A base SCALE of 2.0 is what both getScale here and the hitbox check in stopping
            // expect.
            pig.getAttribute(PortAttributes.SCALE.get()).setBaseValue(2.0D);
            level.addFreshEntity(pig);
            check(Math.abs(pig.getScale() - 2.0F) < 0.0001, "getScale uses SCALE attribute");
            // Three direct ticks give the pre/post listeners something to count before stopping
            // reads the counters.
            for (int i = 0; i < 3; i++) level.tickNonPassenger(pig);
        } catch (Throwable t) {
            check(false, "exception " + t);
            PortConst.LOGGER.error("[port-selftest]", t);
        }
    }

    /**
     * Runs when the server begins stopping, after normal ticking has had time to fire the server
     * and level counters.
     */
    private static void stopping() {
        check(SERVER_POST.get() > 0, "ServerTickEvent.Post fired " + SERVER_POST.get());
        check(LEVEL_POST.get() > 0, "LevelTickEvent.Post fired " + LEVEL_POST.get());
        check(PIG_PRE.get() > 0 && PIG_POST.get() > 0, "EntityTickEvent pre/post fired " + PIG_PRE.get() + "/" + PIG_POST.get());
        if (pig != null) {
            // a pig's base hitbox height is 0.9; at scale 2.0 it should be well above 1.5
            check(pig.getBbHeight() > 1.5F, "scaled pig hitbox height " + pig.getBbHeight() + " (base 0.9)");
        }
        // Prints one summary line listing every failed check description.
        PortConst.LOGGER.info("[port-selftest] {}", FAILS.isEmpty() ? "PASS" : "FAIL " + FAILS);
    }

    private PortSelfTest() {}
}
