/*
 * Holds one scan result for the add-device screen: UUID, signal strength, hash, TTL, a selection
 * flag and an optional appearance. It counts as current for 15 s after it was created or last
 * marked seen with updated.
 */
package quadato.bulbmesh20172017.entities;

/**
 * A device found while scanning for new devices.
 *
 */
public class AddDeviceScanInfo {
    /** How long an entry stays valid after it was last seen, in ms. */
    private static final long VALID_TIME_MS = 15000;

    public String uuid;
    public int rssi;
    public int uuidHash;
    public int ttl;
    public boolean isChoose;
    public Appearance appearance;

    /** When it was last seen, in ms. */
    private long lastSeen;

    public AddDeviceScanInfo(String uuid, int rssi, int uuidHash, int ttl) {
        this.uuid = uuid;
        this.rssi = rssi;
        this.uuidHash = uuidHash;
        this.ttl = ttl;
        updated();
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    /**
     * Marks it seen now.
     */
    public void updated() {
        // Called again on each new sighting to restart the 15 s window.
        lastSeen = System.currentTimeMillis();
    }

    /**
     * @return True while it was seen within the last 15 s.
     */
    public boolean isInfoValid() {
        // With lastSeen at 1000, a check at 15999 is still valid, while one at 16000 is not.
        return System.currentTimeMillis() - lastSeen < VALID_TIME_MS;
    }
}
