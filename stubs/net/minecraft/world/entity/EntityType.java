// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.serialize = serialize; this.summon = summon;
        this.fireImmune = fireImmune; this.dimensions = dimensions; this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation("minecraft", id), builder.build(id));
    }

    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave().noSummon());
    public static final EntityType<Player> f_20532_ = PLAYER;
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20501_ = ZOMBIE;
    public static final EntityType<Husk> HUSK = register("husk", Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Villager> f_20492_ = VILLAGER;
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Pig> f_20510_ = PIG;
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Cow> f_20557_ = COW;
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Sheep> f_20520_ = SHEEP;
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Chicken> f_20555_ = CHICKEN;
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Creeper> f_20558_ = CREEPER;
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Skeleton> f_20524_ = SKELETON;
    public static final EntityType<Spider> SPIDER = register("spider", Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<Spider> f_20479_ = SPIDER;
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<EnderMan> f_20566_ = ENDERMAN;
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<IronGolem> f_20460_ = IRON_GOLEM;
    public static final EntityType<Warden> WARDEN = register("warden", Builder.of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<Warden> f_217015_ = WARDEN;
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow", Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION = register("potion", Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.projectile.windcharge.WindCharge> WIND_CHARGE = register("wind_charge", Builder.<net.minecraft.world.entity.projectile.windcharge.WindCharge>of(net.minecraft.world.entity.projectile.windcharge.WindCharge::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt", Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).fireImmune().sized(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<net.minecraft.world.entity.item.FallingBlockEntity>of(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<net.minecraft.world.entity.ExperienceOrb>of(net.minecraft.world.entity.ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = register("boat", Builder.<net.minecraft.world.entity.vehicle.Boat>of(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<net.minecraft.world.entity.monster.ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", Builder.of(net.minecraft.world.entity.monster.ZombieVillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.monster.piglin.PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", Builder.of(net.minecraft.world.entity.monster.piglin.PiglinBrute::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> HORSE = register("horse", Builder.of(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    // small mobs the code only compares against
    public static final EntityType<Bat> f_20549_ = register("bat", Builder.of(Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
    /**
     * Rabbit, parrot, allay, cat, fox, frog and tadpole are all built with Chicken::new in this
     * stub, so creating any of them gives a Chicken, unlike Minecraft, where each type creates its
     * own entity class.
     */
    public static final EntityType<Chicken> f_20517_ = register("rabbit", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<Chicken> f_20508_ = register("parrot", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.5F, 0.9F));
    /**
     * Silverfish and endermite use Spider::new here, so they create a Spider, unlike Minecraft,
     * where they create their own classes.
     */
    public static final EntityType<Spider> f_20523_ = register("silverfish", Builder.of(Spider::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<Spider> f_20567_ = register("endermite", Builder.of(Spider::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<Chicken> f_217014_ = register("allay", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<Chicken> f_20491_ = register("cat", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Chicken> f_20550_ = register("fox", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Chicken> f_217012_ = register("frog", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.5F, 0.5F));
    public static final EntityType<Chicken> f_217013_ = register("tadpole", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.3F));

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static ResourceLocation m_20613_(EntityType<?> type) { return getKey(type); }
    public static Optional<EntityType<?>> byString(String id) { return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id)); }
    public static Optional<EntityType<?>> m_20632_(String id) { return byString(id); }

    /**
     * This stub checks only for a null factory, unlike Minecraft, which returns null when the
     * type's required features are not enabled in the level.
     */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    /** 1.21 form: creates, places and finalizes a mob of this type (not added to the level). */
    public T create(net.minecraft.server.level.ServerLevel level, java.util.function.Consumer<T> configure, net.minecraft.core.BlockPos pos,
                    MobSpawnType reason, boolean alignToPos, boolean invertY) {
        return create(level, (net.minecraft.nbt.CompoundTag) null, configure, pos, reason, alignToPos, invertY);
    }
    public T create(net.minecraft.server.level.ServerLevel level, net.minecraft.nbt.CompoundTag tag, java.util.function.Consumer<T> configure,
                    net.minecraft.core.BlockPos pos, MobSpawnType reason, boolean alignToPos, boolean invertY) {
        T e = create(level);
        if (e == null) return null;
        // alignToPos and invertY are ignored here: x is always the block centre and y the block's
        // own y, unlike Minecraft, where alignToPos raises y by an offset taken from the collision
        // shapes under the entity's box.
        double x = alignToPos ? pos.getX() + 0.5 : pos.getX() + 0.5;
        // Yaw here spans 0 to 360, unlike Minecraft, which wraps it into the range -180 to 180.
        e.moveTo(x, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (e instanceof Mob mob) {
            mob.f_20885_ = mob.getYRot();
            mob.f_20883_ = mob.getYRot();
            // Minecraft also makes the mob play its ambient sound after finalizing, which this
            // stub does not.
            net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), reason, null, tag);
        }
        if (tag != null) { net.minecraft.nbt.CompoundTag merged = e.saveWithoutId(new net.minecraft.nbt.CompoundTag()); merged.merge(tag); e.load(merged); }
        if (configure != null) configure.accept(e);
        return e;
    }
    /** Creates as above and adds the entity to the level. */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.nbt.CompoundTag tag, java.util.function.Consumer<T> configure,
                   net.minecraft.core.BlockPos pos, MobSpawnType reason, boolean alignToPos, boolean invertY) {
        T e = create(level, tag, configure, pos, reason, alignToPos, invertY);
        // Only the entity itself is added, unlike Minecraft, which adds it together with its
        // passengers.
        if (e != null) level.addFreshEntity(e);
        return e;
    }
    public T m_262451_(net.minecraft.server.level.ServerLevel level, net.minecraft.nbt.CompoundTag tag, java.util.function.Consumer<T> configure,
                       net.minecraft.core.BlockPos pos, MobSpawnType reason, boolean alignToPos, boolean invertY) {
        return spawn(level, tag, configure, pos, reason, alignToPos, invertY);
    }
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        return spawn(level, (net.minecraft.nbt.CompoundTag) null, null, pos, reason, false, false);
    }
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> { e.load(tag); return (Entity) e; });
    }
    /**
     * Unlike Minecraft, this never reads the Passengers list in the tag, so ridden entities are
     * neither loaded nor attached.
     */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> after) {
        return create(tag, level).map(after).orElse(null);
    }
    public static Entity m_20645_(net.minecraft.nbt.CompoundTag tag, Level level, java.util.function.Function<Entity, Entity> after) { return loadEntityRecursive(tag, level, after); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return is(tag); }
    public T tryCast(Entity e) { return m_141992_(e); }
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity e) { return e != null && e.getType() == this ? (T) e : null; }
    public Class<? extends Entity> getBaseClass() { return m_142225_(); }
    public Class<? extends Entity> m_142225_() { return Entity.class; }
    public String toShortString() { return m_147048_(); }
    public String m_147048_() { ResourceLocation id = getKey(this); return id == null ? "unregistered" : id.getPath(); }
    public EntityDimensions m_20680_() { return getDimensions(); }
    public float m_20678_() { return getWidth(); }
    public net.minecraft.network.chat.Component getDescription() { return m_20676_(); }
    public net.minecraft.network.chat.Component m_20676_() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }
    public String m_20675_() { return getDescriptionId(); }
    public net.minecraft.world.phys.AABB getSpawnAABB(double x, double y, double z) { return dimensions.makeBoundingBox(x, y, z); }
    public T m_20615_(Level level) { return create(level); }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width; }
    public float getHeight() { return dimensions.height; }
    public MobCategory getCategory() { return category; }
    public boolean canSerialize() { return serialize; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = getKey(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }
    @Override public String toString() { ResourceLocation id = getKey(this); return id == null ? "unregistered" : id.toString(); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, summon = true, fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return of(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return createNothing(category); }
        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> m_20699_(float w, float h) { return sized(w, h); }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> m_20716_() { return noSummon(); }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> m_20698_() { return noSave(); }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> m_20719_() { return fireImmune(); }
        public Builder<T> clientTrackingRange(int r) { clientTrackingRange = r; return this; }
        public Builder<T> m_20702_(int r) { return clientTrackingRange(r); }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        public Builder<T> m_20717_(int i) { return updateInterval(i); }
        /**
         * This, setShouldReceiveVelocityUpdates and immuneTo change nothing in this stub, unlike
         * the real builder, which stores each value on the built type.
         */
        public Builder<T> canSpawnFarFromPlayer() { return this; }
        public Builder<T> m_20720_() { return canSpawnFarFromPlayer(); }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean b) { return this; }
        public Builder<T> eyeHeight(float h) { return this; }
        public Builder<T> immuneTo(net.minecraft.world.level.block.Block... blocks) { return this; }
        public Builder<T> m_20714_(net.minecraft.world.level.block.Block... blocks) { return immuneTo(blocks); }
        /**
         * id is ignored here, unlike Minecraft, which uses it to look up a data-fixer type for
         * serializable entities.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval);
        }
        public EntityType<T> m_20712_(String id) { return build(id); }
    }
}
