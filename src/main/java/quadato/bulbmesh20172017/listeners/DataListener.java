/*
 * Callbacks deliver bytes from an address, a group address, or a UI timeout.
 */
package quadato.bulbmesh20172017.listeners;

public interface DataListener {

    void dataReceived(int address, byte[] data);

    void dataGroupReceived(int address);

    void UITimeout();
}
