package quadato.bulbmesh20172017.listeners;

/**
 * To be called when GROUP NOTIFICATION is received.
 * Using API getDeviceGroups need to get updated groups list.
 *
 */
public interface GroupListener {

    /**
     * Called when Group notification is received.
     *
     * @param deviceId          the device for which group update occured.
     * @param success           true if the device took the new group numbers.
     * @param message           the error text when it did not, else null.
     */
    void groupsUpdated(int deviceId, boolean success, String message);
}
