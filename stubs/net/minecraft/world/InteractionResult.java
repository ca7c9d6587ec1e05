// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResult (plain host stand-in, not the real class).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL || this == SUCCESS_NO_ITEM_USED; }
    public boolean m_19077_() { return consumesAction(); }
    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
    public static InteractionResult m_19078_(boolean clientSide) { return sidedSuccess(clientSide); }
}
