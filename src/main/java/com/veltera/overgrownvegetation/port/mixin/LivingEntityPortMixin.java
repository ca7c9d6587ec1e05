/*
 * Mixes into every LivingEntity to apply the SCALE and JUMP_STRENGTH attributes. The getScale
 * result is multiplied by the SCALE value. Each tick compares the current m_6134_ value with the
 * last one seen and calls m_6210_ when it differs. The 0.42f literal inside getJumpPower is
 * replaced by the JUMP_STRENGTH value. Both attribute hooks keep vanilla behaviour when the
 * attribute is not registered or the entity's map has no instance of it.
 */
package com.veltera.overgrownvegetation.port.mixin;

import com.veltera.overgrownvegetation.port.entity.PortAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * port の属性をエンティティに反映する。
 *
 * <ul>
 *   <li>「scale」は {@code getScale} の戻り値に掛ける: <b>倍率、not 差替え</b>。</li>
 *   <li>「jump_strength」は {@code getJumpPower} の既定値 (0.42) を置き換える。</li>
 * </ul>
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityPortMixin {

    /**
     * This is the entity's attribute map, shadowed from LivingEntity. Both attribute hooks read it
     * and check it for null first.
     */
    @Shadow @Final private AttributeMap f_20943_;

    /** 最後に適用した倍率。変わったら寸法を更新する。 */
    @Unique private float ov$appliedScale = 1.0f;

    /**
     * Injecting at RETURN means the factor multiplies whatever the original method computed.
     * Example: an original 1.0 with an attribute value of 0.5 returns 0.5.
     */
    @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
    @SuppressWarnings("deprecation")
    private void ov$scale(CallbackInfoReturnable<Float> cir) {
        if (f_20943_ == null || !PortAttributes.SCALE.isPresent()) {
            return;
        }
        AttributeInstance scale = f_20943_.m_22146_(PortAttributes.SCALE.get());
        if (scale != null) {
            // getReturnValueF reads the value the original method was about to return. The
            // attribute's double value is narrowed to float before multiplying.
            cir.setReturnValue(cir.getReturnValueF() * (float) scale.m_22135_());
        }
    }

    /**
     * 毎 tick 倍率の変化を見て、変わっていれば寸法を更新する。
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void ov$refreshScale(CallbackInfo ci) {
        // The cast through Object lets the mixin instance be used as the LivingEntity it is
        // applied to.
        LivingEntity self = (LivingEntity) (Object) this;
        float now = self.m_6134_();
        // The comparison is exact float equality, and ov$appliedScale starts at 1.0. An entity
        // first reading 1.0 therefore causes no call. A first reading of 2.0 calls m_6210_ on the
        // first tick, and after that only when the value changes again.
        if (now != ov$appliedScale) {
            ov$appliedScale = now;
            self.m_6210_();
        }
    }

    /**
     * Only the 0.42f literal is swapped. The rest of getJumpPower still runs on whatever value
     * this returns.
     */
    @ModifyConstant(method = "getJumpPower", constant = @Constant(floatValue = 0.42f))
    private float ov$jumpStrength(float defaultPower) {
        if (f_20943_ == null || !PortAttributes.JUMP_STRENGTH.isPresent()) {
            return defaultPower;
        }
        AttributeInstance jump = f_20943_.m_22146_(PortAttributes.JUMP_STRENGTH.get());
        // Example: a JUMP_STRENGTH value of 0.5 makes the method start from 0.5 instead of 0.42.
        // With no instance on this entity, the 0.42 stays.
        return jump != null ? (float) jump.m_22135_() : defaultPower;
    }
}
