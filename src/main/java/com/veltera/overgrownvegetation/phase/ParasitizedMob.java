package com.veltera.overgrownvegetation.phase;

/**
 * Marker for parasitized mobs. The overgrown wild-spawn filter never touches
 * them.
 */
public interface ParasitizedMob {
}
