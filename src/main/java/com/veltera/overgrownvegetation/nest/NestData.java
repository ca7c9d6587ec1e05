/*
 * Keeps a persistent list of dug nests in the overworld's saved data, whichever dimension asks for
 * it. onNestDug turns a finished layout plan into a Nest record and marks the data dirty. save and
 * load convert the records to and from NBT. The query methods scan the list linearly: nearest and
 * hasNestWithin use 3D distance, while enclosing uses horizontal distance with a height cap.
 */
package com.veltera.overgrownvegetation.nest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * 掘った巣の記録（原点・コア・部屋・掘削経路・作成時刻）。overworld の保存データにまとめて持つ。
 */
public final class NestData extends OvSavedData {
    public record Nest(BlockPos origin, @Nullable BlockPos corePos,
                       List<ChamberRecord> chambers,
                       List<BlockPos> route, int[] routeParents, long createdTime) {}

    public record ChamberRecord(NestChamber type, BlockPos pos) {}

    private static final String ID = "overgrown_vegetation_nest";

    /**
     * Loading ignores the registry provider and reads only the tag.
     */
    public static final Factory<NestData> FACTORY = new Factory<>(NestData::new, (tag, registries) -> NestData.load(tag), null);

    private final List<Nest> nests = new ArrayList<>();

    private NestData() {
    }

    public static NestData get(ServerLevel level) {
        // どのディメンションから呼ばれても overworld の記録を使う
        ServerLevel overworld = level.getServer().overworld();
        return OvSavedData.computeIfAbsent(overworld.getDataStorage(), FACTORY, ID);
    }

    private static NestData load(CompoundTag tag) {
        NestData data = new NestData();
        ListTag list = tag.getList("nests", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // A missing or unreadable origin falls back to BlockPos.ZERO, while a missing core
            // stays null.
            BlockPos origin = NbtUtils.readBlockPos(entry, "origin").orElse(BlockPos.ZERO);
            @Nullable BlockPos core = entry.contains("core")
                    ? NbtUtils.readBlockPos(entry, "core").orElse(null) : null;
            long created = entry.getLong("created");
            List<ChamberRecord> chambers = new ArrayList<>();
            ListTag cl = entry.getList("chambers", Tag.TAG_COMPOUND);
            for (int c = 0; c < cl.size(); c++) {
                CompoundTag ct = cl.getCompound(c);
                NestChamber type = NestChamber.byId(ct.getString("type"));
                BlockPos pos = NbtUtils.readBlockPos(ct, "pos").orElse(null);
                // Chambers with an unknown type id or an unreadable position are dropped rather
                // than failing the whole load.
                if (type != null && pos != null) chambers.add(new ChamberRecord(type, pos));
            }
            List<BlockPos> route = new ArrayList<>();
            for (long key : entry.getLongArray("route")) route.add(BlockPos.of(key));
            int[] parents = entry.getIntArray("routeParents");
            if (parents.length != route.size()) {   // 長さが合わなければ一直線につなぐ
                // Example: a 3-point route gets parents [-1, 0, 1], so the first point is the root
                // and each later point hangs off the one before it.
                parents = new int[route.size()];
                for (int r = 0; r < parents.length; r++) parents[r] = r - 1;
            }
            data.nests.add(new Nest(origin, core, chambers, route, parents, created));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Nest nest : nests) {
            CompoundTag entry = new CompoundTag();
            entry.put("origin", NbtUtils.writeBlockPos(nest.origin()));
            if (nest.corePos() != null) entry.put("core", NbtUtils.writeBlockPos(nest.corePos()));
            entry.putLong("created", nest.createdTime());
            ListTag cl = new ListTag();
            for (ChamberRecord c : nest.chambers()) {
                CompoundTag ct = new CompoundTag();
                ct.putString("type", c.type().id());
                ct.put("pos", NbtUtils.writeBlockPos(c.pos()));
                cl.add(ct);
            }
            entry.put("chambers", cl);
            long[] route = new long[nest.route().size()];
            // Each position is packed into a long, which BlockPos.of unpacks in load.
            for (int r = 0; r < route.length; r++) route[r] = nest.route().get(r).asLong();
            entry.putLongArray("route", route);
            entry.putIntArray("routeParents", nest.routeParents());
            list.add(entry);
        }
        tag.put("nests", list);
        return tag;
    }

    /** 読み取り専用の巣の一覧。 */
    public List<Nest> nests() {
        return Collections.unmodifiableList(nests);
    }

    /** 巣の数。 */
    public int count() {
        return nests.size();
    }

    /** 掘り終えた巣を記録する。 */
    public void onNestDug(ServerLevel level, NestLayout.Plan plan) {
        List<ChamberRecord> chambers = new ArrayList<>();
        for (NestLayout.Chamber c : plan.chambers) chambers.add(new ChamberRecord(c.type(), c.pos()));
        // The route is copied into its own list, and the record is stamped with the current game
        // time as its creation time.
        nests.add(new Nest(plan.origin, plan.corePos, chambers, List.copyOf(plan.route),
                plan.routeParents.toIntArray(), level.getGameTime()));
        // Without setDirty the new nest would not be written at the next save.
        setDirty();
    }

    /** 原点が pos から radius 以内にある巣があるか。 */
    public boolean hasNestWithin(BlockPos pos, double radius) {
        double rr = radius * radius;
        // Uses full 3D squared distance, so a difference in depth counts against the radius too.
        for (Nest nest : nests) if (nest.origin().distSqr(pos) <= rr) return true;
        return false;
    }

    /** 全巣の孵化室の数。 */
    public int hatcheryCount() {
        int n = 0;
        for (Nest nest : nests) for (ChamberRecord c : nest.chambers()) if (c.type() == NestChamber.HATCHERY) n++;
        return n;
    }

    @Nullable
    public Nest nearest(BlockPos pos) {
        Nest best = null;
        double bestSq = Double.MAX_VALUE;
        for (Nest nest : nests) {
            double sq = nest.origin().distSqr(pos);
            if (sq < bestSq) {
                bestSq = sq;
                best = nest;
            }
        }
        return best;
    }

    /** {@code pos} を囲む巣（原点から水平に radius 以内、高さは原点の4マス上まで）のうち最も近いもの。 */
    @Nullable
    public Nest enclosing(BlockPos pos, double radius) {
        Nest best = null;
        // Starting from radius squared excludes nests farther than radius. The <= test lets a
        // later nest at the same distance replace an earlier one.
        double bestSq = radius * radius;
        for (Nest nest : nests) {
            // Example: with the origin at y 40, y 44 still qualifies and y 45 does not; there is
            // no lower limit.
            if (pos.getY() > nest.origin().getY() + 4) continue;
            double dx = pos.getX() - nest.origin().getX();
            double dz = pos.getZ() - nest.origin().getZ();
            double sq = dx * dx + dz * dz;
            if (sq <= bestSq) {
                bestSq = sq;
                best = nest;
            }
        }
        return best;
    }

    @Nullable
    public Nest byOrigin(BlockPos origin) {
        for (Nest nest : nests) if (nest.origin().equals(origin)) return nest;
        return null;
    }

    /** 原点が一致する巣の記録を消す。 */
    public boolean remove(BlockPos origin) {
        // Removes every record with that origin, not just the first one.
        boolean removed = nests.removeIf(n -> n.origin().equals(origin));
        if (removed) setDirty();
        return removed;
    }
}
