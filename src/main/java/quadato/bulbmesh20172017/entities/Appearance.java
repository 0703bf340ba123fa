/*
 * Pairs the raw appearance bytes an unassociated device advertises with its short name; both are
 * set once by the constructor, and only the name can be read back.
 */
package quadato.bulbmesh20172017.entities;

/**
 * The appearance a device advertises while it is not associated.
 *
 */
public class Appearance {
    private byte[] appearance;
    private String shortName;

    public Appearance(byte[] appearance, String shortName) {
        this.appearance = appearance;
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }
}
