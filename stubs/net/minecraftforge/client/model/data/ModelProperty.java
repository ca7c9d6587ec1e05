// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.data.ModelProperty (plain host stand-in, not the real class).
package net.minecraftforge.client.model.data;

/** A key into ModelData; compared by identity. */
public class ModelProperty<T> {
}
