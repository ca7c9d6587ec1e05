// Stand-in for GeckoLib 4's software.bernie.geckolib.core.object.DataTicket (plain host stand-in, not the real class).
package software.bernie.geckolib.core.object;

import java.util.Objects;

/** A typed key for data attached to an animation state or manager. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public String id() { return id; }

    public Class<? extends D> objectType() { return objectType; }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataTicket<?> other && id.equals(other.id) && objectType == other.objectType;
    }

    @Override
    public int hashCode() { return Objects.hash(id, objectType); }
}
