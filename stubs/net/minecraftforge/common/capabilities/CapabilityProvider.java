// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityProvider (plain host stand-in, not the real class).
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of the game objects that carry capabilities (entities, block entities, chunks, levels, stacks).
 * The capabilities are gathered through AttachCapabilitiesEvent on the game bus, at the latest on first
 * use; a subclass may gather them earlier with gatherCapabilities().
 */
public abstract class CapabilityProvider<B extends ICapabilityProviderImpl<B>> implements ICapabilityProviderImpl<B> {
    private final Class<B> baseClass;
    private CapabilityDispatcher capabilities;
    private boolean gathered;
    private boolean valid = true;
    private CompoundTag pendingCaps;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** The object the capabilities are attached to: this provider itself. */
    @SuppressWarnings("unchecked")
    B getProvider() {
        return (B) this;
    }

    protected final void gatherCapabilities() {
        if (gathered) return;
        gathered = true;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, getProvider());
        MinecraftForge.EVENT_BUS.post(event);
        capabilities = event.getCapabilities().isEmpty() ? null : new CapabilityDispatcher(event.getCapabilities());
        if (pendingCaps != null && capabilities != null) capabilities.deserializeNBT(pendingCaps);
        pendingCaps = null;
    }

    protected final CapabilityDispatcher getCapabilities() {
        gatherCapabilities();
        return capabilities;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        CapabilityDispatcher disp = getCapabilities();
        return !valid || disp == null ? LazyOptional.empty() : disp.getCapability(cap, side);
    }

    /** The capabilities' saved form (null when none is serializable). */
    protected final CompoundTag serializeCaps() {
        CapabilityDispatcher disp = getCapabilities();
        return disp == null ? null : disp.serializeNBT();
    }

    protected final void deserializeCaps(CompoundTag tag) {
        if (!gathered) {
            pendingCaps = tag;
            return;
        }
        if (capabilities != null) capabilities.deserializeNBT(tag);
    }

    public void invalidateCaps() {
        valid = false;
    }

    public void reviveCaps() {
        valid = true;
    }

    /**
     * A capability provider kept as a field, for game objects that cannot extend CapabilityProvider: the
     * capabilities are attached to the owner, which hands its capability queries to this field.
     */
    public static class AsField<B extends ICapabilityProviderImpl<B>> extends CapabilityProvider<B> {
        private final B owner;

        public AsField(Class<B> baseClass, B owner) {
            super(baseClass);
            this.owner = owner;
        }

        @Override
        B getProvider() {
            return owner;
        }

        public CompoundTag serializeInternal() {
            return serializeCaps();
        }

        public void deserializeInternal(CompoundTag tag) {
            deserializeCaps(tag);
        }
    }
}
