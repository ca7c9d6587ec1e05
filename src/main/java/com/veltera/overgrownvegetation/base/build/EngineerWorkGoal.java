/*
 * Runs one soldier through a base upkeep job as a tick-driven state machine. canUse takes a job
 * from BaseUpkeep, and tick hands control to the handler for the current Phase, which moves the
 * soldier, services a block or switches phase. Stacks taken from a warehouse store go into
 * carried, are spent on a turret, purifier or repair, and leftovers are walked back to the nearest
 * store; BaseUpkeep.carrying is told after these changes and show mirrors the first stack in the
 * off hand. All movement goes through walk, which adds gate waypoints and calls giveUp when
 * progress stalls.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ally.AllyItems;
import com.veltera.overgrownvegetation.ally.SoldierEntity;
import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 工兵が拠点の点検・修理をする仕事。
 *
 * <p>倉庫で材料を受け取り、砲台・浄化機へ補給するか拠点を修復し、
 * 余った持ち物は倉庫へ納める。持ち物はオフハンドに見せる。
 */
public final class EngineerWorkGoal extends Goal {

    /**
     * START chooses between store and site, TO_STORE and TO_SITE walk, CLIMB_UP and CLIMB_DOWN
     * move the soldier along a ladder, WORK services the target, and RETURN hands leftovers back
     * to a store.
     */
    private enum Phase {
        START, TO_STORE, TO_SITE, CLIMB_UP, WORK, CLIMB_DOWN, RETURN
    }

    /**
     * Blocks per tick while climbing; with ladder blocks from y 64 to 67 the climb runs from 64 to
     * 68, which takes 34 ticks.
     */
    private static final double CLIMB_SPEED = 0.12D;

    private final SoldierEntity eng;
    /**
     * Kept across stop and canUse while the same job is still owned, so an interrupted job resumes
     * where it left off.
     */
    private Phase phase = Phase.START;
    @Nullable
    private UpkeepJob job;
    /**
     * Stacks held by the goal itself rather than by the entity's inventory; pick adds to it,
     * servicing drains it, and reset leaves it untouched so leftovers still get returned.
     */
    private final List<ItemStack> carried = new ArrayList<>();
    /**
     * Store chosen for fetching; set to null before returning so tickReturn picks the nearest
     * store at that moment.
     */
    @Nullable
    private BaseWarehouse.Store store;
    @Nullable
    private BlockPos dest;
    /**
     * Non-null only when a purifier is reached by ladder; climbing() reads it to keep the goal
     * alive in WORK while the soldier hangs on the ladder.
     */
    @Nullable
    private BlockPos ladder;
    /**
     * Y of the highest ladder block; the climb stops one block above it.
     */
    private int ladderTop;
    private int workTicks;
    /**
     * Index into job.fixes(); it moves forward whether a fix succeeds, is skipped or fails, so
     * each fix is tried once.
     */
    private int fixIndex;
    /**
     * Closest distance to the current target seen so far; step counts stuck ticks while it does
     * not improve.
     */
    private double bestDist = Double.MAX_VALUE;
    private int stuck;
    /**
     * Ticks until step asks navigation for a new path.
     */
    private int pathCooldown;
    @Nullable
    private Phase tracedPhase;

    /**
     * Reach from the eyes to a block centre; standNear keeps one block of margin inside it.
     */
    private static final double REACH = 4.5D;
    /**
     * Horizontal radius that counts as arriving at a stand, store or ladder position.
     */
    private static final double ARRIVE = 1.6D;
    /**
     * Ticks without at least 0.5 blocks of progress before giveUp.
     */
    private static final int STUCK_TICKS = 240;
    /**
     * Work time for turret and purifier jobs; repair uses a per-fix duration from DesignData
     * instead.
     */
    private static final int SERVICE_TICKS = 30;

    public EngineerWorkGoal(SoldierEntity eng) {
        this.eng = eng;
        // MOVE and LOOK make the goal selector hold back other goals that use these flags while
        // this one runs.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** 戦闘中は点検に行かない。 */
    private boolean engaged() {
        LivingEntity target = eng.getTarget();
        double range = DesignData.defense().baseUpkeepEngageRange();
        // Compares squared distances, so a range of 16 is checked against 256.
        return target != null && target.isAlive() && eng.distanceToSqr(target) <= range * range;
    }

    /** 梯子を使っている最中は仕事を手放さない。 */
    private boolean climbing() {
        // This also keeps the goal running while engaged or after the job is lost, so a started
        // climb can finish its way down.
        return phase == Phase.CLIMB_UP || phase == Phase.CLIMB_DOWN
                || (phase == Phase.WORK && ladder != null);
    }

    @Override
    public boolean canUse() {
        if (!(eng.level() instanceof ServerLevel) || !eng.isAlive() || engaged()) {
            return false;
        }
        // A job the same as the current one keeps the saved phase and progress.
        UpkeepJob next = BaseUpkeep.jobFor(eng);
        if (next == null) {
            // 仕事は無いが持ち物があり、納める置き場があるなら戻る
            return !carried.isEmpty() && BaseUpkeep.storesOf(eng) != null;
        }
        if (next != job) {
            reset();
            job = next;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (!eng.isAlive()) {
            return false;
        }
        if (climbing()) {
            return true;
        }
        if (engaged()) {
            return false;
        }
        // With a job the goal runs while BaseUpkeep says the soldier owns it; without one it runs
        // until carried is empty.
        return job != null ? BaseUpkeep.owns(eng, job) : !carried.isEmpty();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticks every game tick so climb speed and tick counters are measured in real ticks.
        return true;
    }

    @Override
    public void stop() {
        eng.getNavigation().stop();
        // Restores gravity if the goal stops mid-climb, for example when the soldier dies on the
        // ladder.
        if (climbing()) {
            eng.setNoGravity(false);
        }
        // State is only dropped when the job is no longer owned; otherwise the next canUse resumes
        // the same phase.
        if (job != null && !BaseUpkeep.owns(eng, job)) {
            reset();
        }
    }

    /**
     * Clears everything about the job and route but not carried; gravity is restored only when a
     * ladder was in use.
     */
    private void reset() {
        if (ladder != null) {
            eng.setNoGravity(false);
        }
        job = null;
        phase = Phase.START;
        store = null;
        dest = null;
        ladder = null;
        workTicks = 0;
        fixIndex = 0;
        nudged = false;
        routedFor = null;
        route.clear();
        clearProgress();
    }

    /**
     * Restarts stall detection; pathCooldown at 0 makes the next step ask for a path at once.
     */
    private void clearProgress() {
        bestDist = Double.MAX_VALUE;
        stuck = 0;
        pathCooldown = 0;
    }

    @Override
    public void tick() {
        if (!(eng.level() instanceof ServerLevel level)) {
            return;
        }
        // Logs on every phase change and again whenever f_19797_ is a multiple of 40.
        if (BaseUpkeep.trace && (phase != tracedPhase || eng.f_19797_ % 40 == 0)) {
            tracedPhase = phase;
            OvergrownVegetation.LOGGER.info("[upkeep] {} phase={} job={} dest={} pos={} nav={} carried={} ladder={}",
                    eng.getId(), phase,
                    job == null ? null : job.kind() + "@" + job.pos().toShortString(),
                    dest == null ? null : dest.toShortString(),
                    String.format("%.2f,%.2f,%.2f", eng.getX(), eng.getY(), eng.getZ()),
                    eng.getNavigation().isDone() ? "done" : "moving", carried,
                    ladder == null ? null : ladder.toShortString());
        }
        if (job == null) {
            // 仕事が無ければ持ち物を納めに戻る
            if (phase != Phase.RETURN) {
                phase = Phase.RETURN;
                store = null;
                clearProgress();
            }
            tickReturn(level);
            return;
        }
        switch (phase) {
            case START -> begin(level);
            case TO_STORE -> tickToStore(level);
            case TO_SITE -> tickToSite(level);
            case CLIMB_UP -> tickClimb(true);
            case WORK -> tickWork(level);
            case CLIMB_DOWN -> tickClimb(false);
            case RETURN -> tickReturn(level);
        }
    }

    // ------------------------------------------------------------------ 準備

    private void begin(ServerLevel level) {
        // When nothing needs fetching the soldier goes straight to the site.
        if (needsStore(level)) {
            store = BaseUpkeep.nearestStore(eng, job);
            if (store == null) {
                // The phase stays START, so begin runs again next tick if the goal keeps going.
                BaseUpkeep.retry(eng, job);
                return;
            }
            go(Phase.TO_STORE, store.stand());
        } else {
            toSite(level);
        }
    }

    /** 材料を用意しに行く必要があるか（整っている砲台・満杯の浄化機なら素通りする）。 */
    private boolean needsStore(ServerLevel level) {
        // If the block entity at the job position has a different type, nothing is fetched and the
        // job goes to its site.
        return switch (job.kind()) {
            case TURRET -> level.getBlockEntity(job.pos()) instanceof GunTurretBlockEntity gun
                    && BaseUpkeep.roundsWanted(gun) > 0;
            case PURIFIER -> level.getBlockEntity(job.pos()) instanceof SporeDeviceBlockEntity purifier
                    && (BaseUpkeep.redstoneWanted(purifier) > 0
                    || BaseUpkeep.filterWanted(purifier));
            case FIX -> job.repairCost() > 0;
        };
    }

    private void go(Phase phase, BlockPos dest) {
        this.phase = phase;
        this.dest = dest;
        routedFor = null;
        route.clear();
        clearProgress();
    }

    // ------------------------------------------------------------ 行動

    private void tickToStore(ServerLevel level) {
        // walk may call giveUp, which clears job, so the null check stops pick and toSite from
        // running on a dropped job.
        if (walk(dest, ARRIVE) && job != null) {
            pick(level);
            toSite(level);
        }
    }

    /** 倉庫から必要な分を受け取って持つ。 */
    private void pick(ServerLevel level) {
        // Amounts are requested from what the target wants now; BaseWarehouse.take decides how
        // much really comes back.
        if (store == null) {
            return;
        }
        List<ItemStack> taken = new ArrayList<>();
        switch (job.kind()) {
            case TURRET -> {
                if (level.getBlockEntity(job.pos()) instanceof GunTurretBlockEntity gun) {
                    taken.addAll(BaseWarehouse.take(level, store,
                            BaseWarehouse.Supply.ROUNDS, BaseUpkeep.roundsWanted(gun)));
                }
            }
            case PURIFIER -> {
                if (level.getBlockEntity(job.pos()) instanceof SporeDeviceBlockEntity purifier) {
                    int redstone = BaseUpkeep.redstoneWanted(purifier);
                    if (redstone > 0) {
                        taken.addAll(BaseWarehouse.take(level, store,
                                BaseWarehouse.Supply.REDSTONE, redstone));
                    }
                    // Exactly one filter is requested, since servicePurifier swaps a single filter
                    // into slot 2.
                    if (BaseUpkeep.filterWanted(purifier)) {
                        taken.addAll(BaseWarehouse.take(level, store,
                                BaseWarehouse.Supply.FILTER, 1));
                    }
                }
            }
            case FIX -> {
                taken.addAll(BaseWarehouse.take(level, store,
                        BaseWarehouse.Supply.REPAIR, job.repairCost()));
            }
        }
        carried.addAll(taken);
        // Off-hand swing and show make the pickup visible.
        BaseUpkeep.carrying(eng, carried);
        eng.swing(InteractionHand.OFF_HAND);
        show();
    }

    private void toSite(ServerLevel level) {
        ladder = null;
        nudged = false;
        // Repair jobs go through their fixes one by one via nextFix instead of a single stand
        // position.
        if (job.kind() == UpkeepJob.Kind.FIX) {
            nextFix(level);
            return;
        }
        if (job.kind() == UpkeepJob.Kind.PURIFIER) {
            // A purifier with a usable ladder below it is reached by walking to the ladder's foot
            // and climbing.
            int[] info = findLadder(level, job.pos());
            if (info != null) {
                ladder = new BlockPos(info[0], info[1], info[2]);
                ladderTop = info[3];
                go(Phase.TO_SITE, ladder);
                return;
            }
        }
        // Searches two blocks sideways and from two below to one above the device for a spot
        // within reach.
        BlockPos at = standNear(level, job.pos(), 2, -2, 1, null);
        if (at == null) {
            // No spot to stand: the job is reported as failed, and leftovers stay in carried for a
            // later return.
            BaseUpkeep.done(eng, job, false);
            reset();
            return;
        }
        nudged = false;
        go(Phase.TO_SITE, at);
    }

    private void tickToSite(ServerLevel level) {
        if (job.kind() == UpkeepJob.Kind.FIX) {
            UpkeepJob.Fix fix = currentFix();
            if (fix == null) {
                finishWork(level);
                return;
            }
            // Work starts as soon as the fix is in reach, even before the stand position is
            // reached.
            if (reaches(fix.pos())) {
                eng.getNavigation().stop();
                phase = Phase.WORK;
                workTicks = 0;
                return;
            }
            // Arrival at the stand position without reach triggers one retry aimed at the fix
            // block itself; a second failure skips that fix.
            if (walk(dest, ARRIVE) && job != null) {
                // 着いても手が届かなければ、マスそのものへ向けて一度だけ歩き直す
                if (!nudged) {
                    nudged = true;
                    go(Phase.TO_SITE, fix.pos());
                    return;
                }
                trace("着いたのに届かない: マス {} 立つ所 {} いる所 {}",
                        fix.pos().toShortString(), dest.toShortString(), eng.position());
                // 手の届くところまで行けないマスは飛ばして次へ
                BaseUpkeep.skipFix(eng, fix);
                fixIndex++;
                nextFix(level);
            }
            return;
        }
        if (ladder != null) {
            // The ladder counts as reached within 1.5 blocks, a bit tighter than ARRIVE.
            if (walk(ladder, 1.5D)) {
                eng.getNavigation().stop();
                // Gravity goes off before CLIMB_UP so the soldier does not drop while tickClimb
                // moves it.
                eng.setNoGravity(true);
                phase = Phase.CLIMB_UP;
            }
            return;
        }
        // As with fixes, reach is checked before arrival so work can start early.
        if (reaches(job.pos())) {
            eng.getNavigation().stop();
            phase = Phase.WORK;
            workTicks = 0;
            return;
        }
        if (walk(dest, ARRIVE) && job != null) {
            // 着いても手が届かなければ、設備そのものへ向けて一度だけ歩き直す
            if (!nudged) {
                nudged = true;
                go(Phase.TO_SITE, job.pos());
                return;
            }
            trace("着いたのに届かない: 設備 {} いる所 {}", job.pos().toShortString(), eng.position());
            // An unreachable device is reported as failed and afterWork sends any leftovers home.
            BaseUpkeep.done(eng, job, false);
            afterWork();
        }
    }

    /**
     * Sets the position directly each tick at the ladder's centre column, clamping y between the
     * ladder's foot and one above its top, instead of using navigation.
     */
    private void tickClimb(boolean up) {
        eng.getNavigation().stop();
        eng.setNoGravity(true);
        double x = ladder.getX() + 0.5D;
        double z = ladder.getZ() + 0.5D;
        double top = ladderTop + 1.0D;
        double y = up ? Math.min(top, eng.getY() + CLIMB_SPEED)
                : Math.max(ladder.getY(), eng.getY() - CLIMB_SPEED);
        eng.setPos(x, y, z);
        eng.setDeltaMovement(Vec3.ZERO);
        // Motion and f_19789_ are zeroed on every climb tick along with the position.
        eng.f_19789_ = 0;
        eng.getLookControl().setLookAt(job.pos().getX() + 0.5D, job.pos().getY() + 0.5D,
                job.pos().getZ() + 0.5D);
        // The 0.001 margin absorbs rounding when y reaches its clamp.
        if (up && y >= top - 0.001D) {
            phase = Phase.WORK;
            workTicks = 0;
        } else if (!up && y <= ladder.getY() + 0.001D) {
            // Gravity and ladder are cleared before afterWork, so a later reset does not touch
            // gravity again.
            eng.setNoGravity(false);
            ladder = null;
            afterWork();
        }
    }

    private void tickWork(ServerLevel level) {
        // On a ladder the soldier floats, so motion and f_19789_ are held at zero while it works.
        if (ladder != null) {
            eng.setDeltaMovement(Vec3.ZERO);
            eng.f_19789_ = 0;
        }
        if (job.kind() == UpkeepJob.Kind.FIX) {
            tickFix(level);
            return;
        }
        BlockPos site = job.pos();
        eng.getLookControl().setLookAt(site.getX() + 0.5D, site.getY() + 0.5D, site.getZ() + 0.5D);
        workTicks++;
        // Swings every 10 ticks, three times over the 30-tick service.
        if (workTicks % 10 == 0) {
            eng.swing(InteractionHand.MAIN_HAND);
        }
        if (workTicks < SERVICE_TICKS) {
            return;
        }
        boolean done = job.kind() == UpkeepJob.Kind.TURRET
                ? serviceTurret(level, site) : servicePurifier(level, site);
        // Reported before climbing down, so the job is released while climbing() keeps the goal
        // running for the descent.
        BaseUpkeep.done(eng, job, done);
        if (ladder != null) {
            phase = Phase.CLIMB_DOWN;
        } else {
            afterWork();
        }
    }

    /** 仕事が済んだ後、持ち物があれば納めに戻り、無ければ次を待つ。 */
    private void afterWork() {
        // Leftovers make the next phase RETURN; an empty hand resets the state and clears the
        // off-hand display.
        job = null;
        if (carried.isEmpty()) {
            reset();
            show();
        } else {
            phase = Phase.RETURN;
            store = null;
            clearProgress();
        }
    }

    private void finishWork(ServerLevel level) {
        // Reports success once the fix list is exhausted, even when some fixes were skipped.
        BaseUpkeep.done(eng, job, true);
        afterWork();
    }

    // ------------------------------------------------------------ 帰還

    private void tickReturn(ServerLevel level) {
        if (store == null) {
            // Passes no job, so any store can receive the return.
            store = BaseUpkeep.nearestStore(eng, null);
            if (store == null) {
                // 納める置き場が無いので持ち物は手放す
                carried.clear();
                BaseUpkeep.carrying(eng, carried);
                reset();
                show();
                return;
            }
            dest = store.stand();
            clearProgress();
        }
        if (walk(dest, ARRIVE)) {
            // Each stack is handed to BaseWarehouse.put and removed from carried, so carried ends
            // empty.
            for (Iterator<ItemStack> it = carried.iterator(); it.hasNext(); ) {
                ItemStack stack = it.next();
                BaseWarehouse.put(level, store, stack);
                it.remove();
            }
            BaseUpkeep.carrying(eng, carried);
            eng.swing(InteractionHand.OFF_HAND);
            reset();
            show();
        }
    }

    // ------------------------------------------------------------ 触る

    /** 砲台へ弾薬を注ぎ、草に覆われていれば元に戻す。本当に触ったらtrue。 */
    private boolean serviceTurret(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof GunTurretBlock turret)
                || !(level.getBlockEntity(pos) instanceof GunTurretBlockEntity gun)) {
            return false;
        }
        // Removes overgrowth before refilling.
        if (state.getValue(GunTurretBlock.OVERGROWN)) {
            turret.setOvergrown(level, pos, state, false);
        }
        int wanted = BaseUpkeep.roundsWanted(gun);
        // Stops once the turret wants no more rounds; stacks of other supplies are skipped and
        // stay carried.
        for (Iterator<ItemStack> it = carried.iterator(); it.hasNext() && wanted > 0; ) {
            ItemStack stack = it.next();
            if (!BaseWarehouse.Supply.ROUNDS.is(stack)) {
                continue;
            }
            for (int slot = 0; slot < gun.getContainerSize() && !stack.isEmpty() && wanted > 0; slot++) {
                ItemStack inSlot = gun.getItem(slot);
                // An empty slot takes up to a full stack, a matching slot takes its free space,
                // any other slot takes nothing; e.g. 40 of 64 in the slot, 30 carried, 50 wanted
                // moves 24, leaving 6 carried and 26 wanted for later slots.
                int room = inSlot.isEmpty() ? stack.getMaxStackSize()
                        : ItemStack.isSameItemSameComponents(inSlot, stack) ? inSlot.getMaxStackSize() - inSlot.getCount() : 0;
                int moved = Math.min(Math.min(room, stack.getCount()), wanted);
                if (moved <= 0) {
                    continue;
                }
                if (inSlot.isEmpty()) {
                    // split moves the count out of the carried stack into the slot in one step.
                    gun.setItem(slot, stack.split(moved));
                } else {
                    inSlot.grow(moved);
                    stack.shrink(moved);
                }
                wanted -= moved;
            }
            if (stack.isEmpty()) {
                it.remove();
            }
        }
        // Returns true whenever the turret was found, even if no rounds moved.
        gun.setChanged();
        level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8F, 1.0F);
        BaseUpkeep.carrying(eng, carried);
        show();
        return true;
    }

    /** 浄化機へレッドストーンとフィルターを入れる。必要ならスロット1を空ける。 */
    private boolean servicePurifier(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof SporeDeviceBlockEntity purifier)) {
            return false;
        }
        if (BaseUpkeep.sporesWanted(purifier)) {
            // The earlier contents of slot 1 are not added to carried.
            purifier.setItem(1, ItemStack.EMPTY);
        }
        int wanted = BaseUpkeep.redstoneWanted(purifier);
        for (Iterator<ItemStack> it = carried.iterator(); it.hasNext() && wanted > 0; ) {
            ItemStack stack = it.next();
            if (!BaseWarehouse.Supply.REDSTONE.is(stack)) {
                continue;
            }
            // Slot 0 takes min(wanted, stack count) with no stack-size check, so the amount is
            // bounded only by redstoneWanted.
            ItemStack slot = purifier.getItem(0);
            int move = Math.min(wanted, stack.getCount());
            if (slot.isEmpty()) {
                purifier.setItem(0, stack.split(move));
            } else {
                slot.grow(move);
                stack.shrink(move);
            }
            wanted -= move;
            if (stack.isEmpty()) {
                it.remove();
            }
        }
        if (BaseUpkeep.filterWanted(purifier)) {
            for (Iterator<ItemStack> it = carried.iterator(); it.hasNext(); ) {
                ItemStack stack = it.next();
                // The first usable filter goes into slot 2; any filter already there goes into
                // carried and returns to the store with the leftovers.
                if (SporeFilters.isUsable(stack)) {
                    it.remove();
                    ItemStack old = purifier.getItem(2);
                    purifier.setItem(2, stack);
                    if (!old.isEmpty()) {
                        carried.add(old);
                    }
                    break;
                }
            }
        }
        purifier.setChanged();
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 1.2F);
        BaseUpkeep.carrying(eng, carried);
        show();
        return true;
    }

    // ------------------------------------------------------------- 修復

    /** 今取りかかっている修復箇所。 */
    @Nullable
    private UpkeepJob.Fix currentFix() {
        // Returns null once every fix has been taken, which ends the job.
        return fixIndex < job.fixes().size() ? job.fixes().get(fixIndex) : null;
    }

    /**
     * Recurses past fixes with no stand position; each call advances fixIndex, so it ends at the
     * end of the list.
     */
    private void nextFix(ServerLevel level) {
        UpkeepJob.Fix fix = currentFix();
        if (fix == null) {
            finishWork(level);
            return;
        }
        if (reaches(fix.pos())) {
            phase = Phase.WORK;
            workTicks = 0;
            return;
        }
        // A wider search than for devices (three sideways, three below to two above) that also
        // avoids spots whose feet or head block is itself a fix.
        BlockPos at = standNear(level, fix.pos(), 3, -3, 2, job);
        if (at == null) {
            // 立つ場所がない——この一か所は諦める
            trace("立てる所が無い: マス {}", fix.pos().toShortString());
            BaseUpkeep.skipFix(eng, fix);
            fixIndex++;
            nextFix(level);
            return;
        }
        nudged = false;
        go(Phase.TO_SITE, at);
    }

    private void tickFix(ServerLevel level) {
        UpkeepJob.Fix fix = currentFix();
        if (fix == null) {
            finishWork(level);
            return;
        }
        // Out of reach, e.g. after being pushed, the soldier routes to the same fix again.
        if (!reaches(fix.pos())) {
            nextFix(level);
            return;
        }
        eng.getLookControl().setLookAt(fix.pos().getX() + 0.5D, fix.pos().getY() + 0.5D,
                fix.pos().getZ() + 0.5D);
        workTicks++;
        if (workTicks < DesignData.defense().baseUpkeepFixTicks()) {
            return;
        }
        // Advanced before the outcome is known, so success, skip and failure all move to the next
        // fix.
        workTicks = 0;
        fixIndex++;
        // 自分の体と重なるマスにはブロックを置かない
        if (fix.kind() == UpkeepJob.FixKind.RESTORE && !fix.state().isAir()
                && eng.getBoundingBox().intersects(new AABB(fix.pos()))) {
            trace("自分の立っている所: マス {} 体 {}", fix.pos().toShortString(), eng.getBoundingBox());
            return;
        }
        // consumeRepair uses nothing unless the whole cost is carried.
        if (fix.cost() > 0 && !consumeRepair(fix.cost())) {
            return; // 材料が足りなければこのマスは飛ばす
        }
        // A missing site counts as a failed fix, and its material is given back.
        BaseSite site = BaseSites.get(level.getServer()).byId(job.siteId);
        if (site != null && BaseRepair.apply(level, site, fix)) {
            eng.swing(InteractionHand.MAIN_HAND);
            // 除去・露出では元のブロックの音、それ以外は置いたブロックの音を出す
            SoundType sound = (fix.kind() == UpkeepJob.FixKind.REMOVE
                    || fix.kind() == UpkeepJob.FixKind.UNCOVER ? fix.expected() : fix.state()).getSoundType(level, fix.pos(), eng);
            level.playSound(null, fix.pos(),
                    fix.kind() == UpkeepJob.FixKind.REMOVE ? sound.getBreakSound() : sound.getPlaceSound(),
                    SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8F);
            BaseUpkeep.fixed(eng);
        } else {
            trace("直せなかった: マス {} 今 {} 見比べたとき {}", fix.pos().toShortString(),
                    level.getBlockState(fix.pos()), fix.expected());
            // 直せなかった材料は自分に戻す
            if (fix.cost() > 0) {
                // The refund is a new stack of REPAIR_MATERIAL added at the end of carried, not
                // merged into an existing one.
                carried.add(new ItemStack(AllyItems.REPAIR_MATERIAL.get(), fix.cost()));
            }
        }
        BaseUpkeep.carrying(eng, carried);
        show();
    }

    /**
     * Counts first, then takes in a second pass; with stacks of 3 and 5 and a need of 6, the first
     * stack is used up and removed and the second keeps 2.
     */
    private boolean consumeRepair(int need) {
        int have = 0;
        for (ItemStack stack : carried) {
            if (BaseWarehouse.Supply.REPAIR.is(stack)) {
                have += stack.getCount();
            }
        }
        if (have < need) {
            return false;
        }
        for (Iterator<ItemStack> it = carried.iterator(); it.hasNext() && need > 0; ) {
            ItemStack stack = it.next();
            if (!BaseWarehouse.Supply.REPAIR.is(stack)) {
                continue;
            }
            int take = Math.min(need, stack.getCount());
            stack.shrink(take);
            need -= take;
            if (stack.isEmpty()) {
                it.remove();
            }
        }
        return true;
    }

    // ------------------------------------------------------------- 移動

    private boolean nudged;

    /** 正門を通る必要があれば寄り道してから目的地へ向かう。着いたらtrue。 */
    private final ArrayDeque<BlockPos> route = new ArrayDeque<>();
    /**
     * Target the current route was planned for; a target that differs by equals triggers a new
     * gate lookup.
     */
    @Nullable
    private BlockPos routedFor;

    private boolean walk(BlockPos target, double reach) {
        if (!target.equals(routedFor)) {
            routedFor = target;
            route.clear();
            // A gate is two waypoints visited in order before the target.
            BlockPos[] gate = BaseUpkeep.gateFor(eng, target);
            if (gate != null) {
                route.add(gate[0]);
                route.add(gate[1]);
                trace("正門を通る: {} → {} → {}",
                        gate[0].toShortString(), gate[1].toShortString(), target.toShortString());
            }
        }
        if (!route.isEmpty()) {
            BlockPos via = route.peekFirst();
            double dx = eng.getX() - (via.getX() + 0.5D);
            double dz = eng.getZ() - (via.getZ() + 0.5D);
            // A waypoint is passed within 1.5 blocks horizontally; that tick returns false and
            // stall tracking restarts for the next leg.
            if (dx * dx + dz * dz <= 1.5D * 1.5D) {
                route.pollFirst();
                clearProgress();
                return false;
            }
            step(via, Math.sqrt(dx * dx + dz * dz));
            return false;
        }
        double dx = eng.getX() - (target.getX() + 0.5D);
        double dz = eng.getZ() - (target.getZ() + 0.5D);
        double dy = eng.getY() - target.getY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Arrival needs horizontal distance within reach and height within 1.5 blocks; with
        // ARRIVE, 1.2 across and 1 below counts.
        if (horizontal <= reach && Math.abs(dy) <= 1.5D) {
            eng.getNavigation().stop();
            return true;
        }
        // Progress is measured in 3D so climbing towards the target counts.
        step(target, Math.sqrt(horizontal * horizontal + dy * dy));
        return false;
    }

    private void step(BlockPos target, double distance) {
        pathCooldown--;
        // Normally repaths every 40 ticks, or earlier once navigation is done and at least 10
        // ticks have passed.
        if (pathCooldown <= 0 || (eng.getNavigation().isDone() && pathCooldown <= 30)) {
            eng.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D);
            pathCooldown = 40;
        }
        // Only gains of more than 0.5 blocks reset the counter; 240 ticks without one calls
        // giveUp.
        if (distance < bestDist - 0.5D) {
            bestDist = distance;
            stuck = 0;
        } else if (++stuck > STUCK_TICKS) {
            giveUp();
        }
    }

    private void trace(String msg, Object... args) {
        if (BaseUpkeep.trace) {
            OvergrownVegetation.LOGGER.info("[upkeep] " + eng.getId() + " " + msg, args);
        }
    }

    /** 進めなくなったら仕事を返し、持ち物があれば納めに戻る。 */
    private void giveUp() {
        // First stall with leftovers switches to RETURN; a stall during RETURN clears carried and
        // ends everything.
        trace("あきらめた: {} 行き先 {} いる所 {} 仕事 {}", phase,
                dest == null ? null : dest.toShortString(), eng.position(),
                job == null ? null : job.kind() + "@" + job.pos().toShortString());
        eng.getNavigation().stop();
        if (job != null) {
            BaseUpkeep.done(eng, job, false);
        }
        job = null;
        if (!carried.isEmpty() && phase != Phase.RETURN) {
            phase = Phase.RETURN;
            store = null;
            clearProgress();
            return;
        }
        if (phase == Phase.RETURN) {
            carried.clear();
            BaseUpkeep.carrying(eng, carried);
        }
        reset();
        show();
    }

    private boolean reaches(BlockPos pos) {
        // Compares squared distance from the eyes to the block centre, 20.25 for a reach of 4.5.
        return eng.getEyePosition().distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)
                <= REACH * REACH;
    }

    /** 手の届く範囲で立てる場所のうち、一番よいものを探す。 */
    @Nullable
    private BlockPos standNear(Level level, BlockPos site, int dxz, int dyMin, int dyMax,
                               @Nullable UpkeepJob also) {
        // Cost weighs distance to the site heavily and travel lightly: a spot 2 blocks from the
        // site costs 64, while being 10 blocks away from the soldier adds only 5.
        BlockPos best = null;
        double bestCost = Double.MAX_VALUE;
        Vec3 target = Vec3.atCenterOf(site);
        for (int dy = dyMin; dy <= dyMax; dy++) {
            for (int dx = -dxz; dx <= dxz; dx++) {
                for (int dz = -dxz; dz <= dxz; dz++) {
                    BlockPos foot = site.offset(dx, dy, dz);
                    // The site block itself is never a stand position.
                    if (foot.equals(site) || !standable(level, foot)) {
                        continue;
                    }
                    if (also != null && covers(also, foot)) {
                        continue;
                    }
                    double distance = new Vec3(foot.getX() + 0.5D,
                            foot.getY() + eng.getEyeHeight(), foot.getZ() + 0.5D).distanceTo(target);
                    // Keeps spots at 3.5 blocks or closer, one inside REACH, so small drift while
                    // walking still leaves the target in reach.
                    if (distance > REACH - 1.0D) {
                        continue;
                    }
                    double cost = distance * distance * 16.0D
                            + eng.distanceToSqr(foot.getX() + 0.5D, foot.getY(), foot.getZ() + 0.5D) * 0.05D;
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = foot;
                    }
                }
            }
        }
        return best;
    }

    private static boolean covers(UpkeepJob job, BlockPos pos) {
        for (UpkeepJob.Fix fix : job.fixes()) {
            // Rejects a spot if a fix sits at its feet or its head block.
            if (fix.pos().equals(pos) || fix.pos().equals(pos.above())) {
                return true;
            }
        }
        return false;
    }

    public static boolean standable(Level level, BlockPos foot) {
        // Unloaded chunks count as not standable, since getChunkNow returns null without loading
        // them.
        if (level.getChunkSource().getChunkNow(foot.getX() >> 4, foot.getZ() >> 4) == null) {
            return false;
        }
        BlockPos below = foot.below();
        // Needs a colliding block below, no collision at feet and head, and no fluid at the feet.
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                && level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()
                && level.getFluidState(foot).isEmpty()
                && level.getBlockState(foot.above()).getCollisionShape(level, foot.above()).isEmpty();
    }

    /** 設備の一段下、前後左右2マスまでにある梯子を見つける。[x, 下端y, z, 上端y]。 */
    @Nullable
    public static int[] findLadder(Level level, BlockPos site) {
        // Scans a 5x5 area one level below the device and returns the first match in dx then dz
        // order.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos top = site.offset(dx, -1, dz);
                if (!level.getBlockState(top).is(Blocks.LADDER)) {
                    continue;
                }
                BlockPos lowest = top;
                while (level.getBlockState(lowest.below()).is(Blocks.LADDER)) {
                    lowest = lowest.below();
                }
                // Only ladders of at least four blocks count (top minus bottom of 3 or more).
                if (top.getY() - lowest.getY() >= 3) {
                    return new int[]{top.getX(), lowest.getY(), top.getZ(), top.getY()};
                }
            }
        }
        return null;
    }

    private void show() {
        // Shows a one-item copy so the off-hand display never shares a stack with carried; a drop
        // chance of 0 keeps it from dropping on death.
        ItemStack stack = carried.isEmpty() ? ItemStack.EMPTY : carried.get(0).copyWithCount(1);
        eng.setItemSlot(EquipmentSlot.OFFHAND, stack);
        eng.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
    }
}
