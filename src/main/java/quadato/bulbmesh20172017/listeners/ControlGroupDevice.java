package quadato.bulbmesh20172017.listeners;

/**
 * Interface to control device or a group.
 *
 */
public interface ControlGroupDevice {

    /**
     * Turns the device given by ID with an ON command.
     *
     * @param deviceId  the ID of the device to turn with an ON command.
     */
    void controlDevice(int deviceId);

    /**
     * Turns the group given by ID with an ON command.
     * @param groupId   the ID of the group to turn with an ON command.
     */
    void controlGroup(int groupId);
}
