/*
 * Holds a device's power state for the POWER state type, starting at OFF; the copy constructor
 * copies the base state and the power value, and deepCopy returns such a copy.
 */
package quadato.bulbmesh20172017;

import com.csr.mesh.PowerModelApi;

public class PowState extends DeviceState {
    PowerModelApi.PowerState mPowerState;

    public PowState() {
        mPowerState = PowerModelApi.PowerState.OFF;
    }

    public PowState(PowState deviceState) {
        super(deviceState);
        mPowerState = deviceState.mPowerState;
    }

    @Override
    public DeviceState deepCopy() {
        PowState deviceState = new PowState(this);
        deviceState.mPowerState = mPowerState;
        return deviceState;
    }

    @Override
    public StateType getType() {
        return StateType.POWER;
    }

    public PowerModelApi.PowerState getPowerState() {
        return mPowerState;
    }

    public void setPowerState(PowerModelApi.PowerState powerState) {
        mPowerState = powerState;
    }
}
