package quadato.bulbmesh20172017.listeners;

import java.util.UUID;

/**
 * Callbacks reporting progress and results while associating a device.
 */
public interface AssociationListener {

    void associationProgress(int progress, String error);
    void deviceAssociated(boolean success, String data);
    void newAppearance(int deviceId, byte[] appearenceData, String data);
    void newUuid(UUID uuid, int flags, int companyId, int deviceType);

}
