// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.ICapabilityProviderImpl (plain host stand-in, not the real class).
package net.minecraftforge.common.capabilities;

public interface ICapabilityProviderImpl<B extends ICapabilityProviderImpl<B>> extends ICapabilityProvider {
}
