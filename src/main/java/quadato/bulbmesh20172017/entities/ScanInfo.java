/*
 * Describes a bridge seen while scanning: its name, address and signal strength, the Bluetooth
 * device to connect to, and whether it is selected in a list. Sorting a list of these puts the
 * strongest signal first.
 */
package quadato.bulbmesh20172017.entities;

import android.bluetooth.BluetoothDevice;

/**
 * A bridge found while scanning. Sorts the strongest signal first.
 *
 */
public class ScanInfo implements Comparable<ScanInfo> {
    public String name;
    public String address;
    public int rssi;

    private BluetoothDevice bridgeDevice;
    private boolean select;

    public ScanInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public BluetoothDevice getBridgeDevice() {
        return bridgeDevice;
    }

    public void setBridgeDevice(BluetoothDevice bridgeDevice) {
        this.bridgeDevice = bridgeDevice;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public int compareTo(ScanInfo other) {
        // The arguments are swapped so that the higher rssi sorts first; for example -40 comes
        // before -70.
        return Integer.compare(other.rssi, rssi);
    }
}
