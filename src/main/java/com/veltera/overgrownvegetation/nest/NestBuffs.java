/*
 * Keeps a registry of nest cores, each tied to one of three stats, in saved data on the overworld,
 * and buffs mobs that have a MobGroup when they join a server level. add and remove edit the
 * registry and mark it dirty, and roll picks a core's stat by weighted chance. On each join,
 * totals adds up every registered core's bonus using the nest table's current values, and addOnce
 * applies each positive sum as a permanent flat modifier under a fixed id. A mob that already
 * carries a modifier keeps its old amount, so later core changes only reach mobs that have not
 * been buffed yet.
 */
package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * 巢核心 buff。每个核心登记三种属性之一（生命/攻击/护甲），所有已登记核心的加成累计后，
 * 加到入世的、有 MobGroup 归属的怪身上。
 *
 * <p>实现要点：① 核心与属性存在主世界的 SavedData；② 加成用固定 id 的持久化 AttributeModifier，
 * 同 id 已存在则跳过，重复入世不叠加；③ 生命加成生效时把当前血量补满。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestBuffs {
    /**
     * The declaration order matches the indexes of the array from totals: 0 health, 1 attack, 2
     * armor.
     */
    public enum Stat { HEALTH, ATTACK, ARMOR }

    /**
     * The ids are constant, so addOnce can tell that a mob already has a bonus, and a mob holds at
     * most one modifier per stat.
     */
    private static final ResourceLocation HEALTH_ID = OvergrownVegetation.id("nest_core_health");
    private static final ResourceLocation ATTACK_ID = OvergrownVegetation.id("nest_core_attack");
    private static final ResourceLocation ARMOR_ID = OvergrownVegetation.id("nest_core_armor");

    /** 世界级 SavedData：核心 UUID → 抽中的属性。 */
    public static final class Cores extends OvSavedData {
        private static final String NAME = "overgrown_vegetation_nest_cores";
        public static final Factory<Cores> FACTORY = new Factory<>(Cores::new, Cores::load, null);

        /**
         * A LinkedHashMap keeps insertion order, so save writes cores in the order they were
         * registered and load rebuilds that same order.
         */
        private final Map<UUID, Stat> cores = new LinkedHashMap<>();

        private Cores() {}

        private static Cores load(CompoundTag tag, HolderLookup.Provider registries) {
            Cores data = new Cores();
            ListTag list = tag.getList("Cores", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Stat.valueOf throws IllegalArgumentException for a name that is not a constant,
                // and catching it per entry drops only that entry instead of failing the whole
                // load.
                try {
                    data.cores.put(entry.getUUID("Id"), Stat.valueOf(entry.getString("Stat")));
                } catch (IllegalArgumentException ignored) {
                    /* 无效属性名的条目——跳过 */
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            cores.forEach((id, stat) -> {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Id", id);
                entry.putString("Stat", stat.name());
                list.add(entry);
            });
            tag.put("Cores", list);
            return tag;
        }

        /**
         * This returns the live map rather than a copy; add and remove change it directly and must
         * call setDirty themselves, or the change is not saved.
         */
        public Map<UUID, Stat> all() {
            return cores;
        }
    }

    /**
     * Storage is always taken from the overworld, whatever level is passed in, so every dimension
     * shares one core registry.
     */
    private static Cores data(ServerLevel level) {
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return OvSavedData.computeIfAbsent(storage, Cores.FACTORY, Cores.NAME);
    }

    /** 登记核心及其属性（已登记则不变）。 */
    public static void add(ServerLevel level, UUID id, Stat stat) {
        Cores cores = data(level);
        // putIfAbsent returns null only when the id is new; a core that is already registered
        // keeps its first stat, and the data is marked dirty only on a real insert.
        if (cores.all().putIfAbsent(id, stat) == null) {
            cores.setDirty();
        }
    }

    /** 移除核心；此后入世的怪不再计入它的加成。 */
    public static void remove(ServerLevel level, UUID id) {
        Cores cores = data(level);
        if (cores.all().remove(id) != null) {
            cores.setDirty();
        }
    }

    /** 按 NestTable 的三档概率权重掷属性；总权重不为正时取生命。 */
    public static Stat roll(RandomSource random) {
        NestTable t = DesignData.nest();
        double total = t.coreHealthChance() + t.coreAttackChance() + t.coreArmorChance();
        // When the total is zero or negative, r would always be zero or negative too, so this case
        // returns early with a fixed answer.
        if (total <= 0) return Stat.HEALTH;
        double r = random.nextDouble() * total;
        if ((r -= t.coreHealthChance()) < 0) return Stat.HEALTH;
        if ((r -= t.coreAttackChance()) < 0) return Stat.ATTACK;
        return Stat.ARMOR;
    }

    /** 当前已登记核心的 buff 累计：返回 [生命加成, 攻击加成, 护甲加成] 数值。 */
    public static double[] totals(ServerLevel level) {
        NestTable t = DesignData.nest();
        double[] out = new double[3];
        for (Stat stat : data(level).all().values()) {
            switch (stat) {
                case HEALTH -> out[0] += t.coreHealthBonus();
                case ATTACK -> out[1] += t.coreAttackBonus();
                case ARMOR -> out[2] += t.coreArmorBonus();
            }
        }
        return out;
    }

    // ── 怪入世时挂 buff（固定 id 的修饰符，不重复叠加）──

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Joins on the client side are ignored, so saved data and attributes are only touched on
        // the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // 只给有 MobGroup 归属的怪加
        if (MobGroup.of(mob.getType()) == null) return;

        double[] totals = totals(level);
        // When no stat has a positive sum, the method exits before any attribute lookup.
        if (totals[0] <= 0 && totals[1] <= 0 && totals[2] <= 0) return;

        // Health is applied first because only its result matters: the heal below runs after the
        // modifier is added, so getMaxHealth already includes the bonus.
        boolean healed = addOnce(mob, Attributes.MAX_HEALTH, HEALTH_ID, totals[0]);
        addOnce(mob, Attributes.ATTACK_DAMAGE, ATTACK_ID, totals[1]);
        addOnce(mob, Attributes.ARMOR, ARMOR_ID, totals[2]);
        if (healed) mob.setHealth(mob.getMaxHealth()); // 生命档补满
    }

    /** 幂等加属性修饰符（同 id 修饰符已存在则跳过，重复入世不叠加）。 */
    private static boolean addOnce(Mob mob, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        // Zero or negative amounts are never applied, so a non-positive table bonus has no effect.
        if (amount <= 0) return false;
        AttributeInstance instance = mob.getAttribute(attribute);
        // A mob without this attribute gives null and is skipped. Permanent modifiers are saved
        // with the entity, so a mob that joins again already has the id and keeps the amount it
        // got the first time.
        if (instance == null || instance.getModifier(id) != null) return false;
        // ADD_VALUE adds the amount as a flat value to the attribute's base, before any
        // multiplying operations.
        instance.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        return true;
    }

    private NestBuffs() {
    }
}
