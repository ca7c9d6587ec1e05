// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityDispatcher (plain host stand-in, not the real class).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/** Asks the attached providers in turn; saves and loads those that are serializable, each under its id. */
public final class CapabilityDispatcher implements ICapabilitySerializable<CompoundTag> {
    private final ICapabilityProvider[] caps;
    private final List<INBTSerializable<Tag>> writers = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    /**
     * Takes only the provider map; Forge's dispatcher also takes the invalidation listeners
     * gathered at attach time and can take a parent provider asked first, neither of which this
     * stub has.
     */
    @SuppressWarnings("unchecked")
    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> list) {
        List<ICapabilityProvider> providers = new ArrayList<>();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : list.entrySet()) {
            providers.add(e.getValue());
            if (e.getValue() instanceof INBTSerializable<?> ser) {
                writers.add((INBTSerializable<Tag>) ser);
                names.add(e.getKey().toString());
            }
        }
        this.caps = providers.toArray(new ICapabilityProvider[0]);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider c : caps) {
            LazyOptional<T> ret = c.getCapability(cap, side);
            if (ret == null) throw new IllegalStateException("Provider " + c.getClass().getName() + " returned null from getCapability");
            if (ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        for (int i = 0; i < writers.size(); i++) {
            nbt.m_128365_(names.get(i), writers.get(i).serializeNBT());
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        for (int i = 0; i < writers.size(); i++) {
            if (nbt.m_128441_(names.get(i))) {
                writers.get(i).deserializeNBT(nbt.m_128423_(names.get(i)));
            }
        }
    }
}
