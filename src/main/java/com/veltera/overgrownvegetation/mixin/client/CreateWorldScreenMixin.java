/*
 * Gives each CreateWorldScreen a DifficultyValues draft, exposed through
 * CreateWorldDifficultyDraft so other screen code can fill it. After createNewWorldDirectory
 * returns, a present storage access and a non-empty draft lead WorldDifficultyData.writeInitial to
 * store the draft under the path m_197394_ gives for Level.f_46428_.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.difficulty.CreateWorldDifficultyDraft;
import com.veltera.overgrownvegetation.difficulty.DifficultyValues;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreateWorldScreen.class)
public abstract class CreateWorldScreenMixin implements CreateWorldDifficultyDraft {
    /**
     * The field is final and created with the screen, so every caller of the draft getter edits
     * this one instance for the screen's lifetime.
     */
    @Unique
    private final DifficultyValues overgrownvegetation$difficulty = new DifficultyValues();

    @Override
    public DifficultyValues overgrownvegetation$difficultyDraft() {
        return overgrownvegetation$difficulty;
    }

    @Inject(method = "createNewWorldDirectory", at = @At("RETURN"))
    private void overgrownvegetation$writeDifficulty(CallbackInfoReturnable<Optional<LevelStorageSource.LevelStorageAccess>> returned) {
        Optional<LevelStorageSource.LevelStorageAccess> access = returned.getReturnValue();
        // A null return, an empty Optional or an empty draft writes nothing, and the world is left
        // without these settings.
        if (access == null || access.isEmpty() || overgrownvegetation$difficulty.isEmpty()) return;
        try {
            WorldDifficultyData.writeInitial(access.get().m_197394_(Level.f_46428_), overgrownvegetation$difficulty);
        } catch (IOException | RuntimeException exception) {
            // IO and runtime failures are logged and not rethrown, so a failed write does not
            // break world creation.
            OvergrownVegetation.LOGGER.error("Could not write the Overgrown Vegetation settings into the new world", exception);
        }
    }
}
