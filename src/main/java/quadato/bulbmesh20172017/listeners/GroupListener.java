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
     * @param connHandle        the device for which group update occured.
     * @param isGroupUpdated    true if the group numbers instead of group names are updated.
     * @param macAddress        the MAC address of the device.
     */
    void groupsUpdated(int connHandle, boolean isGroupUpdated, String macAddress);
}
