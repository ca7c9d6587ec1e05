package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.g1.skill.G1BowShotGoal;
import com.veltera.overgrownvegetation.entity.g1.skill.G1TechniqueGoal;

/**
 * Builds the skeleton's bow shot technique for {@link DevelopedParasitized}.
 */
public class G1BowShotGoalHolder {

    public G1TechniqueGoal create(DevelopedParasitized mob) {
        return new G1BowShotGoal(mob);
    }
}
