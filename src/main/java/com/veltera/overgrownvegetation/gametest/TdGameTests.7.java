package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.td.TargetBlockEntity;
import com.veltera.overgrownvegetation.td.TdHostiles;
import com.veltera.overgrownvegetation.td.TdTable;
import com.veltera.overgrownvegetation.td.TdTestAccess;
import com.veltera.overgrownvegetation.td.TdTicker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class TdGameTests {

    /**
     * 樽の壁の裏のターゲットを攻め手が削り、壊れた樽から中身(土)と樽そのものが散らばること。
     */
    @GameTest(template = "gametest_empty7", batch = "td_barrel", timeoutTicks = 20 * 60)
    public static void barrelWallIsBreachedAndSpills(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        // 樽の壁を置き、樽に土を詰めておく
        List<BlockPos> barrels = new ArrayList<>();
        // 7 columns along z times 6 rows along y gives 42 barrels, each holding one dirt.
        for (int z = 0; z <= 6; z++) {
            for (int y = 2; y <= 7; y++) {
                BlockPos p = s.abs(new BlockPos(4, y, z));
                s.put(p, Blocks.BARREL.defaultBlockState());
                if (s.level.getBlockEntity(p) instanceof BarrelBlockEntity barrel) {
                    barrel.setItem(0, new ItemStack(Items.DIRT));
                }
                barrels.add(p);
            }
        }
        // 攻め手は手前(x=2/1)から樽の壁(x=4)の裏のターゲットを攻める
        BlockPos target = s.abs(new BlockPos(5, 2, 3));
        TargetBlockEntity be = s.target(target);
        // If the target is missing or the invasion does not start, nothing further is set up.
        if (be == null || !s.start(target, 0.0)) return;
        // テスト中はプレイヤーを攻撃対象にしない
        TdTicker.setIgnorePlayersForTests(true);
        String eventId = s.eventId();
        UUID id = UUID.randomUUID();
        // Both members share one swarm id, with indices 0 and 1 of a total of 2. setAlive below
        // uses the same count.
        s.member(ModEntities.ARBORA.get(), new Vec3(2.5, 2.0, 3.5), id, 0, 2, eventId, false);
        s.member(ModEntities.ARBORA.get(), new Vec3(1.5, 2.0, 3.5), id, 1, 2, eventId, false);
        TdTestAccess.setAlive(s.server, 2);
        Swarm swarm = SwarmManager.get(s.level, id);
        if (swarm == null) {
            s.fail("TD の攻め手の群れが登録されていない");
            return;
        }
        swarm.setTestBounds(helper.getBounds());
        float max = be.maxHp();
        // Scattered items may land just outside the test area, so the search box reaches 3 blocks
        // past it.
        AABB near = helper.getBounds().inflate(3.0);
        // 後始末: 残った樽の中身を消す
        Runnable emptyBarrels = () -> {
            for (BlockPos p : barrels) {
                if (s.level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity b) b.clearContent();
            }
        };
        helper.onEachTick(() -> {
            // Once s.done is set, later ticks return here, so pass or fail is reported at most
            // once from this callback.
            if (s.done) return;
            // ターゲットが削られ、土と樽のアイテムが散らばっていれば合格
            List<ItemEntity> items = s.level.getEntitiesOfClass(ItemEntity.class, near);
            boolean dirt = items.stream().anyMatch(i -> i.getItem().is(Items.DIRT));
            boolean barrelItem = items.stream().anyMatch(i -> i.getItem().is(Items.BARREL));
            // The hp test allows 0.001 of float slack, so only real damage counts. Passing needs
            // damage, a dirt item and a barrel item all at once. The barrels are emptied first so
            // that none still hold dirt when the test ends.
            if (be.hp() < max - 0.001f && dirt && barrelItem) { emptyBarrels.run(); s.pass(); return; }
            // 20 * 55 = 1100 ticks, which is 100 ticks before the 1200-tick timeout. The test then
            // fails with counts of broken barrels and items instead of a bare timeout.
            if (helper.getTick() >= 20 * 55) {
                int broken = 0;
                for (BlockPos p : barrels) if (!s.level.getBlockState(p).is(Blocks.BARREL)) broken++;
                emptyBarrels.run();
                s.fail("樽の壁の裏のターゲットを 1100 tick のうちに削らない / 中身が散らばらない: 壊れた樽 " + broken + " / 土 " + dirt + " / 樽 " + barrelItem + " / 耐久 " + be.hp());
            }
        });
    }

    /**
     * Every check runs in the same tick as the summons, so 40 ticks is enough.
     */
    @GameTest(template = "gametest_empty7", batch = "td_summon", timeoutTicks = 40)
    public static void summonedHostilesJoinDuringInvasion(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(6, 2, 3));
        if (s.target(target) == null || !s.start(target, 0.0)) return;
        // 反例: 侵攻中にふつうに足したハスクは入らない
        net.minecraft.world.entity.monster.Husk control = EntityType.HUSK.create(s.level);
        if (control == null) {
            s.fail("ハスクを作れない");
            return;
        }
        Vec3 controlAt = helper.absoluteVec(new Vec3(3.5, 2.0, 3.5));
        control.moveTo(controlAt.x, controlAt.y, controlAt.z, 0, 0);
        // Returning true means the untagged husk got in. It is recorded in s.spawned before
        // failing.
        if (s.level.addFreshEntity(control)) {
            s.spawned.add(control);
            s.fail("侵攻中なのに印の無いハスクが入った(範囲が効いていない)");
            return;
        }
        // /summon で湧かせたハスク(NBT 無し・NBT 付き・その乗り手)は印が付いて入る
        CommandSourceStack source = s.server.createCommandSourceStack()
                .withLevel(s.level).withPosition(net.minecraft.world.phys.Vec3.atCenterOf(target))
                .withPermission(4).withSuppressedOutput();
        Vec3 plain = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        Vec3 withNbt = helper.absoluteVec(new Vec3(1.5, 2.0, 5.5));
        // This and the next command summon three husks: two at the top level and one baby rider
        // from Passengers. All three must carry the exempt tag.
        s.server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
                "summon minecraft:husk %.3f %.3f %.3f", plain.x, plain.y, plain.z));
        s.server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
                "summon minecraft:husk %.3f %.3f %.3f {NoAI:1b,Passengers:[{id:\"minecraft:husk\",IsBaby:1b,NoAI:1b}]}",
                withNbt.x, withNbt.y, withNbt.z));
        // The control husk was rejected and returned earlier, so only summoned husks can fall
        // inside this box.
        List<net.minecraft.world.entity.monster.Husk> husks = s.level.getEntitiesOfClass(
                net.minecraft.world.entity.monster.Husk.class, helper.getBounds().inflate(1.0));
        s.spawned.addAll(husks);
        long tagged = husks.stream().filter(h -> h.getTags().contains("overgrown_vegetation.td_spawn_exempt")).count();
        boolean rider = husks.stream().anyMatch(h -> h.isBaby() && h.isPassenger());
        // The rider must be a baby passenger, which shows the NBT passenger was tagged and not
        // only the top-level husks.
        if (husks.size() == 3 && tagged == 3 && rider) {
            s.pass();
        } else {
            s.fail("侵攻中の /summon のハスク: 入った " + husks.size() + " 体(NBT 無し・NBT 付き・その乗り手の 3 体のはず)"
                    + "/ 印 " + tagged + " 体 / NBT の乗り手 " + (rider ? "あり" : "なし"));
        }
    }


    /**
     * 侵攻の始まりに範囲内の敵対 Mob を消し(拾った装備は落とす)、名札付き・動物・永続・治療中・
     * 始まる前にスポーンエッグで置いた個体などは残し、侵攻中はふつうに足した敵対 Mob と自然湧きを
     * 止め、侵攻を止めたあとは元に戻ること。
     */
    @GameTest(template = "gametest_empty7", batch = "td_hostile", timeoutTicks = 20 * 3)
    public static void hostilesClearedAndBlockedDuringInvasion(GameTestHelper helper) {
        TdStage s = new TdStage(helper);
        BlockPos target = s.abs(new BlockPos(3, 2, 3));
        TargetBlockEntity be = s.target(target);
        if (be == null) return;
        Mob husk = placeRaw(s, EntityType.HUSK, new Vec3(1.5, 2.0, 1.5));
        Mob named = placeRaw(s, EntityType.HUSK, new Vec3(5.5, 2.0, 1.5));
        named.setCustomName(Component.literal("pet"));
        Mob g1 = placeRaw(s, ModEntities.PARASITIZED_ZOMBIE.get(), new Vec3(1.5, 2.0, 5.5));
        Mob g3 = placeRaw(s, ModEntities.PETROLACOSAURUS.get(), new Vec3(0.5, 2.0, 3.5));
        Mob cow = placeRaw(s, EntityType.COW, new Vec3(5.5, 2.0, 5.5));
        Mob g2 = placeRaw(s, ModEntities.ARTHROPLEURA.get(), new Vec3(6.5, 2.0, 3.5));
        Mob g4 = placeRaw(s, ModEntities.ARBORA.get(), new Vec3(3.5, 2.0, 5.5));
        // 巨大樹の仕掛けは消す対象にしない
        for (EntityType<?> fixture : java.util.List.of(
                ModEntities.HIVE_NODE.get(), ModEntities.HIVE_VINE.get())) {
            if (TdHostiles.isClearableType(fixture)) {
                s.fail("巨大樹の仕掛けを敵対 Mob と判定した: " + EntityType.getKey(fixture));
                return;
            }
        }
        // ワールドの生成で置かれたような(永続フラグ付きの)個体は残す
        Mob worldPlaced = placeRaw(s, EntityType.HUSK, new Vec3(6.5, 2.0, 6.5));
        worldPlaced.setPersistenceRequired();
        // 剣を拾った(永続になった)ハスクは消されるが、剣は落とす
        Mob looter = placeRaw(s, EntityType.HUSK, new Vec3(0.5, 2.0, 6.5));
        looter.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
        // A drop chance above 1 makes the sword drop every time the husk is removed.
        looter.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 2.0f);
        // The persistence flag is set as well, so this husk looks like one that picked up gear. It
        // must still be cleared, unlike worldPlaced.
        looter.setPersistenceRequired();
        Vec3 looterAt = looter.position();
        // 治療中の村人ゾンビは残す
        ZombieVillager curing = EntityType.ZOMBIE_VILLAGER.create(s.level);
        if (curing == null) {
            s.fail("村人ゾンビを作れない");
            return;
        }
        Vec3 curingAt = helper.absoluteVec(new Vec3(6.5, 2.0, 0.5));
        curing.moveTo(curingAt.x, curingAt.y, curingAt.z, 0, 0);
        curing.setNoAi(true);
        // Writing ConversionTime into the saved NBT and loading it back starts the cure without a
        // golden apple. Line 193 checks that this worked.
        net.minecraft.nbt.CompoundTag curingTag = curing.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        curingTag.putInt("ConversionTime", 6000); // 治療中にする
        curing.load(curingTag);
        s.level.addFreshEntity(curing);
        s.spawned.add(curing);
        if (!curing.isConverting()) {
            s.fail("テストの準備: 村人ゾンビの治療が始まらない");
            return;
        }
        // 侵攻を始める前にスポーンエッグで置いた個体は残す
        Mob eggBefore = EntityType.HUSK.spawn(s.level, s.abs(new BlockPos(3, 2, 0)),
                MobSpawnType.SPAWN_EGG);
        if (eggBefore == null) {
            s.fail("テストの準備: スポーンエッグの湧き方のハスクを置けない");
            return;
        }
        s.spawned.add(eggBefore);
        eggBefore.setNoAi(true);
        if (!s.start(target, 0.0)) return;
        // 敵対 Mob は侵攻の始まりに消える
        for (Mob gone : java.util.List.of(husk, g1, g2, g3, looter)) {
            if (!gone.isRemoved()) {
                s.fail("侵攻の始まりに消えない: " + EntityType.getKey(gone.getType())
                        + (gone == looter ? "(拾った剣を持つ)" : ""));
                return;
            }
        }
        // 既定の範囲 0 はディメンション全体なので、ターゲットから 5000 先も範囲の内
        if (!TdHostiles.inZone(s.level, target.getX() + 5000.5, target.getZ() - 5000.5)) {
            s.fail("既定の範囲(0 = ディメンション全体)なのに、ターゲットから 5000 先が範囲の外");
            return;
        }
        // バニラの自然湧きの敵対 Mob の回が止まる
        if (!TdTestAccess.monsterSpawningOff(s.level, false)) {
            s.fail("ディメンション全体の侵攻が始まったのに、バニラの自然湧きの敵対 Mob の回が止まっていない");
            return;
        }
        // 消したハスクの剣は落ちる
        if (s.level.getEntitiesOfClass(ItemEntity.class, new AABB(looterAt, looterAt).inflate(2.0),
                e -> e.getItem().is(Items.IRON_SWORD)).isEmpty()) {
            s.fail("消したハスクが拾っていた剣を落とさない");
            return;
        }
        // 残す側の個体
        for (Mob kept : java.util.List.of(named, cow, g4, worldPlaced, curing, eggBefore)) {
            if (kept.isRemoved()) {
                s.fail("侵攻の始まりに消えた(残すはず): "
                        + EntityType.getKey(kept.getType())
                        + (kept.hasCustomName() ? "(名札付き)" : "")
                        + (kept == worldPlaced ? "(ワールドの生成で置かれた形)" : "")
                        + (kept == eggBefore ? "(始まる前にスポーンエッグで置いた)" : ""));
                return;
            }
        }
        Mob late = EntityType.HUSK.create(s.level);
        if (late == null) {
            s.fail("ハスクを作れない");
            return;
        }
        Vec3 at = helper.absoluteVec(new Vec3(1.5, 2.0, 5.5));
        late.moveTo(at.x, at.y, at.z, 0, 0);
        late.setNoAi(true);
        // A false result from addFreshEntity is what shows the husk was blocked during the
        // invasion.
        if (s.level.addFreshEntity(late)) {
            s.spawned.add(late);
            s.fail("侵攻中に、ふつうに足したハスクが入った");
            return;
        }
        // 侵攻中でも、スポーンエッグで湧かせた個体は入る
        Mob egg = EntityType.HUSK.spawn(s.level, s.abs(new BlockPos(1, 2, 5)),
                MobSpawnType.SPAWN_EGG);
        if (egg != null) {
            s.spawned.add(egg);
            egg.setNoAi(true);
        }
        if (egg == null || egg.isRemoved()) {
            s.fail("侵攻中に、スポーンエッグの湧き方のハスクが入らない");
            return;
        }
        // 範囲を 2 に狭めると、その外のハスクは入る
        TdTable.Json narrow = new TdTable.Json();
        narrow.hostileClearRadius = 2.0;
        s.useTable(TdTable.fromJson(narrow));
        // This husk sits 3 blocks along both x and z from the target's center, so it is outside
        // radius 2.
        Mob outside = placeRaw(s, EntityType.HUSK, new Vec3(0.5, 2.0, 0.5));
        // Not being removed is not enough here, so the level must also return this same instance.
        // That proves it was actually added.
        if (outside.isRemoved() || s.level.getEntity(outside.getUUID()) != outside) {
            s.fail("範囲(2)の外、ターゲットから 4 ブロックのハスクが入らない");
            return;
        }
        // The default table is put back before stopping, so the later checks run with the
        // whole-dimension zone.
        s.useTable(TdTable.DEFAULT);
        // 侵攻を止めたあとは、ふつうに足したハスクも入り、自然湧きも戻る
        TdTicker.forceStop(s.server);
        Mob after = placeRaw(s, EntityType.HUSK, new Vec3(5.5, 2.0, 3.5));
        if (after.isRemoved() || s.level.getEntity(after.getUUID()) != after) {
            s.fail("侵攻を止めたあと、ふつうに足したハスクが入らない");
            return;
        }
        if (TdTestAccess.monsterSpawningOff(s.level, true)) {
            s.fail("侵攻を止めたあと、バニラの自然湧きの敵対 Mob の回が戻らない");
            return;
        }
        s.pass();
    }
}
