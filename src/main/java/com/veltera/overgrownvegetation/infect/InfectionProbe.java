/*
 * Tests how spores would affect an entity, either by striking it for real or by predicting the
 * result from its current state, and turns the result into one line of chat. Both strike and
 * diagnose first redirect multipart pieces to their parent and then reject players and anything
 * that is not a living entity. After that, both report plant-side entities without going further
 * and collect the G1 species, the refusal reason and the boss flag. Strike applies lethal spore
 * damage and reads the entity's state afterwards, while diagnose only combines species and
 * refusal. The message method reads an Outcome from either one. The sneak-right-click handler
 * calls diagnose and never strike.
 */
package com.veltera.overgrownvegetation.infect;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corpse.CorpseCollapse;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 感染プローブ。狙った Entity に胞子の1撃を入れた結果（{@link #strike}）や、撃たずに読んだ予測
 * （{@link #diagnose}）を、チャットの1行にする。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InfectionProbe {
    /** プローブの言語キーの接頭辞 */
    private static final String KEY = "item.overgrown_vegetation.infection_probe.";

    /** 結果の種類 */
    public enum Kind {
        /** 専用の種族の G1 になる */
        G1,
        /** 汎用の感染体になる */
        GENERIC,
        /** 感染体にならず死ぬ（理由は refusal） */
        DIED,
        /** 感染体にもならず死にもしない */
        SURVIVED,
        /** 植物側なので対象外 */
        PLANT_SIDE,
        /** 胞子の対象でない（生き物でない・プレイヤー等） */
        NOT_TARGET
    }

    /**
     * {@link #strike} と {@link #diagnose} の結果。{@code viaBlocked} は、通らなかった1撃を
     * {@link GenericInfection#onSporeHitBlocked} で扱って汎用の感染体になったこと。
     */
    public record Outcome(Kind kind, @Nullable G1Species species,
                          @Nullable GenericInfection.Refusal refusal, boolean boss,
                          boolean viaBlocked, float healthBefore, float healthAfter) {
    }

    private InfectionProbe() {
    }

    /** マルチパーツなら親の本体に向け替える */
    public static Entity resolve(Entity target) {
        // A part entity such as a dragon segment is replaced by its parent, so damage and messages
        // apply to the whole body.
        return target instanceof PartEntity<?> part ? part.getParent() : target;
    }

    /**
     * 使えるか（クリエイティブ、または権限レベル 2 以上）。
     */
    public static boolean mayUse(Player player) {
        return player.isCreative() || player.hasPermissions(2);
    }

    /**
     * 確実に致死になる量（総体力の2倍、最低 1000）。
     */
    private static float lethalAmount(LivingEntity target) {
        // For example, 20 health and 4 absorption gives 48, which is raised to 1000, while 600
        // health gives 1200.
        return Math.max(1000.0F, (target.getHealth() + target.getAbsorptionAmount()) * 2.0F);
    }

    private static float totalHealth(LivingEntity living) {
        return living.getHealth() + living.getAbsorptionAmount();
    }

    /**
     * 狙った Entity に致死量の胞子ダメージを1撃入れ、どうなったかを返す（サーバー側）。
     */
    public static Outcome strike(ServerLevel level, Entity target) {
        Entity resolved = resolve(target);
        // Unlike diagnose, strike also rejects entities that are already dead, since hitting a
        // corpse would say nothing.
        if (!(resolved instanceof LivingEntity living) || resolved instanceof Player || !living.isAlive()) {
            return new Outcome(Kind.NOT_TARGET, null, null, false, false, 0, 0);
        }
        // Health is measured together with absorption, so a hit that only removes absorption still
        // counts as a drop below.
        float before = totalHealth(living);

        // 植物側は撃たずに返す
        if (SporeExposureTracker.isPlantSide(living)) {
            // Plant-side entities are never hit, so before and after are both the current total.
            return new Outcome(Kind.PLANT_SIDE, null, GenericInfection.Refusal.PLANT_SIDE, false, false, before, before);
        }
        // Species, refusal and boss are read before the hit because the hit may kill, remove or
        // convert the entity.
        G1Species species = G1Species.ofVictim(living);
        GenericInfection.Refusal refusal = GenericInfection.deathTurnRefusal(living);
        boolean boss = GenericInfection.isBossType(living);

        float amount = lethalAmount(living);
        // 1撃が通ったか（ダメージが入り、死ぬ・消える・変わる・体力が減るのどれかが起きた）
        boolean caused = living.hurt(ModDamageTypes.sporeInfection(level), amount)
                && (living.isDeadOrDying() || living.isRemoved() || GenericInfection.isTurned(living)
                || totalHealth(living) < before - 1.0E-4F);
        // 通らなかった1撃は、防がれた胞子の1撃として扱う
        boolean viaBlocked = false;
        // A hit counts only if hurt returned true and something visible followed: death, removal,
        // conversion, or a health drop larger than the 1.0E-4 float tolerance. Otherwise the same
        // amount is passed to onSporeHitBlocked, whose true result means the entity turned through
        // that path.
        if (!caused) {
            viaBlocked = GenericInfection.onSporeHitBlocked(level, living, amount);
        }

        // A dead entity reports 0 after the hit instead of whatever health it was left with.
        float after = living.isAlive() ? totalHealth(living) : 0.0F;
        // kind は撃った後の姿から読む
        Kind kind;
        // The tests run in order and the first match wins, so a turned entity is GENERIC, and a
        // collapsing body is G1 even if it also counts as dead.
        if (GenericInfection.isTurned(living)) {
            kind = Kind.GENERIC;
        } else if (CorpseCollapse.isCollapsing(living)) {
            kind = Kind.G1;
        } else if (living.isDeadOrDying() || living.isRemoved()) {
            kind = Kind.DIED;
        } else {
            kind = Kind.SURVIVED;
        }
        // viaBlocked is kept only when the final kind is GENERIC, so a blocked hit that did not
        // convert the entity is not reported as one.
        return new Outcome(kind, species, refusal, boss, viaBlocked && kind == Kind.GENERIC, before, after);
    }

    /**
     * 撃たずに、撃ったらどうなるかを状態から読む。
     */
    public static Outcome diagnose(Entity target) {
        Entity resolved = resolve(target);
        // No isAlive check is made here, so a dying entity still gets a prediction.
        if (!(resolved instanceof LivingEntity living) || resolved instanceof Player) {
            return new Outcome(Kind.NOT_TARGET, null, null, false, false, 0, 0);
        }
        float total = totalHealth(living);
        // As in strike, total is used for both health values because nothing is hit.
        if (SporeExposureTracker.isPlantSide(living)) {
            return new Outcome(Kind.PLANT_SIDE, null, GenericInfection.Refusal.PLANT_SIDE, false, false, total, total);
        }
        G1Species species = G1Species.ofVictim(living);
        GenericInfection.Refusal refusal = GenericInfection.deathTurnRefusal(living);
        Kind kind;
        // A G1 species wins over any refusal, and the DIED kind is reached only when there is no
        // species and a refusal reason.
        if (species != null) {
            kind = Kind.G1;
        } else if (refusal == null) {
            kind = Kind.GENERIC;
        } else {
            // 拒否されるなら感染体にならずに死ぬ
            kind = Kind.DIED;
        }
        // Invulnerability and exposure immunity are not considered here, and message adds them
        // only as extra notes.
        return new Outcome(kind, species, refusal, GenericInfection.isBossType(living), false, total, total);
    }

    /**
     * 結果をチャットの1行にする。{@code predict} なら撃たずに読んだ予測の文、でなければ撃った結果の文。
     */
    public static Component message(Entity target, Outcome outcome, boolean predict) {
        Entity resolved = resolve(target);
        // The id and display name come from the resolved parent, so probing a part shows the whole
        // entity.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(resolved.getType()).toString();
        MutableComponent line = Component.literal("[").append(Component.translatable(KEY + "tag"))
                .append("] ").withStyle(ChatFormatting.DARK_GREEN);
        line.append(resolved.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" (" + id + "): ").withStyle(ChatFormatting.GRAY));
        // The branch picks "predict." or "result." keys for G1, GENERIC and DIED, so a predicted
        // G1 uses KEY + "predict.g1". SURVIVED, PLANT_SIDE and NOT_TARGET use fixed keys.
        String branch = predict ? "predict." : "result.";
        MutableComponent fate = switch (outcome.kind) {
            // A G1 outcome without a species shows "?" instead of the entity type name.
            case G1 -> Component.translatable(KEY + branch + "g1",
                    outcome.species == null ? Component.literal("?") : outcome.species.entityType().getDescription())
                    .withStyle(ChatFormatting.YELLOW);
            case GENERIC -> {
                MutableComponent generic = Component.translatable(KEY + branch + "generic").withStyle(ChatFormatting.GREEN);
                if (outcome.viaBlocked) {
                    generic.append(Component.translatable(KEY + "via_blocked").withStyle(ChatFormatting.GRAY));
                }
                yield generic;
            }
            case DIED -> Component.translatable(KEY + branch + "died", reason(outcome.refusal))
                    .withStyle(ChatFormatting.RED);
            // SURVIVED happens only after a real strike, and it shows total health before and
            // after with one decimal place.
            case SURVIVED -> Component.translatable(KEY + "result.survived",
                    String.format(Locale.ROOT, "%.1f", outcome.healthBefore),
                    String.format(Locale.ROOT, "%.1f", outcome.healthAfter))
                    .withStyle(ChatFormatting.GOLD);
            case PLANT_SIDE -> Component.translatable(KEY + "plant_side").withStyle(ChatFormatting.GRAY);
            case NOT_TARGET -> Component.translatable(KEY + "not_target").withStyle(ChatFormatting.GRAY);
        };
        line.append(fate);
        // ボスなら HP の倍率も添える
        if (outcome.boss && (outcome.kind == Kind.GENERIC || predict)) {
            line.append(Component.translatable(KEY + "boss",
                    String.format(Locale.ROOT, "%.1f", GenericInfection.spec().bossMaxHealthFactor()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // 予測では、曝露免疫・無敵も添える
        if (predict && resolved instanceof LivingEntity liv
                && outcome.kind != Kind.PLANT_SIDE && outcome.kind != Kind.NOT_TARGET) {
            // These notes appear only on predictions for targets that were actually assessed, so
            // PLANT_SIDE and NOT_TARGET lines stay short.
            if (liv.getType().is(ModTags.SPORE_EXPOSURE_IMMUNE)) {
                line.append(Component.translatable(KEY + "exposure_immune").withStyle(ChatFormatting.GRAY));
            }
            if (liv.isInvulnerable()) {
                line.append(Component.translatable(KEY + "invulnerable").withStyle(ChatFormatting.GRAY));
            }
        }
        return line;
    }

    private static Component reason(@Nullable GenericInfection.Refusal refusal) {
        // A null refusal falls back to the "refusal.unknown" key.
        return refusal == null ? Component.translatable(KEY + "refusal.unknown")
                : Component.translatable(KEY + "refusal." + refusal.key());
    }

    /**
     * プローブを持ってしゃがみ右クリックした Entity を診断し、結果を本人に送る（サーバー側）。
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // Only sneaking with the infection probe in hand is intercepted, and any other interaction
        // passes through unchanged.
        if (!player.isShiftKeyDown() || !event.getItemStack().is(ModItems.INFECTION_PROBE.get())) {
            return;
        }
        // The event is cancelled on both sides so the normal interaction does not also run.
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        if (event.getLevel().isClientSide()) {
            return;
        }
        // The permission check and the reply happen only on the server, after the client has
        // already returned.
        if (!mayUse(player)) {
            player.sendSystemMessage(Component.translatable(KEY + "no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        Entity target = event.getTarget();
        // 撃たずに状態だけ読む
        Outcome outcome = diagnose(target);
        // The probe's interaction only predicts, sending diagnose's result to the player with
        // predict set to true, and it never applies damage.
        player.sendSystemMessage(message(target, outcome, true));
    }
}
