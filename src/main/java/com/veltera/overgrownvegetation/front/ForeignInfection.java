/*
 * Tracks foreign infection as a saved mark per cell of 4 × 4 chunks. Every 200 server ticks, scan
 * raises marks where living mobs in the MOBS tag stand and where random surface columns near
 * players match the BLOCKS or BIOMES tags. clean lowers a mark, and once it reaches zero hands the
 * cell's 16 chunks to PhaseData as overgrown. onJoin gives army mobs a goal to target tagged mobs.
 * The found and cleared counters are static, so they are shared process-wide and not saved.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForeignInfection extends OvSavedData {

    public static final String ID = "overgrown_vegetation_foreign_infection";
    /**
     * Loading ignores the registry lookup, and the third argument is null.
     */
    public static final OvSavedData.Factory<ForeignInfection> FACTORY =
            new OvSavedData.Factory<>(ForeignInfection::new, (tag, regs) -> load(tag), null);

    public static final TagKey<EntityType<?>> MOBS = TagKey.m_203882_(
            Registries.f_256939_, OvergrownVegetation.id("foreign_infection"));
    public static final TagKey<Block> BLOCKS = TagKey.m_203882_(
            Registries.f_256747_, OvergrownVegetation.id("foreign_infection"));
    public static final TagKey<Biome> BIOMES = TagKey.m_203882_(
            Registries.f_256952_, OvergrownVegetation.id("foreign_infection"));

    /**
     * Four finds in one cell reach MARK_MAX.
     */
    static final double MARK_PER_FIND = 0.25;

    static final double MARK_MAX = 1.0;

    /**
     * With one cleaner, a full mark of 1.0 takes 100 calls to clear.
     */
    static final double CLEAN_PER_HEAD = 0.01;

    /**
     * Each scan tests 12 columns per player, within ±96 blocks on each axis.
     */
    static final int SAMPLES = 12, SAMPLE_RADIUS = 96;

    /**
     * Keyed by cellKey; cells with no entry read as 0.
     */
    private final Long2DoubleOpenHashMap marks = new Long2DoubleOpenHashMap();

    public static long found, cleared;

    public static ForeignInfection get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    // A cell spans 4x4 chunks.
    public static long cellKey(int cx, int cz) {
        // Cell coordinates come from block coordinates shifted right by 4 and then by 2: block x
        // 130 lands in chunk 8 and cell 2, and block -1 lands in cell -1.
        return ChunkPos.m_45589_(cx, cz);
    }

    public double mark(int cx, int cz) {
        return marks.get(cellKey(cx, cz));
    }

    /**
     * Returns the live map, not a copy.
     */
    public Long2DoubleOpenHashMap marks() {
        return marks;
    }

    public void add(int cx, int cz, double amount) {
        long k = cellKey(cx, cz);
        // Capped at MARK_MAX; found still counts every call, even when the mark is already full.
        marks.put(k, Math.min(MARK_MAX, marks.get(k) + amount));
        found++;
        m_77762_();
    }

    /**
     * Returns true only when this call empties the mark; a cell with no mark returns false and is
     * left alone.
     */
    public boolean clean(ServerLevel level, int cx, int cz, int cleaners) {
        long k = cellKey(cx, cz);
        if (!marks.containsKey(k)) return false;
        // Each call subtracts 0.01 per cleaner, counting at least one: a mark of 0.25 with 3
        // cleaners drops to 0.22.
        double m = marks.get(k) - CLEAN_PER_HEAD * Math.max(1, cleaners);
        // The 1e-6 tolerance lets repeated 0.01 subtractions, which leave rounding residue, finish
        // clearing instead of stopping just above zero.
        if (m > 1e-6) {
            marks.put(k, m);
            m_77762_();
            return false;
        }
        marks.remove(k);
        // All 16 chunks of the cell go to PhaseData in a single call.
        List<ChunkPos> chunks = new ArrayList<>(16);
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++)
                chunks.add(new ChunkPos(cx * 4 + x, cz * 4 + z));
        PhaseData.get(level).markOvergrownChunks(level, chunks);
        cleared++;
        m_77762_();
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Acts on one tick in every 200, at remainder 37.
        if (server.m_129921_() % 200 != 37) return;
        // Game-test servers are skipped unless FrontDirector.tickInGameTests is set.
        if (!FrontDirector.tickInGameTests && server instanceof GameTestServer) return;
        if (!FrontDirector.enabled()) return;
        scan(server.m_129783_());
    }

    public static void scan(ServerLevel level) {
        ForeignInfection inf = get(level.m_7654_());

        // Each living tagged mob adds 0.25 to its own cell per scan, so a mob that stays put fills
        // its cell in four scans.
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof LivingEntity) || !e.m_6084_()) continue;
            if (!e.m_6095_().m_204039_(MOBS)) continue;
            inf.add(Mth.m_14107_(e.m_20185_()) >> 4 >> 2, Mth.m_14107_(e.m_20189_()) >> 4 >> 2, MARK_PER_FIND);
        }

        RandomSource r = level.m_213780_();
        for (ServerPlayer p : level.m_6907_()) {
            for (int i = 0; i < SAMPLES; i++) {
                // Offsets are uniform over [-96, 96] on each axis.
                int x = Mth.m_14107_(p.m_20185_()) + r.m_188503_(SAMPLE_RADIUS * 2 + 1) - SAMPLE_RADIUS;
                int z = Mth.m_14107_(p.m_20189_()) + r.m_188503_(SAMPLE_RADIUS * 2 + 1) - SAMPLE_RADIUS;
                // Columns whose chunk lookup returns null are skipped.
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Checks the surface block just under the heightmap height and the block above it
                // against BLOCKS, and the biome there against BIOMES; any one match counts as a
                // find.
                BlockPos ground = new BlockPos(x, y - 1, z);
                boolean on = level.m_8055_(ground).m_204336_(BLOCKS)
                        || level.m_8055_(ground.m_7494_()).m_204336_(BLOCKS)
                        || level.m_204166_(ground).m_203656_(BIOMES);
                if (on) inf.add(x >> 4 >> 2, z >> 4 >> 2, MARK_PER_FIND);
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;

        // Only mob types that ForestUpkeep.army accepts get the goal. It is added at priority 3
        // with a predicate limited to MOBS-tagged types.
        if (!ForestUpkeep.army(mob.m_6095_())) return;
        mob.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(mob, LivingEntity.class, 10, true, false,
                t -> t.m_6095_().m_204039_(MOBS)));
    }

    public static String describe(ServerLevel level) {
        ForeignInfection inf = get(level.m_7654_());
        // Locale.ROOT keeps number formatting fixed. The three counts are the marked cells and the
        // two static counters.
        return String.format(Locale.ROOT, "ほかの感染: 印の升 %d・見つけた %d 回・森で上書きした升 %d",
                inf.marks.size(), found, cleared);
    }

    /**
     * Empties every mark but leaves the static counters as they are.
     */
    public void clearForTests() {
        marks.clear();
        m_77762_();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var e : marks.long2DoubleEntrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("K", e.getLongKey());
            t.m_128347_("V", e.getDoubleValue());
            list.add(t);
        }
        tag.m_128365_("Marks", list);
        return tag;
    }

    public static ForeignInfection load(CompoundTag tag) {
        ForeignInfection inf = new ForeignInfection();
        // Reads compound entries (type 10) from Marks and puts the values back as stored, without
        // re-applying MARK_MAX.
        for (Tag t : tag.m_128437_("Marks", 10)) {
            CompoundTag c = (CompoundTag) t;
            inf.marks.put(c.m_128454_("K"), c.m_128459_("V"));
        }
        return inf;
    }

    static boolean overworld(Level level) {
        return level.m_46472_() == Level.f_46428_;
    }
}
