/*
 * Holds the app's network settings as plain fields that mirror one stored row, each with a getter
 * and a setter that do no checks. Every number starts at 0 and the key starts at null until it is
 * set, so ranges such as the listening mode's 0 to 2 are left for callers to enforce.
 */
package quadato.bulbmesh20172017.entities;

/**
 * The network settings of the app, stored as one row.
 *
 */
public class Setting {
    /** Stands for "whatever setting is stored". */
    public static final int UNKNOWN_ID = -1;

    /**
     * Key of the stored row; callers that don't know it pass UNKNOWN_ID instead.
     */
    private int id;
    /** Null until set. */
    private String networkKey;
    private int hostControllerID;
    private int retryInterval;
    private int retryCount;
    /** 0 scan, 1 scan and notification, 2 notification. */
    private int listeningMode;
    /** Bridges to connect to by itself: 0 manual, 1, 2. */
    private int concurrentConnections;
    /**
     * Time to live for messages sent into the mesh; it goes unchecked, like the other numbers.
     */
    private int ttl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNetworkKey() {
        return networkKey;
    }

    public void setNetworkKey(String networkKey) {
        this.networkKey = networkKey;
    }

    public int getHostControllerID() {
        return hostControllerID;
    }

    public void setHostControllerID(int hostControllerID) {
        this.hostControllerID = hostControllerID;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getListeningMode() {
        return listeningMode;
    }

    public void setListeningMode(int listeningMode) {
        this.listeningMode = listeningMode;
    }

    public int getConcurrentConnections() {
        return concurrentConnections;
    }

    public void setConcurrentConnections(int concurrentConnections) {
        this.concurrentConnections = concurrentConnections;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
