/*
 * Pairs a SingleDevice with a checked flag for a list with check marks; the device starts as null
 * and the flag as false.
 */
package quadato.bulbmesh20172017;

import quadato.bulbmesh20172017.entities.SingleDevice;

/**
 * A device of a list with a check mark.
 *
 */
public class CheckedListItem {
    private SingleDevice device;
    private boolean checked;

    public SingleDevice getDevice() {
        return device;
    }

    public void setDevice(SingleDevice device) {
        this.device = device;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
