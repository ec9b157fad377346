// Stand-in for GeckoLib's DataTicket: plain, only what the mod calls (see README).
package software.bernie.geckolib.constant.dataticket;

/** A typed key for extra data handed to animation state handlers and models. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public String id() {
        return this.id;
    }

    public Class<? extends D> objectType() {
        return this.objectType;
    }

    @Override
    public String toString() {
        return "DataTicket{" + this.id + "}";
    }
}
