/*
 * Holds one mesh device or group as the lists show it: its id and name, its kind, its power state,
 * an online flag and a count of status requests left unanswered. The copy constructor carries
 * every field across, so a caller can change a snapshot without touching the original.
 */
package quadato.bulbmesh20172017.entities;

/**
 * A device or group of the mesh, with the state the lists show. A new one is online.
 *
 */
public class Device {
    /** "Light" or "Socket". */
    public String deviceType;
    public boolean isON;
    /** When the last power command was sent, in ms. */
    public long sendtime;
    public boolean online = true;

    private int id;
    private String name;
    /** Status requests left unanswered in a row. */
    private int msgnum;

    public Device(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Device(int id, String name, String type) {
        this(id, name);
        this.deviceType = type;
    }

    /**
     * Goes through the three-argument constructor first, then copies the state fields one by one;
     * a field added later must be copied here too, or copies lose it.
     */
    public Device(Device other) {
        this(other.id, other.name, other.deviceType);
        isON = other.isON;
        online = other.online;
        msgnum = other.msgnum;
        sendtime = other.sendtime;
    }

    public int getDeviceId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setIsOnline(boolean online) {
        this.online = online;
    }

    public int getMsgnum() {
        return msgnum;
    }

    public void setMsgnum(int msgnum) {
        this.msgnum = msgnum;
    }
}
