package com.veltera.overgrownvegetation.client.difficulty;

import com.veltera.overgrownvegetation.difficulty.DifficultyValues;

/**
 * The create-world screen's half of the handoff with {@link WorldDifficultyScreen}.
 */
public interface CreateWorldDifficultyDraft {
    /** The difficulty draft edited on the create-world screen. */
    DifficultyValues overgrownvegetation$difficultyDraft();
}
