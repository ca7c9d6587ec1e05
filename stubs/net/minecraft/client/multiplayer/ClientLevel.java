// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (plain host stand-in, not the real class).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/** The client's copy of a level: the same in-memory level, plus the client's sky and entity-rendering view of it. */
public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
    private Vec3 skyColor = new Vec3(0.47, 0.65, 1.0);
    private int skyFlashTime;

    public ClientLevel(ClientLevelData levelData, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(levelData, dimension, dimensionType, true, 0L);
    }

    /** The client's copy of the world's time, weather and rules, plus how the clear colour is scaled with height. */
    public static class ClientLevelData implements LevelData {
        private final GameRules gameRules = new GameRules();
        private final float clearColorScale;
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;

        public ClientLevelData(float clearColorScale) {
            this.clearColorScale = clearColorScale;
        }

        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public boolean isRaining() { return raining; }
        @Override public boolean isThundering() { return thundering; }
        @Override public GameRules getGameRules() { return gameRules; }

        /** Scale of the height below which the fog and clear colour darken. */
        public float m_205519_() { return clearColorScale; }
    }

    @Override public ClientLevelData getLevelData() { return (ClientLevelData) super.getLevelData(); }
    @Override public ClientLevelData m_6106_() { return getLevelData(); }

    public DimensionSpecialEffects m_104583_() { return effects; }
    public DimensionSpecialEffects effects() { return m_104583_(); }

    public Iterable<Entity> m_104735_() { return entityList(); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
    public Iterable<Entity> entitiesForRendering() { return m_104735_(); }

    /** How lit the sky is, 0.2 at night to 1 at noon, dimmed by rain and thunder. */
    public float m_104805_(float partialTick) {
        float daylight = daylight(partialTick);
        daylight *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        daylight *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return 0.2F + 0.8F * daylight;
    }
    public float getSkyDarken(float partialTick) { return m_104805_(partialTick); }

    /** The sky colour seen from a position: the level's sky colour scaled by daylight, lit up while the sky flashes. */
    public Vec3 m_171660_(Vec3 cameraPos, float partialTick) {
        float light = skyFlashTime > 0 ? 1.0F : daylight(partialTick);
        return skyColor.scale(light);
    }
    public Vec3 getSkyColor(Vec3 cameraPos, float partialTick) { return m_171660_(cameraPos, partialTick); }

    /** The cloud colour: white scaled by daylight, greyer in rain. */
    public Vec3 m_104808_(float partialTick) {
        float light = Math.max(0.1F, daylight(partialTick));
        float grey = 1.0F - getRainLevel(partialTick) * 0.5F;
        return new Vec3(light * grey, light * grey, light * grey);
    }
    public Vec3 getCloudColor(float partialTick) { return m_104808_(partialTick); }

    /** How much a face turned to that side is shaded: full on top, less on the sides and underneath. */
    public float m_7717_(net.minecraft.core.Direction side, boolean shade) {
        if (!shade) return 1.0F;
        return switch (side) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    /** How bright the stars are: they show as daylight fades. */
    public float getStarBrightness(float partialTick) {
        float night = 1.0F - daylight(partialTick);
        return night * night * 0.5F;
    }

    public void m_6580_(int ticks) { skyFlashTime = ticks; }

    /** 1 with the sun high, 0 with it below the horizon, from the time of day. */
    private float daylight(float partialTick) {
        double dayFraction = ((getDayTime() % 24000L) + partialTick) / 24000.0 - 0.25;
        float height = (float) Math.cos(dayFraction * Math.PI * 2.0);
        return Math.max(0.0F, Math.min(1.0F, height * 2.0F + 0.5F));
    }
}
