/*
 * Reports the current state of an access group: free spaces, whether it is full, whether the
 * holder has entered, a last change time string and a service message.
 */
package teltano.lakoparkiraj.com.teltano.server.model;

public class ServerAccessStatus {
    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public String getLastChangeTime() {
        return lastChangeTime;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    /**
     * accessGroupFull is not derived from availableSpaces; each is stored as received, and nothing
     * reconciles the two.
     */
    public boolean isAccessGroupFull() {
        return accessGroupFull;
    }

    public boolean isHasEntered() {
        return hasEntered;
    }

    public void setAccessGroupFull(boolean accessGroupFull) {
        this.accessGroupFull = accessGroupFull;
    }

    public void setAvailableSpaces(int availableSpaces) {
        this.availableSpaces = availableSpaces;
    }

    public void setHasEntered(boolean hasEntered) {
        this.hasEntered = hasEntered;
    }

    public void setLastChangeTime(String lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    public void setServiceMessage(String serviceMessage) {
        this.serviceMessage = serviceMessage;
    }

    public boolean hasEntered;
    public boolean accessGroupFull;
    public int availableSpaces;
    /**
     * The time is kept as an unparsed string and defaults to null.
     */
    public String lastChangeTime;
    public String serviceMessage;
}
