/*
 * Holds one page of sessions, a flag for whether more results exist and a total count.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.List;

/**
 * One page of a session search. sessions is kept by reference.
 */
public class SessionResult {

    protected List<Session> sessions;

    protected boolean moreResults;

    /**
     * All three fields keep Java's defaults (null, false and 0) until their setters run.
     */
    protected int totalResults;

    public SessionResult() {
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    public boolean isMoreResults() {
        return moreResults;
    }

    public void setMoreResults(boolean moreResults) {
        this.moreResults = moreResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }
}
