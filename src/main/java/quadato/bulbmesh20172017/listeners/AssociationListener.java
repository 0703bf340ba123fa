/*
 * Declares association callbacks: progress with error text, the final outcome, and appearance and
 * UUID details, both carrying a UUID hash.
 */
package quadato.bulbmesh20172017.listeners;

import java.util.UUID;

public interface AssociationListener {

    void associationProgress(int progress, String error);
    void deviceAssociated(boolean success, String message);
    void newAppearance(int uuidHash, byte[] appearance, String shortName);
    void newUuid(UUID uuid, int uuidHash, int rssi, int ttl);

}
