// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 pos) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = pos;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity m_7639_() { return getEntity(); }
    public Entity getDirectEntity() { return directEntity; }
    public Entity m_7640_() { return getDirectEntity(); }
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }
    public Vec3 m_7270_() { return getSourcePosition(); }
    public Holder<DamageType> typeHolder() { return type; }
    public Holder<DamageType> m_269150_() { return typeHolder(); }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type().msgId(); }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean m_269533_(TagKey<DamageType> tag) { return is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return is(key); }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
