/*
 * Holds a server reply's status details and its ok flag; callers ask isSuccessful rather than
 * reading the flag themselves.
 */
package com.syvemex.common.server.model;

public class StatusResponse {

    private StatusModel status;
    /**
     * Boxed, so a reply without this flag leaves it null rather than false.
     */
    private Boolean ok;

    public StatusModel getStatus()
    {
        return status;
    }

    public Boolean getOk()
    {
        return ok;
    }

    /**
     * A missing ok flag counts as a failed request.
     */
    public boolean isSuccessful()
    {
        return Boolean.TRUE.equals(ok);
    }

    public void setStatus(StatusModel status)
    {
        this.status = status;
    }

    public void setOk(Boolean ok)
    {
        this.ok = ok;
    }
}
