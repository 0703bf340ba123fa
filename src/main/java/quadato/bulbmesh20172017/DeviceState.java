/*
 * Abstract base for device states: each subclass reports its StateType, of which only POWER
 * exists, and supplies deepCopy.
 */
package quadato.bulbmesh20172017;

/**
 * Base of the states a device reports.
 *
 */
public abstract class DeviceState {

    public enum StateType {
        POWER
    }

    public DeviceState() {
    }

    /**
     * The copy constructor takes nothing from its argument, as the base has no fields.
     */
    public DeviceState(DeviceState deviceState) {
    }

    public abstract DeviceState deepCopy();

    public abstract StateType getType();
}
