// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.gameevent.GameEvent (plain host stand-in, not the real class).
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-making event (the stand-in has no listeners; the events are named only). */
public class GameEvent {
    public static final GameEvent BLOCK_CHANGE = new GameEvent("block_change");
    public static final GameEvent f_157792_ = BLOCK_CHANGE;
    public static final GameEvent BLOCK_DESTROY = new GameEvent("block_destroy");
    public static final GameEvent ENTITY_PLACE = new GameEvent("entity_place");
    public static final GameEvent f_238175_ = ENTITY_PLACE;
    public static final GameEvent ITEM_INTERACT_FINISH = new GameEvent("item_interact_finish");
    public static final GameEvent f_157781_ = ITEM_INTERACT_FINISH;
    public static final GameEvent HIT_GROUND = new GameEvent("hit_ground");
    public static final GameEvent STEP = new GameEvent("step");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return "Game event{ " + name + "}"; }

    /** Who caused the event and the block state it concerns. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) { return new Context(source, null); }
        public static Context m_223717_(Entity source) { return of(source); }
        public static Context of(BlockState state) { return new Context(null, state); }
        public static Context of(Entity source, BlockState state) { return new Context(source, state); }
        public static Context m_223719_(Entity source, BlockState state) { return of(source, state); }
    }
}
