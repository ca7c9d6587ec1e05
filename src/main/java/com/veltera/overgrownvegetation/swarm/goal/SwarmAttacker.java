package com.veltera.overgrownvegetation.swarm.goal;

/** A mob that can play the swarm's block-strike animation. Decouples the block-strike AI from
 * concrete mob hierarchies. */
public interface SwarmAttacker {
    /** Trigger the entity's attack animation clip (if one exists). */
    void playAttackAnimation();
}
