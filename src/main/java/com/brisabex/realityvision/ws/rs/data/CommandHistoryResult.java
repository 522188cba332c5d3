/*
 * A list of commands together with a flag telling whether more results remain beyond them.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.List;

public class CommandHistoryResult {

    protected List<Command> commands;

    /**
     * False by default, so a result built with the no-argument constructor reports no further
     * results.
     */
    protected boolean moreResults;

    public CommandHistoryResult() {
    }

    public CommandHistoryResult(List<Command> commands, boolean moreResults) {
        this.commands = commands;
        this.moreResults = moreResults;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> value) {
        this.commands = value;
    }

    public boolean isMoreResults() {
        return moreResults;
    }

    public void setMoreResults(boolean value) {
        this.moreResults = value;
    }
    
}
