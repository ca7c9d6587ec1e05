package com.veltera.overgrownvegetation.swarm.goal;

/** A mob that can signal the swarm AI about approach obstacles. Decouples the AI from concrete
 * mob hierarchies. */
public interface SwarmApproachHandler {
    /** Called when the approach goal detects this mob is blocked. */
    void noteSwarmApproachBlocked();

    /** Called after repeated blocked cycles indicate the mob cannot reach its target. */
    void noteSwarmApproachExhausted();

    /** Whether the mob is currently clinging. */
    boolean isClinging();
}
