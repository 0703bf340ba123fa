/*
 * Each constructor passes its arguments unchanged to the matching Device constructor; this
 * subclass adds no fields or behavior.
 */
package quadato.bulbmesh20172017.entities;

/**
 * Represents a group device.
 *
 */
public class GroupDevice extends Device {

    public GroupDevice(int id, String name) {
        super(id, name);
    }

    public GroupDevice(int id, String name, String type) {
        super(id, name, type);
    }

    public GroupDevice(GroupDevice group) {
        super(group);
    }
}
