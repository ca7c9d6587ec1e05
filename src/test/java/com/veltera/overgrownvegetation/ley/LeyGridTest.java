/*
 * A network is filled by hand with one producer and two consumers built from a small
 * IEnergyStorage stub. A single transfer must then move energy, and some of it must reach the
 * consumer whose room is Integer.MAX_VALUE, which sits beside a consumer with room for 100.
 */
package com.veltera.overgrownvegetation.ley;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** A wire network moves energy from producers to consumers. */
class LeyGridTest {

    @Test
    void aConsumerWithUnlimitedRoomStillGetsEnergy() {
        LeyGrid.Network n = new LeyGrid.Network();
        Store consumer = new Store(0, Integer.MAX_VALUE);
        n.producers.add(new Store(500, 0));
        n.consumers.add(consumer);
        n.consumers.add(new Store(0, 100));
        assertTrue(n.transfer() > 0);
        assertTrue(consumer.energy > 0);
    }

    /** A storage with some energy to give and some room to take. */
    private static final class Store implements IEnergyStorage {
        /**
         * energy is what the store holds and room is what it can still take; receiving moves
         * amount from room into energy.
         */
        int energy, room;

        Store(int energy, int room) {
            this.energy = energy;
            this.room = room;
        }

        @Override public int receiveEnergy(int max, boolean simulate) {
            int n = Math.min(max, room);
            if (!simulate) { room -= n; energy += n; }
            return n;
        }

        @Override public int extractEnergy(int max, boolean simulate) {
            int n = Math.min(max, energy);
            if (!simulate) energy -= n;
            return n;
        }

        @Override public int getEnergyStored() { return energy; }
        /**
         * The sum is taken as a long and clamped: with energy 5 and room Integer.MAX_VALUE it
         * would be 2147483652, past the int range, so 2147483647 is returned.
         */
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, (long) energy + room); }
        /**
         * A store with no room counts as a giver and any store with room as a taker, so here the
         * producer only gives and both consumers only take.
         */
        @Override public boolean canExtract() { return room == 0; }
        @Override public boolean canReceive() { return room > 0; }
    }
}
