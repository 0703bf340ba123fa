package quadato.bulbmesh20172017.listeners;

public interface InfoListener {
    //    @macAddress  mac address or passkey (4 chars) depending on dmistate+
    void onDeviceInfoReceived(
            byte[] macAddress,
            byte[] model,
            byte[] firmwareVersion,
            int major,
            int minor,
            int step,
            boolean isSensor);

    //    @param status true if login is successful, else false
    void onDeviceConfigReceived(boolean status);

    /**
     * Reports only the version numbers, without the identifying fields that onDeviceInfoReceived
     * carries.
     */
    void onFirmwareVersion(int major, int minor, int step, boolean isSensor);
}
