// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemDisplayContext (plain host stand-in, not the real class).
package net.minecraft.world.item;

public enum ItemDisplayContext { NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED }
