package com.veltera.overgrownvegetation.client.atmosphere.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.client.atmosphere.Wind;

import org.junit.jupiter.api.Test;

/** The wind sound hears the wind around the listener on the ground, not above and below it. */
class WindSoundModelTest {

    @Test
    void windBlowingSouthOfTheListenerIsHeardFromTheSouth() {
        // Calm at the listener and to the north, a gale from 10 blocks south on.
        Wind south = new Wind() {
            @Override public double strength(double x, double y, double z) { return z - 2000 > 10 ? 1.0 : 0.0; }
            @Override public void velocity(double x, double y, double z, double[] out) {
                out[0] = 0;
                out[1] = 0;
            }
            @Override public double dirX() { return 1; }
            @Override public double dirZ() { return 0; }
        };
        WindSoundModel model = new WindSoundModel(0.2);
        model.compute(south, 3200, 64, 2000);
        assertEquals(1.0, model.dirZ, 1e-6, "far wind direction, z");
        assertEquals(0.0, model.dirX, 1e-6, "far wind direction, x");
    }
}
