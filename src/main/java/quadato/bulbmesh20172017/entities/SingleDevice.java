/*
 * Extends a mesh device with the ids of the groups it belongs to and a bit mask of the models it
 * supports. The group list belongs to the object and is handed out for in-place edits, while
 * getGroupMembershipValues returns a filtered copy for reading.
 */
package quadato.bulbmesh20172017.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A single device of the mesh, with the groups it belongs to and the models it supports.
 *
 */
public class SingleDevice extends Device {
    private final List<Integer> groupMembership = new ArrayList<>();
    /** Bit n set when model n is supported. */
    private long modelSupport;

    public SingleDevice(int id, String name, String type, long modelSupport) {
        super(id, name, type);
        this.modelSupport = modelSupport;
    }

    /**
     * The device's own list of group ids. Callers edit it in place.
     */
    public List<Integer> getGroupMembership() {
        return groupMembership;
    }

    /**
     * A new list of the distinct non-zero group ids the device belongs to.
     */
    public List<Integer> getGroupMembershipValues() {
        List<Integer> values = new ArrayList<>();
        for (Integer group : groupMembership) {
            // Slots holding null or 0 are skipped as empty, and a duplicate keeps its first place;
            // for example [3, 0, 3, 5] gives [3, 5].
            if (group != null && group != 0 && !values.contains(group)) {
                values.add(group);
            }
        }
        return values;
    }

    public long getModelSupport() {
        return modelSupport;
    }

    /**
     * @param model Model number: 20 light, 21 socket.
     * @return True when bit model of the model support is set.
     */
    public boolean isModelSupported(int model) {
        // Shifting 1L rather than 1 makes the mask 64 bits wide, so models up to 63 can be tested;
        // model 20 tests 0x100000.
        return (modelSupport & (1L << model)) != 0;
    }
}
