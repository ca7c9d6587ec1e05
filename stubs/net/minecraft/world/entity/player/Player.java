// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (plain host stand-in, not the real class).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final GameProfile gameProfile;
    protected FoodData foodData = new FoodData();
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    public final net.minecraft.world.inventory.InventoryMenu f_36095_;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.f_36095_ = new net.minecraft.world.inventory.InventoryMenu(inventory, true, this);
        this.f_36096_ = f_36095_;
        // A profile without an id keeps the entity's own UUID here; Minecraft makes one from the
        // profile's name instead.
        if (profile != null && profile.getId() != null) setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.ATTACK_SPEED).add(Attributes.f_22282_);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Inventory m_150109_() { return getInventory(); }
    public FoodData getFoodData() { return foodData; }
    /** The living tick, then (on the server) the food tick. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (!level().isClientSide()) foodData.tick(this);
    }
    /** The food's nutrition and saturation go into the food data; then it is eaten as by any living entity. */
    @Override public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        foodData.eat(food.nutrition(), food.nutrition() == 0 ? 0.0F : food.saturation() / (food.nutrition() * 2.0F));
        return super.eat(level, stack, food);
    }
    public boolean isCreative() { return m_7500_(); }
    /**
     * Always false in this stub, so every creative check here fails; in Minecraft the player's
     * game mode decides.
     */
    public boolean m_7500_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_5833_() { return false; }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    public void m_5661_(Component message, boolean actionBar) { }
    @Override public Component m_7755_() { return Component.literal(gameProfile == null ? "Player" : gameProfile.getName()); }
    public Abilities getAbilities() { return m_150110_(); }
    public Abilities m_150110_() { return abilities; }
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean includeName) { return m_36176_(stack, includeName); }
    public net.minecraft.world.entity.item.ItemEntity m_36176_(ItemStack stack, boolean includeName) {
        if (stack.isEmpty() || level().isClientSide()) return null;
        // The item gets no motion here, where Minecraft throws it along the look direction, or at
        // random when dropped around. On the client this stub makes nothing.
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        level().addFreshEntity(e);
        return e;
    }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return m_36281_(state); }
    /**
     * Only the held item's speed counts here. Minecraft also applies efficiency, haste, mining
     * fatigue and the slowdowns in water and off the ground.
     */
    public float m_36281_(net.minecraft.world.level.block.state.BlockState state) { return inventory.getSelected().getDestroySpeed(state); }
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state); }
    /**
     * Exhaustion is added on either side here; Minecraft adds it only on the server.
     */
    public void m_36399_(float v) { if (!abilities.f_35934_) foodData.addExhaustion(v); }
    public float m_36403_(float partial) { return 1.0F; }
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return m_5893_(provider); }
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    /** Opens the menu with extra data for the client's menu (the stand-in has no client, so the data is not written). */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.FriendlyByteBuf> extraData) { return openMenu(provider); }
    public void closeContainer() { f_36096_ = f_36095_; }
    public boolean hasPermissions(int level) { return false; }
    /** Forge's reach: how far the player reaches entities and blocks (creative players reach farther). */
    public double getEntityReach() { return isCreative() ? 5.0 : 3.0; }
    public double getBlockReach() { return isCreative() ? 5.0 : 4.5; }
    public boolean m_20310_(int level) { return hasPermissions(level); }
    public GameProfile m_36316_() { return getGameProfile(); }
    public FoodData m_36324_() { return getFoodData(); }
    public net.minecraft.world.entity.item.ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeName) { return drop(stack, includeName); }
    /** A pose that overrides the one the player would take (null: none). */
    public void setForcedPose(net.minecraft.world.entity.Pose pose) { if (pose != null) setPose(pose); }
    /** Command blocks and the like: a creative player with operator rights. */
    public boolean m_36337_() { return isCreative() && hasPermissions(2); }
    public boolean mayBuild() { return abilities.f_35938_; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Unlike Minecraft, the score is not raised by the points.
     */
    public void m_6756_(int points) {
        f_36080_ += (float) points / getXpNeededForNextLevel();
        f_36079_ = Math.max(0, Math.min(f_36079_ + points, Integer.MAX_VALUE));
        while (f_36080_ < 0.0F) {
            float f = f_36080_ * getXpNeededForNextLevel();
            if (f_36078_ > 0) { f_36078_--; f_36080_ = 1.0F + f / getXpNeededForNextLevel(); } else { f_36078_ = 0; f_36080_ = 0.0F; }
        }
        while (f_36080_ >= 1.0F) { f_36080_ = (f_36080_ - 1.0F) * getXpNeededForNextLevel(); f_36078_++; f_36080_ /= getXpNeededForNextLevel(); }
    }
    public int getXpNeededForNextLevel() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : (f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2); }
    public void m_36220_(net.minecraft.resources.ResourceLocation stat) { }
    public void m_213846_(Component message) { sendSystemMessage(message); }
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            // Slots are saved by container index, 0 to 40. Minecraft saves armor from slot 100 and
            // the offhand at 150.
            if (!s.isEmpty()) { CompoundTag t = new CompoundTag(); t.putByte("Slot", (byte) i); items.add(s.save(t)); }
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", f_36078_);
        tag.putInt("XpTotal", f_36079_);
        tag.putFloat("XpP", f_36080_);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.clearContent();
        ListTag items = tag.getList("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag t = items.getCompound(i);
            inventory.setItem(t.getByte("Slot") & 255, ItemStack.of(t));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        f_36078_ = tag.getInt("XpLevel");
        f_36079_ = tag.getInt("XpTotal");
        f_36080_ = tag.getFloat("XpP");
    }
}
