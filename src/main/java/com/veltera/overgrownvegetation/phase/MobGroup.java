/*
 * Sorts entity types into groups by entity type tags: eight numbered groups plus two critter
 * groups numbered 0. of() resolves a type to the first group, in declaration order, whose tag
 * contains it. The answer, including the answer of no group, is cached in a concurrent map. The
 * nested Events listener empties that cache whenever tags are reloaded, so lookups after a reload
 * see the new tags. members and randomMember read the tag's current contents from the registry on
 * every call.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public enum MobGroup {
    GROUP_1(ModTags.GROUP_1, 1),
    CRITTER_PREY(ModTags.CRITTER_PREY, 0),
    CRITTER_HUNTER(ModTags.CRITTER_HUNTER, 0),
    GROUP_2(ModTags.GROUP_2, 2),
    GROUP_3(ModTags.GROUP_3, 3),
    GROUP_4(ModTags.GROUP_4, 4),
    GROUP_5(ModTags.GROUP_5, 5),
    GROUP_6(ModTags.GROUP_6, 6),
    GROUP_7(ModTags.GROUP_7, 7),
    GROUP_8(ModTags.GROUP_8, 8);

    public static final int MAX_NUMBER = 8;

    /**
     * Kept once so lookups do not copy the values array on each call.
     */
    private static final MobGroup[] VALUES = values();

    /**
     * Indexed by group number. Slot 0 stays null because critter groups have number 0 and byNumber
     * rejects it.
     */
    private static final MobGroup[] BY_NUMBER = new MobGroup[MAX_NUMBER + 1];

    static {
        for (MobGroup g : VALUES)
            if (g.number > 0) BY_NUMBER[g.number] = g;
    }

    private final TagKey<EntityType<?>> tag;
    private final int number;

    MobGroup(TagKey<EntityType<?>> tag, int number) {
        this.tag = tag;
        this.number = number;
    }

    public TagKey<EntityType<?>> tag() {
        return tag;
    }

    @Nullable
    public static MobGroup byNumber(int number) {
        return number < 1 || number > MAX_NUMBER ? null : BY_NUMBER[number];
    }

    public int number() {
        return number;
    }

    public boolean isCritter() {
        return number == 0;
    }

    public boolean contains(EntityType<?> type) {
        return type.m_204039_(tag);
    }

    @Nullable
    public static MobGroup of(EntityType<?> type) {
        // A plain get first avoids computeIfAbsent on the cached path. An empty Optional records
        // that the type is in no group, so a null here means the type was never looked up.
        Optional<MobGroup> cached = BY_TYPE.get(type);
        if (cached == null)
            cached = BY_TYPE.computeIfAbsent(type, t -> Optional.ofNullable(lookup(t)));
        return cached.orElse(null);
    }

    @Nullable
    private static MobGroup lookup(EntityType<?> type) {
        // The first matching tag wins. So a type tagged for both GROUP_1 and GROUP_5 resolves to
        // GROUP_1, and critter tags are checked before groups 2 to 8.
        for (MobGroup g : VALUES)
            if (type.m_204039_(g.tag)) return g;
        return null;
    }

    @Nullable
    public static MobGroup of(Entity entity) {
        return of(entity.m_6095_());
    }

    public static boolean isIn(Entity entity, MobGroup group) {
        return group.contains(entity.m_6095_());
    }

    // Cache of type -> group, cleared whenever tags reload
    private static final Map<EntityType<?>, Optional<MobGroup>> BY_TYPE = new ConcurrentHashMap<>();

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {

        /**
         * Highest priority clears the cache before lower-priority listeners of the same event can
         * call of().
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onTagsUpdated(TagsUpdatedEvent event) {
            BY_TYPE.clear();
        }

        private Events() {}
    }


    /**
     * Returns an empty list when the registry has no such tag, and a new list on each call
     * otherwise.
     */
    public List<EntityType<?>> members() {
        Optional<HolderSet.Named<EntityType<?>>> named = BuiltInRegistries.f_256780_.m_203431_(tag);
        if (named.isEmpty()) return List.of();
        List<EntityType<?>> out = new ArrayList<>();
        for (Holder<EntityType<?>> h : named.get()) {
            out.add(h.m_203334_());
        }
        return out;
    }

    @Nullable
    public EntityType<?> randomMember(RandomSource rand) {
        Optional<HolderSet.Named<EntityType<?>>> named = BuiltInRegistries.f_256780_.m_203431_(tag);
        // Null when the tag is absent or has no members.
        if (named.isEmpty() || named.get().m_203632_() == 0) return null;
        return named.get().m_213653_(rand).map(Holder::m_203334_).orElse(null);
    }
}
