package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): one reader command (its kind, hex string and
// timeout), sent through a communication manager.
public class RuaCommand {
    private final Command command;
    private final String commandString;
    private final int timeout;

    public RuaCommand(Command command, String commandString, int timeout) {
        this.command = command;
        this.commandString = commandString;
        this.timeout = timeout;
    }

    public Command getCommand() {
        return command;
    }

    public String getCommandString() {
        return commandString;
    }

    public void execute(BaseCommunicationManager manager, CommandCallback callback) {
        manager.execute(command, commandString, timeout, callback);
    }
}
