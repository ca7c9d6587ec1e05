// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.Brain (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** Memories by type. Only registered types keep values; the stand-in brain runs no behaviours. */
public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
    /**
     * Holds bare values that never expire, whereas Minecraft wraps each memory with an expiry
     * time.
     */
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain() { }
    public Brain(java.util.Collection<? extends MemoryModuleType<?>> registered) { for (MemoryModuleType<?> t : registered) memories.put(t, Optional.empty()); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { Optional<?> v = memories.get(type); return v == null ? Optional.empty() : (Optional<U>) v; }
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) { return getMemory(type); }
    public <U> void setMemory(MemoryModuleType<U> type, U value) { if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value)); }
    public <U> void m_21879_(MemoryModuleType<U> type, U value) { setMemory(type, value); }
    public <U> void eraseMemory(MemoryModuleType<U> type) { setMemory(type, null); }
    public <U> void m_21936_(MemoryModuleType<U> type) { eraseMemory(type); }
    public boolean hasMemoryValue(MemoryModuleType<?> type) { return getMemory(type).isPresent(); }
    public boolean m_21874_(MemoryModuleType<?> type) { return hasMemoryValue(type); }
    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> v = memories.get(type);
        if (v == null) return false;
        return status == MemoryStatus.REGISTERED || (status == MemoryStatus.VALUE_PRESENT) == v.isPresent();
    }
    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) { return checkMemory(type, status); }
    public Map<MemoryModuleType<?>, Optional<?>> getMemories() { return memories; }
    public Map<MemoryModuleType<?>, Optional<?>> m_147339_() { return getMemories(); }
    /** Stops the running behaviours (the stand-in brain runs none). */
    public void stopAll(ServerLevel level, net.minecraft.world.entity.LivingEntity owner) { }
    public void m_21933_(ServerLevel level, net.minecraft.world.entity.LivingEntity owner) { stopAll(level, owner); }
    /** A new brain with this one's memories and no behaviours. */
    public Brain<E> copyWithoutBehaviors() { Brain<E> copy = new Brain<>(); copy.memories.putAll(memories); return copy; }
    public Brain<E> m_21973_() { return copyWithoutBehaviors(); }
    /** Removes all behaviours (the stand-in brain has none). */
    public void removeAllBehaviors() { }
    public void m_147343_() { removeAllBehaviors(); }
}
