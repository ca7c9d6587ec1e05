/*
 * Declares the mod's client settings with Forge's config builder and exposes them as static value
 * handles. The static block runs the builder once through the Client constructor, which opens a
 * named table, defines each key with its comment and default, and closes the table again, so every
 * key sits in one of nine tables: general, sound, light, fog, motion, underwater, cave, watched
 * and horde. SPEC is the built spec that gets registered and saved; CLIENT holds the handles that
 * other code reads with get() and, as QualityPreset does, writes with set() before saving through
 * SPEC.
 */
package com.veltera.overgrownvegetation.config;

import com.veltera.overgrownvegetation.client.crowd.HordeLook;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the mod's client config, the file overgrown_vegetation-client.toml. It is registered as a
 * CLIENT config, so it loads on the physical client only. The defaults are the HIGH quality preset.
 */
public final class OvergrownClientConfig {

    /**
     * SPEC and CLIENT come from the same configure call, so the handles in CLIENT read from this
     * spec and no other.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Assigned together with SPEC in the static block below, so both are ready as soon as the
     * class is initialized.
     */
    public static final Client CLIENT;

    static {
        // configure hands the builder to Client::new, so every define call is recorded before the
        // spec is built; the returned pair carries the filled Client on the left and the finished
        // spec on the right.
        Pair<Client, ForgeConfigSpec> clientSpec = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT = clientSpec.getLeft();
        SPEC = clientSpec.getRight();
    }

    /**
     * Every field here is final and assigned once by the constructor. Read the handles with get()
     * when the value is needed, so that a reloaded file takes effect.
     */
    public static final class Client {
        // General
        /**
         * The master switch. TerrainShaderSwitch reads this key straight from the file before the
         * config loads, so the key must stay visualEffects.
         */
        public final ForgeConfigSpec.BooleanValue visualEffects;
        /**
         * Switches the ambient sound, light, fog and motion groups as a whole, separately from the
         * visualEffects master switch.
         */
        public final ForgeConfigSpec.BooleanValue atmosphereEnabled;
        /**
         * The chosen constant's particles and shafts percentages scale how much is drawn, e.g.
         * MEDIUM draws 50 percent of each; QualityPreset both sets and compares this key.
         */
        public final ForgeConfigSpec.EnumValue<AtmosphereQuality> atmosphereQuality;
        /**
         * One of the settings QualityPreset owns: LOW and NONE hold SIMPLE, MEDIUM holds REDUCED
         * and HIGH holds FULL.
         */
        public final ForgeConfigSpec.EnumValue<CurledFernDetail> curledFernDetail;
        /**
         * Defaults to false, unlike the other switches in this table.
         */
        public final ForgeConfigSpec.BooleanValue effectsWithShaderPack;

        // Sound
        public final ForgeConfigSpec.BooleanValue ambientInsects;
        public final ForgeConfigSpec.BooleanValue ambientWind;
        public final ForgeConfigSpec.BooleanValue ambientCave;
        public final ForgeConfigSpec.BooleanValue ambientUnderwater;

        // Light
        public final ForgeConfigSpec.BooleanValue lightShafts;
        public final ForgeConfigSpec.BooleanValue canopyDapple;
        /**
         * Not among the settings QualityPreset owns, so applying a preset leaves it unchanged and
         * it plays no part in which preset current() reports; lightShafts, canopyDapple and clouds
         * are owned.
         */
        public final ForgeConfigSpec.BooleanValue canopyLight;
        public final ForgeConfigSpec.BooleanValue clouds;

        // Fog
        public final ForgeConfigSpec.BooleanValue fog;
        public final ForgeConfigSpec.BooleanValue fogDetail;

        // Motion
        public final ForgeConfigSpec.BooleanValue motes;
        public final ForgeConfigSpec.BooleanValue critters;
        public final ForgeConfigSpec.BooleanValue leafSway;
        public final ForgeConfigSpec.BooleanValue waterLife;

        // Underwater
        public final ForgeConfigSpec.BooleanValue underwater;

        // Cave
        public final ForgeConfigSpec.BooleanValue caveLight;
        /**
         * glowBloom, surfaceBump and simpleAo are preset-owned, and only the HIGH preset turns
         * them on; caveLight is not owned by any preset.
         */
        public final ForgeConfigSpec.BooleanValue glowBloom;
        public final ForgeConfigSpec.BooleanValue surfaceBump;
        public final ForgeConfigSpec.BooleanValue simpleAo;

        // Watched
        /**
         * A percentage: 100 draws the gaze eyes at full size.
         */
        public final ForgeConfigSpec.IntValue gazeEyeScale;
        /**
         * Together with gazePulse these two switches are independent of gazeEyeScale, so the eyes
         * can be shrunk without turning them off.
         */
        public final ForgeConfigSpec.BooleanValue gazeInnerEyes;
        public final ForgeConfigSpec.BooleanValue gazePulse;

        // Horde
        public final ForgeConfigSpec.BooleanValue crowdGpuSkinning;
        /**
         * Owned by QualityPreset: LOW and NONE hold SPRITE, MEDIUM and HIGH hold COMBINED.
         */
        public final ForgeConfigSpec.EnumValue<HordeLook> hordeLook;
        /**
         * A block distance limited by the spec to 0 through 1024, default 128; it only matters
         * while hordeLook is the combined look.
         */
        public final ForgeConfigSpec.IntValue hordeModelFarBlocks;

        /**
         * Each push opens a table named by its argument, and the comment given just before it
         * becomes that table's comment; every push is paired with a pop before the next push,
         * otherwise later keys would nest inside the previous table.
         */
        public Client(ForgeConfigSpec.Builder builder) {
            builder.comment("General").push("general");
            // Defined inside the general table, so its full path in the file is
            // general.visualEffects.
            visualEffects = builder
                    .comment("Master switch for the mod's visual effects.")
                    .define("visualEffects", true);
            atmosphereEnabled = builder
                    .comment("Whether the atmosphere (ambient sounds, light, fog and motion) is on.")
                    .define("atmosphereEnabled", true);
            // Defaults to HIGH, which together with the other defaults makes the untouched config
            // match the HIGH preset.
            atmosphereQuality = builder
                    .comment("How many atmosphere particles and light shafts are drawn.")
                    .defineEnum("atmosphereQuality", AtmosphereQuality.HIGH);
            curledFernDetail = builder
                    .comment("Detail level of the curled-fern model.")
                    .defineEnum("curledFernDetail", CurledFernDetail.FULL);
            effectsWithShaderPack = builder
                    .comment("Whether the visual effects stay on while a shader pack is active.")
                    .define("effectsWithShaderPack", false);
            builder.pop();

            builder.comment("Sound").push("sound");
            ambientInsects = builder
                    .comment("Ambient insect sounds.")
                    .define("ambientInsects", true);
            ambientWind = builder
                    .comment("Ambient wind sounds.")
                    .define("ambientWind", true);
            ambientCave = builder
                    .comment("Ambient cave sounds.")
                    .define("ambientCave", true);
            ambientUnderwater = builder
                    .comment("Ambient underwater sounds.")
                    .define("ambientUnderwater", true);
            builder.pop();

            builder.comment("Light").push("light");
            lightShafts = builder
                    .comment("Light shafts through the canopy.")
                    .define("lightShafts", true);
            canopyDapple = builder
                    .comment("Dappled light under the canopy.")
                    .define("canopyDapple", true);
            canopyLight = builder
                    .comment("Canopy light.")
                    .define("canopyLight", true);
            clouds = builder
                    .comment("The mod's clouds.")
                    .define("clouds", true);
            builder.pop();

            builder.comment("Fog").push("fog");
            fog = builder
                    .comment("Corruption fog.")
                    .define("fog", true);
            fogDetail = builder
                    .comment("Extra detail in the corruption fog.")
                    .define("fogDetail", true);
            builder.pop();

            builder.comment("Motion").push("motion");
            motes = builder
                    .comment("Floating motes.")
                    .define("motes", true);
            critters = builder
                    .comment("Ambient critters.")
                    .define("critters", true);
            leafSway = builder
                    .comment("Swaying leaves.")
                    .define("leafSway", true);
            waterLife = builder
                    .comment("Life in the water.")
                    .define("waterLife", true);
            builder.pop();

            builder.comment("Underwater").push("underwater");
            underwater = builder
                    .comment("Underwater effects.")
                    .define("underwater", true);
            builder.pop();

            builder.comment("Cave").push("cave");
            caveLight = builder
                    .comment("Cave light.")
                    .define("caveLight", true);
            glowBloom = builder
                    .comment("Bloom around glowing blocks.")
                    .define("glowBloom", true);
            surfaceBump = builder
                    .comment("Bumpy surface shading.")
                    .define("surfaceBump", true);
            simpleAo = builder
                    .comment("Screen-space ambient occlusion.")
                    .define("simpleAo", true);
            builder.pop();

            builder.comment("Watched").push("watched");
            // Limited to 0 through 100 with a default of 100, the full size.
            gazeEyeScale = builder
                    .comment("Size of the gaze eyes at the screen edge, in percent.")
                    .defineInRange("gazeEyeScale", 100, 0, 100);
            gazeInnerEyes = builder
                    .comment("Inner eyes of the gaze edge.")
                    .define("gazeInnerEyes", true);
            gazePulse = builder
                    .comment("Pulse of the gaze edge.")
                    .define("gazePulse", true);
            builder.pop();

            builder.comment("Horde").push("horde");
            crowdGpuSkinning = builder
                    .comment("Whether crowds are skinned on the GPU.")
                    .define("crowdGpuSkinning", true);
            hordeLook = builder
                    .comment("How far horde mobs are drawn: sprites and models, sprites only or models only.")
                    .defineEnum("hordeLook", HordeLook.COMBINED);
            hordeModelFarBlocks = builder
                    .comment("Distance beyond which the combined look draws horde mobs as sprites.")
                    .defineInRange("hordeModelFarBlocks", 128, 0, 1024);
            // This last pop closes the horde table and leaves the builder at the root, which
            // configure needs in order to build the spec.
            builder.pop();
        }
    }
}
