/*
 * Runs the attachment bench screen: a one-item armor slot backed by a one-slot container, three
 * fixed attachment slots, then 27 inventory and 9 hotbar slots. The attachment slots hold nothing
 * of their own; they read and write straight through to the armor's component via
 * ArmorAttachments. Each change funnels into the armor container's change hook, which on the
 * server returns overflow attachments to the player and notifies the menu. When the menu closes,
 * the armor on the base is handed back to the player.
 */
package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 附件工作台界面：一个防具底座槽、三个附件位（{@link View} 的视图），以及玩家背包。 */
public class AttachBenchMenu extends AbstractContainerMenu {
    /** 底座槽序号。 */
    public static final int ARMOR = 0;
    /** 首个附件位序号。 */
    public static final int FIRST_ATTACH = 1;
    /** 玩家背包槽范围。 */
    public static final int INV_START = 4, INV_END = 40;
    /** 底座槽与首个附件位的 x 坐标。 */
    public static final int ARMOR_X = 26, ATTACH_X = 80;
    public static final int ROW_Y = 18;

    private final ContainerLevelAccess access;
    /**
     * The armor container's hook can run before the constructor sets this, so that hook checks it
     * for null.
     */
    private Player owner;
    /** 底座容器；内容变动时把超出附件位的附件交还玩家。 */
    final SimpleContainer armorBox = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            // 仅服务端：把溢出的附件交还玩家。
            if (owner != null && !owner.m_9236_().f_46443_) {
                // Empties the slots past slotCount, for example after the table shrinks, and
                // returns those items to the player. Only the server moves items.
                ArmorAttachments.giveBack(owner, ArmorAttachments.takeOverflow(m_8020_(0)));
            }
            // Runs on every change, attachment edits included, because View forwards its change
            // hook here.
            m_6199_(this);
        }
    };
    /** 附件位的视图容器。 */
    private final View view = new View();

    public AttachBenchMenu(int windowId, Inventory inventory) {
        // Uses the no-op level access, so the close handler below never hands the armor back for
        // this menu.
        this(windowId, inventory, ContainerLevelAccess.f_39287_);
    }

    public AttachBenchMenu(int windowId, Inventory inventory, ContainerLevelAccess access) {
        super(ModArmorAttach.BENCH_MENU.get(), windowId);
        this.access = access;
        this.owner = inventory.f_35978_;
        // 底座槽
        m_38897_(new Slot(armorBox, ARMOR, ARMOR_X, ROW_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return ArmorAttachments.canHold(stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // 固定三个附件位
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            m_38897_(new Slot(view, i, ATTACH_X + i * 18, ROW_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // fits also fails while the base is empty, because partOf returns null for an
                    // empty stack.
                    return slot < ArmorAttachments.slotCount() && mayAttach(stack)
                            && ArmorAttachments.fits(armor(), stack);
                }

                @Override
                public boolean m_6659_() {
                    // Hidden when past slotCount or when no armor is on the base.
                    return slot < ArmorAttachments.slotCount() && !armor().m_41619_();
                }

                /** 每格只放一件。 */
                public int m_6641_() {
                    return 1;
                }
            });
        }
        // 背包与快捷栏
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                // Inventory indices 9..35 fill menu slots 4..30, and the hotbar below fills
                // 31..39.
                m_38897_(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 50 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            m_38897_(new Slot(inventory, x, 8 + x * 18, 108));
        }
    }

    /** 这格是否为附件位（背后容器为 {@link View}）。 */
    public static boolean isAttachmentSlot(Slot slot) {
        return slot.f_40218_ instanceof View;
    }

    /** 面巾总能装；其他附件需 {@link AttachGate} 开启。 */
    private boolean mayAttach(ItemStack stack) {
        return stack.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())
                || AttachGate.on(owner.m_9236_());
    }

    /** 底座上的防具。 */
    public ItemStack armor() {
        return armorBox.m_8020_(0);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        if (index == ARMOR) {
            // 底座：移回背包
            if (!m_38903_(slot.m_7993_(), INV_START, INV_END, true)) {
                return ItemStack.f_41583_;
            }
            slot.m_6654_();
        } else if (index < INV_START) {
            // 附件位：取下放回背包，放不下就装回
            ItemStack loose = view.m_7407_(index - FIRST_ATTACH, 1);
            if (loose.m_41619_()) {
                return ItemStack.f_41583_;
            }
            if (!m_38903_(loose, INV_START, INV_END, true)) {
                // If the inventory is full, the same item is attached back to its slot.
                view.m_6836_(index - FIRST_ATTACH, loose);
            }
        } else {
            ItemStack stack = slot.m_7993_();
            // Armor moves to the base only while the base is empty. Attachments move only while
            // armor is present and the gate or the mouth-cloth rule allows them.
            if (armor().m_41619_() && ArmorAttachments.canHold(stack)) {
                // 背包中的防具放上底座
                if (m_38903_(stack, ARMOR, ARMOR + 1, false)) {
                    slot.m_6654_();
                }
            } else if (!armor().m_41619_() && ArmorAttachments.isAttachment(stack)
                    && mayAttach(stack)) {
                // 背包中的附件：逐格试装，装上即止
                for (int dst = 0; dst < ArmorAttachments.slotCount(); dst++) {
                    if (ArmorAttachments.attach(armor(), dst, stack)) {
                        // attach stores a one-item copy, so the inventory stack is shrunk by one
                        // here, and the loop stops at the first slot that accepts.
                        stack.m_41774_(1);
                        slot.m_6654_();
                        break;
                    }
                }
            } else if (index < 31 ? m_38903_(stack, 31, INV_END, false)
                    : m_38903_(stack, INV_START, 31, false)) {
                slot.m_6654_();
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(access, player, ModArmorAttach.BENCH.get());
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Returns the base armor, with its attachments stored on it, to the player when the menu
        // closes.
        access.m_39292_((level, pos) -> m_150411_(player, armorBox));
    }

    /**
     * 附件位视图：读写都转给 {@link ArmorAttachments}，附件实际存在底座防具上。
     */
    final class View implements Container {
        @Override
        public int m_6643_() {
            return 3;
        }

        @Override
        public boolean m_7983_() {
            // Only the visible slots are checked; overflow entries are ignored.
            return ArmorAttachments.list(armor()).stream().allMatch(ItemStack::m_41619_);
        }

        @Override
        public ItemStack m_8020_(int index) {
            return armor().m_41619_() ? ItemStack.f_41583_
                    : ArmorAttachments.peek(armor(), index);
        }

        @Override
        public ItemStack m_7407_(int index, int count) {
            // Any count above zero removes the single item in the slot.
            if (count <= 0 || armor().m_41619_()) {
                return ItemStack.f_41583_;
            }
            ItemStack removed = ArmorAttachments.detach(armor(), index);
            // Triggers the armor container's hook, which returns overflow and notifies the menu.
            m_6596_();
            return removed;
        }

        @Override
        public ItemStack m_8016_(int index) {
            return armor().m_41619_() ? ItemStack.f_41583_
                    : ArmorAttachments.detach(armor(), index);
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            if (armor().m_41619_()) {
                return;
            }
            ItemStack current = ArmorAttachments.peek(armor(), index);
            if (!current.m_41619_() && !stack.m_41619_()
                    && ItemStack.m_150942_(current, stack)) {
                // Setting the item already there is a no-op, so writing back the current stack
                // does not detach it and attach it again.
                return;                          // 已是同一件，不动
            }
            if (!current.m_41619_()) {
                ArmorAttachments.detach(armor(), index);
            }
            if (!stack.m_41619_()) {
                ArmorAttachments.attach(armor(), index, stack);
            }
            m_6596_();
        }

        @Override
        public int m_6893_() {
            return 1;
        }

        @Override
        public void m_6596_() {
            // Forwarding here means every attachment change runs the armor container's overflow
            // return and menu notification.
            armorBox.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            return true;
        }

        @Override
        public void m_6211_() {
        }
    }
}
