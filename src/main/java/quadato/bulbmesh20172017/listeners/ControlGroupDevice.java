package quadato.bulbmesh20172017.listeners;

/**
 * Interface to control device or a group.
 *
 */
public interface ControlGroupDevice {

    /**
     * Turns the device at the given list position on or off.
     *
     * @param position  the position of the device in the list.
     */
    void controlDevice(int position);

    /**
     * Turns the group at the given list position on or off.
     * @param position  the position of the group in the list.
     */
    void controlGroup(int position);
}
