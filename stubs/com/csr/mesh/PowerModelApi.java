/*
 * STAND-IN: not the Bluetooth mesh library. It stands in for that library and the bulbs and plugs it
 * talks to (no registry serves it); see MeshService and the README.
 */
package com.csr.mesh;

/**
 * Power of a mesh device or group.
 */
public class PowerModelApi {

    public enum PowerState { OFF, ON }

    /**
     * Switches the device, or every member of the group, with this id through the running MeshService.
     * An acknowledged command is answered with the device's state.
     */
    public static void setState(int deviceId, PowerState state, boolean acknowledged) {
        if (MeshService.sService != null) {
            MeshService.sService.setPower(deviceId, state == PowerState.ON, acknowledged);
        }
    }
}
