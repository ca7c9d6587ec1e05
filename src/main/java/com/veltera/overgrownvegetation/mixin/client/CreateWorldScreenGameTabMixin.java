/*
 * Wraps each RowHelper.addChild call in the constructor of CreateWorldScreen's GameTab. A
 * CycleButton whose m_168883_ is a Difficulty is replaced in the grid by a horizontal LinearLayout
 * holding that button and ClientWorldDifficulty.createWorldButton. Every other widget is added
 * unchanged.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.client.difficulty.ClientWorldDifficulty;

import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LayoutSettings;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.world.Difficulty;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$GameTab")
public abstract class CreateWorldScreenGameTabMixin {
    /** Places the difficulty settings button in one row beside the vanilla difficulty button. */
    @WrapOperation(
            method = "<init>",
            at = @At(
                       value = "INVOKE",
                       target = "Lnet/minecraft/client/gui/layouts/GridLayout$RowHelper;"
                       + "addChild(Lnet/minecraft/client/gui/layouts/LayoutElement;"
                       + "Lnet/minecraft/client/gui/layouts/LayoutSettings;)"
                       + "Lnet/minecraft/client/gui/layouts/LayoutElement;"))
    private LayoutElement overgrownvegetation$addDifficultyButton(GridLayout.RowHelper grid, LayoutElement widget,
                                                                  LayoutSettings settings,
                                                                  Operation<LayoutElement> add) {
        // Any widget that is not a CycleButton, or whose m_168883_ is not a Difficulty, passes
        // straight to the original addChild with its settings.
        if (!(widget instanceof CycleButton<?> cycle) || !(cycle.m_168883_() instanceof Difficulty)) return add.call(grid,
                widget, settings);
        int gap = 4;
        // Builds the row from the button's m_5711_ and m_93694_ before the button is narrowed, so
        // the row takes the values the button had.
        LinearLayout row = new LinearLayout(cycle.m_5711_(), cycle.m_93694_(), LinearLayout.Orientation.HORIZONTAL);
        // Passes m_5711_ minus 20 minus the gap to m_93674_. For example, 150 becomes 150 - 20 - 4
        // = 126.
        cycle.m_93674_(cycle.m_5711_() - 20 - gap);
        row.m_264406_(cycle);
        row.m_264406_(ClientWorldDifficulty.createWorldButton());
        // The grid receives the row in place of the button, under the same layout settings.
        add.call(grid, row, settings);
        // Returns the cycle button, not the row, so the caller's result is still the difficulty
        // button. The wrapped call's own result is discarded.
        return cycle;
    }
}
