/*
 * A single no-argument callback, signalling that association has started.
 */
package quadato.bulbmesh20172017.listeners;

public interface AssociationStartedListener {
    void associationStarted();
}
