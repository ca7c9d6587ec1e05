/*
 * Records a set of packed block positions as one 4096-bit bitmap per section, created on first add
 * and never removed. Both add and contains find the bitmap through bits, which caches the last
 * section hit so consecutive positions in one section skip the map lookup.
 */
package com.veltera.overgrownvegetation.wall;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

 final class CellSet {
        private final Long2ObjectOpenHashMap<long[]> sections = new Long2ObjectOpenHashMap<>();
        private long lastKey = Long.MIN_VALUE;
        private long[] lastBits;
        private int size;

        private long[] bits(long pos, boolean create) {
            long key = SectionPos.m_123209_(BlockPos.m_121983_(pos) >> 4, BlockPos.m_122008_(pos) >> 4, BlockPos.m_122015_(pos) >> 4);
            // The null check matters before any hit, when lastBits is still unset.
            if (key == lastKey && lastBits != null) return lastBits;
            long[] bits = sections.get(key);
            if (bits == null && create) {
                bits = new long[64]; // One bit for each of the 4096 cells in a section.
                sections.put(key, bits);
            }
            // Only found bitmaps are cached, so a miss never caches null.
            if (bits != null) {
                lastKey = key;
                lastBits = bits;
            }
            return bits;
        }

        /**
         * Packs each coordinate's low four bits into 0..4095; low bits 1, 2, 3 give 256+32+3 =
         * 291.
         */
        private static int index(long pos) {
            return ((BlockPos.m_122008_(pos) & 15) << 8)
                    | ((BlockPos.m_122015_(pos) & 15) << 4)
                    | (BlockPos.m_121983_(pos) & 15);
        }

        boolean contains(long pos) {
            long[] bits = bits(pos, false);
            if (bits == null) return false;
            int index = index(pos);
            // Cell 291 sits in word 4, bit 35.
            return (bits[index >>> 6] & (1L << (index & 63))) != 0L;
        }

        boolean add(long pos) {
            long[] bits = bits(pos, true);
            int index = index(pos);
            long bit = 1L << (index & 63);
            // Duplicates return false without incrementing size.
            if ((bits[index >>> 6] & bit) != 0L) return false;
            bits[index >>> 6] |= bit;
            size++;
            return true;
        }

        int size() {
            return size;
        }

        boolean isEmpty() {
            return size == 0;
        }

        int sectionCount() {
            return sections.size();
        }
    }
