/*
 * A Feature that places the structure template named in its Config at the feature origin moved by
 * the configured offset, with a random rotation when asked. It returns false when the template
 * lookup comes back empty. Otherwise it returns the result of the template's placement call.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * 木の構造テンプレート(.nbt)をそのまま置くだけの Feature。
 */
public class StructureTreeFeature extends Feature<StructureTreeFeature.Config> {

    public StructureTreeFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        // The world from context.m_159774_() is narrowed to a ServerLevel only for the template
        // lookup. The template is placed into the unconverted world.
        ServerLevel level = context.m_159774_().m_6018_();
        Optional<StructureTemplate> optionalTemplate = level.m_215082_().m_230407_(context.m_159778_().structure());
        if (optionalTemplate.isEmpty()) {
            // テンプレートが見つからなければ失敗扱い。
            return false;
        }
        RandomSource random = context.m_225041_();
        BlockPos placeAt = context.m_159777_().m_121955_(context.m_159778_().offset());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74392_(true)
                // ストラクチャーブロックは置かない。
                .m_74383_(BlockIgnoreProcessor.f_74048_);
        // A rotation is drawn from the feature's random only when randomizeRotation is true.
        // Otherwise no rotation is set on the settings.
        if (context.m_159778_().randomizeRotation()) {
            settings.m_74379_(Rotation.m_221990_(random));
        }
        // placeAt is passed for both position arguments, with flag 3, and the boolean from the
        // placement becomes the feature's result.
        return optionalTemplate.get().m_230328_(context.m_159774_(), placeAt, placeAt, settings, random, 3);
    }

    /**
     * @param offset 原点から置く位置までのずれ(既定は 0)。
     */
    public record Config(ResourceLocation structure, BlockPos offset, boolean randomizeRotation) implements FeatureConfiguration {

        /**
         * Only structure is required. A missing offset decodes to BlockPos.f_121853_ and a missing
         * randomize_rotation to true.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceLocation.f_135803_.fieldOf("structure").forGetter(Config::structure),
                BlockPos.f_121852_.optionalFieldOf("offset", BlockPos.f_121853_).forGetter(Config::offset),
                Codec.BOOL.optionalFieldOf("randomize_rotation", true).forGetter(Config::randomizeRotation)
        ).apply(instance, Config::new));
    }
}
