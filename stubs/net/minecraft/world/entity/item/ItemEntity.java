// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (plain host stand-in, not the real class).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack: falls, ages and vanishes after five minutes. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }
    public ItemStack getItem() { return item; }
    public ItemStack m_32055_() { return getItem(); }
    public void setItem(ItemStack s) { this.item = s; }
    public void m_32045_(ItemStack s) { setItem(s); }
    public void setPickUpDelay(int t) { pickupDelay = t; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public boolean m_32063_() { return hasPickUpDelay(); }
    public int getAge() { return age; }
    @Override public void m_8119_() {
        super.m_8119_();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        // A flat drag in this stub. Minecraft also slows items on the ground by the block's
        // friction and merges nearby matching stacks, which this stub never does.
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (age != -32768) age++;
        if (!level().isClientSide() && age >= 6000) discard();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.save(new CompoundTag()));
        super.addAdditionalSaveData(tag);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        item = ItemStack.of(tag.getCompound("Item"));
        if (item.isEmpty()) discard();
        super.readAdditionalSaveData(tag);
    }
}
