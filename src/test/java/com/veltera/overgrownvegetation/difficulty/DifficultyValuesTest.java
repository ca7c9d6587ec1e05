/*
 * Sets every DifficultySetting to its maximum on one DifficultyValues, saves it, loads the saved
 * form back, and compares the overrides with an EnumMap of expected values. A setting saved under
 * another setting's name would show up as a missing or wrong entry.
 */
package com.veltera.overgrownvegetation.difficulty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Each difficulty setting stands under one name and survives a save and load. */
class DifficultyValuesTest {

    @Test
    void everySettingComesBackFromASaveUnderItsOwnName() {
        DifficultyValues values = new DifficultyValues();
        Map<DifficultySetting, Double> expected = new EnumMap<>(DifficultySetting.class);
        for (DifficultySetting setting : DifficultySetting.values()) {
            values.set(setting, setting.max());
            // The expected value also goes through clamp, so the map holds what the setting's
            // maximum becomes after clamping.
            expected.put(setting, setting.clamp(setting.max()));
        }
        // MOB_ATTACK is set a second time, to 2.5 instead of its maximum, so the load must keep
        // the later value.
        values.set(DifficultySetting.MOB_ATTACK, 2.5);
        expected.put(DifficultySetting.MOB_ATTACK, 2.5);
        assertEquals(expected, DifficultyValues.load(values.save()).overrides());
    }
}
