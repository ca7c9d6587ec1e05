package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Phyllosens-Einfluss: ein gelenktes Tier jagt den naechsten beobachteten Spieler.
 * <p>
 * Vor dem Anlauf sammelt es sich eine begrenzte Zeit bei Verbuendeten in der
 * Naehe. Der Pfad wird in Abschnitten von hoechstens {@link #WAYPOINT_STEP}
 * Bloecken gesucht; scheitert ein Abschnitt, wird das volle Ziel versucht.
 */
public class GuidedHuntGoal extends Goal {

    /** Ab dieser Naehe uebernehmen die normalen Ziel-Goals. */
    private static final double ENGAGE_DISTANCE = 20.0;
    private static final int REPATH_INTERVAL = 20;

    /** Suchradius fuer Verbuendete beim Sammeln. */
    private static final double RALLY_SCAN = 32.0;

    /** Naeher als das am Sammelpunkt gilt das Tier als angekommen. */
    private static final double RALLY_TIGHTNESS = 10.0;

    private final PathfinderMob mob;
    private final double speedModifier;
    private Player quarry;
    private int repathTimer;
    /** Wie lange die Jagd schon laeuft — fuer die Sammelphase. */
    private int rallyTicks;

    public GuidedHuntGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs only on the server, and the player lookup below needs the ServerLevel binding.
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!PhyllosensInfluence.isGuided(mob)) {
            return false;
        }
        if (SwarmMember.isInSwarm(mob)) {
            return false;
        }
        if (busyWithOwnAction()) {
            return false;
        }
        quarry = PhyllosensInfluence.nearestWatchedPlayer(level, mob);
        if (quarry == null) {
            return false;
        }
        // Schon in Reichweite, aber kein eigenes Ziel erlaubt: nicht starten.
        if (canEngage() || mob.distanceTo(quarry) > ENGAGE_DISTANCE) {
            return true;
        }
        // A refused start must not leave a quarry behind.
        quarry = null;
        return false;
    }

    /** Darf dieses Tier selbst ein Ziel setzen? */
    private boolean canEngage() {
        return !(mob instanceof AbstractOvergrownInvaderEntity inv)
                || inv.useTargetGoals();
    }

    @Override
    public boolean canContinueToUse() {
        if (quarry == null || !PhyllosensInfluence.isWatchable(quarry)) {
            return false;
        }
        return PhyllosensInfluence.isWatched(quarry)
                && PhyllosensInfluence.isGuided(mob)
                && !busyWithOwnAction()
                && !SwarmMember.isInSwarm(mob);
    }

    /** Eine eigene Aktion des Invaders laeuft gerade. */
    private boolean busyWithOwnAction() {
        return mob instanceof AbstractOvergrownInvaderEntity inv
                && inv.getActionState() != 0;
    }

    @Override
    public void start() {
        rallyTicks = 0;
        // The first repath comes after 1 to 4 ticks, spread by entity id. floorMod keeps the
        // offset non-negative.
        repathTimer = 1 + Math.floorMod(mob.getId(), 4);
    }

    @Override
    public void stop() {
        quarry = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (quarry == null) {
            return;
        }
        rallyTicks++;
        mob.getLookControl().setLookAt(quarry, 20.0F, 20.0F);
        if (mob.distanceTo(quarry) <= ENGAGE_DISTANCE) {
            if (canEngage()) {
                mob.setTarget(quarry);
            }
            // With quarry cleared, canContinueToUse fails, so stop() halts the navigation.
            quarry = null; // ab hier uebernehmen die Standard-Ziel-Goals
            return;
        }
        if (--repathTimer > 0) {
            return;
        }
        // Repaths every 18 to 22 ticks, offset by entity id so a group does not path on the same
        // tick. Id 7 gives 18 + 7 mod 5 = 20.
        repathTimer = REPATH_INTERVAL - 2 + Math.floorMod(mob.getId(), 5);
        Vec3 rally = rallyDestination();
        moveToward(rally != null ? rally : quarry.position());
    }

    /** Hoechstlaenge eines Pfadabschnitts. */
    private static final double WAYPOINT_STEP = 24.0;

    private void moveToward(Vec3 target) {
        Vec3 from = mob.position();
        Vec3 step = target;
        double gap = from.subtract(target).length();
        if (gap > WAYPOINT_STEP) {
            // Places the waypoint WAYPOINT_STEP blocks along the straight line. For example, 60
            // blocks away gives a scale of 24/60 = 0.4, so the waypoint lies 24 blocks out.
            step = from.add(target.subtract(from).scale(WAYPOINT_STEP / gap));
        }
        boolean found = mob.getNavigation().moveTo(step.x, step.y, step.z, speedModifier);
        // Abschnitt gescheitert: das volle Ziel versuchen; Invader auch ohne Zwischenschritt.
        if (!found && (step != target || mob instanceof AbstractOvergrownInvaderEntity)) {
            mob.getNavigation().moveTo(target.x, target.y, target.z, speedModifier);
        }
    }

    /**
     * Mittelpunkt der Verbuendeten in der Naehe, solange die Sammelzeit laeuft
     * und noch nicht genug beisammen sind. {@code null}, wenn die Zeit um ist,
     * niemand in der Naehe ist, genug versammelt sind oder das Tier schon am
     * Mittelpunkt steht.
     */
    @Nullable
    private Vec3 rallyDestination() {
        int untilTick = OvergrownVegetationConfig.COMMON.phyllosensRallyMaxTicks.get();
        // rallyTicks counts every tick since start, not only repath ticks, so the config value is
        // in game ticks.
        if (rallyTicks > untilTick) {
            return null; // Sammelzeit abgelaufen
        }
        int needed = OvergrownVegetationConfig.COMMON.phyllosensRallyMinAllies.get();
        if (needed <= 0) {
            return null;
        }
        // Lebende Mobs einer Gruppe im Umkreis, hoechstens so viele wie benoetigt.
        AABB area = mob.getBoundingBox().inflate(RALLY_SCAN);
        List<LivingEntity> troops = new ArrayList<>();
        // The limit of needed caps the list, so count reaches needed only when enough allies are
        // already in range. The mob itself is excluded.
        mob.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                other -> EntitySelector.NO_SPECTATORS.test(other) && other != mob
                        && other.isAlive() && MobGroup.of(other) != null, troops, needed);
        int count = 0;
        double sx = 0, sy = 0, sz = 0;
        for (LivingEntity other : troops) {
            count++;
            sx += other.getX();
            sy += other.getY();
            sz += other.getZ();
        }
        if (count == 0 || count >= needed) {
            return null; // niemand in der Naehe, oder genug versammelt
        }
        Vec3 spot = new Vec3(sx / count, sy / count, sz / count);
        // Within RALLY_TIGHTNESS of the centre there is no rally point, and tick heads for the
        // quarry instead.
        return mob.position().distanceTo(spot) > RALLY_TIGHTNESS ? spot : null;
    }
}
