/*
 * Builds the XML form of one text command line and a loggable echo of it, then lets callers add or
 * change option elements in that XML. The constructor replaces a non-positive timeout with the
 * default and calls addCommandToObject. That method writes the command element's attributes and
 * the raw options, then hands the rest of the line to addArguments. The option methods all search
 * and edit the same commandXML buffer by matching literal element text, so an option is found only
 * when it was written by getOption in exactly that form.
 */
package com.obtaren.core.communication;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;

public class CommandObject {
    /**
     * Used when a caller passes a timeout of zero or less. The static block replaces it with the
     * integer configuration property "command", keeping 30 when that property is absent.
     */
    private static int COMMAND_DEFAULT_TIMEOUT = 30;

    static {
        COMMAND_DEFAULT_TIMEOUT = MSMSConf.getConf().getPropertyAsInt("command",
                COMMAND_DEFAULT_TIMEOUT);
    }

    private int commandSize = 1;
    private String command = "";
    /**
     * Kept exactly as passed, untrimmed, for getFullCommand.
     */
    private String fullCommand = "";
    private StringBuffer commandXML = new StringBuffer();
    /**
     * Holds the id, the command name and the non-password arguments, separated by spaces, e.g. "7
     * vol_create name=v1".
     */
    private StringBuilder commandForLog = new StringBuilder();

    public CommandObject(String options, String commandLine, int id, String remoteTarget,
            int commandTimeout) {
        fullCommand = commandLine;

        if (commandTimeout <= 0) {
            commandTimeout = COMMAND_DEFAULT_TIMEOUT;
        }
        addCommandToObject(options, commandLine, id, remoteTarget, commandTimeout);
    }

    private void addCommandToObject(String options, String commandLine, int id, String remoteTarget,
            int commandTimeout) {
        this.commandXML.append("<command");
        this.commandXML.append(getID(id));

        // Appending a space lets indexOf find an end even on a line with no arguments: for
        // "vol_list", pos is 8 and the whole line becomes the name.
        int pos = (commandLine.trim() + " ").indexOf(" ");
        String commandName = commandLine.trim().substring(0, pos);
        this.command = commandName;

        this.commandForLog.append(id).append(" ").append(commandName);
        commandLine = commandLine.trim().substring(pos).trim() + " "; // trailing space ends the last value


        this.commandXML.append(" type=\"");
        this.commandXML.append(commandName);
        this.commandXML.append("\"");
        this.commandXML.append(" timeout=\"");
        this.commandXML.append(commandTimeout);
        this.commandXML.append("\"");

        if (remoteTarget != null) {
            this.commandXML.append(" remote_target=\"");
            this.commandXML.append(remoteTarget);
            this.commandXML.append("\"");

        }

        this.commandXML.append(">");

        // Options are appended as given, without escaping, so callers pass text already built, for
        // example with getOption.
        this.commandXML.append(options);

        // Arguments follow the options inside the element, and options inserted later go after the
        // arguments, just before the closing tag.
        this.addArguments(commandLine);

        this.commandXML.append("</command>");
    }

    /**
     * Reads name=value pairs from left to right, each value either bare up to the next space or
     * wrapped in double quotes, which may contain spaces. For "name=v1 size=10 " it emits name=v1
     * and then size=10. Text after the last pair is dropped once no further "=" is found. A name
     * is everything before its "=", stray words included, so "x name=v" gives the name "x name".
     */
    private void addArguments(String commandLine) {

        while (commandLine.trim().length() > 0) {

            int pos = commandLine.indexOf("=");
            if (pos < 0) {
                return;
            }

            String argName = commandLine.substring(0, pos);
            commandLine = commandLine.substring(pos + 1);
            String argValue;

            // For "\"a b\" x=1 " the closing quote is at 3 within substring(1), so the value is "a
            // b", pos becomes 4, and the remainder taken from index 5 is "x=1 ".
            if (commandLine.startsWith("\"")) {
                // find the closing quote
                pos = commandLine.substring(1).indexOf("\"");
                if (pos < 0) { // no closing quote: the value runs to the end of the line
                    // For "\"abc " of length 5, pos becomes 3, the value is "abc", and the
                    // remainder is empty, which ends the loop.
                    pos = commandLine.length() - 2;
                }
                argValue = commandLine.substring(1, pos++ + 1); // begin at 1 for "
            } else { // no quotes
                pos = commandLine.indexOf(" ");
                argValue = commandLine.substring(0, pos);
            }

            commandLine = commandLine.substring(pos + 1).trim() + " "; // trailing space ends the last value

            this.commandXML.append(getArgument(argName, argValue));
            // An argument whose name contains "password", in any case, is still written to the XML
            // but is left out of the log text.
            if (argName != null && argName.toLowerCase().indexOf("password") == -1) {
                this.commandForLog.append(" ").append(argName).append("=").append(argValue);
            }
        }
    }

    private String getID(int id) {
        return " id=\"" + id + "\"";
    }

    private String getArgument(String name, String value) {
        return "<argument name=\"" + name + "\" value=\""
                + Util.convertStringToSupportXMLSpecialChars(value) + "\"/>";
    }

    /**
     * Static so that callers can build the options string passed to the constructor. The value is
     * escaped; the name is not.
     */
    public static String getOption(String name, String value) {
        return "<option name=\"" + name + "\" value=\""
                + Util.convertStringToSupportXMLSpecialChars(value) + "\"/>";
    }

    public boolean checkIfOptionExist(String name) {
        return this.commandXML.indexOf("<option name=\"" + name + "\" value=\"") > -1;
    }

    /**
     * Returns the stored, escaped text between value=" and the next quote of the first matching
     * option. Callers check checkIfOptionExist first, as setOptionInCommand does.
     */
    public String findValue(String name) {
        String preValue = "<option name=\"" + name + "\" value=\"";
        return this.commandXML.substring(this.commandXML.indexOf(preValue) + preValue.length(),
                this.commandXML.indexOf("\"", this.commandXML.indexOf(preValue) + preValue.length()));
    }

    public void setOptionInCommand(String name, String value) {
        if (checkIfOptionExist(name)) {
            changeOptionFromCommand(name, findValue(name), value);
        } else {
            insertOptionIntoCommand(name, value);
        }

    }

    /**
     * The offset is counted back from the end, so the new option lands right before "</command>".
     */
    public void insertOptionIntoCommand(String name, String value) {
        this.commandXML.insert(this.commandXML.length() - "</command>".length(),
                getOption(name, value));
    }

    public String getCommandForLog() {
        return this.commandForLog.toString();
    }

    /**
     * oldValue is the text as stored (escaped), as findValue returns it.
     */
    public void changeOptionFromCommand(String name, String oldValue, String newValue) {
        // Rebuilds the exact stored element text, so oldValue must match the escaped form for
        // indexOf to locate it; only the first match is replaced.
        String oldOption = "<option name=\"" + name + "\" value=\"" + oldValue + "\"/>";
        this.commandXML.replace(this.commandXML.indexOf(oldOption),
                this.commandXML.indexOf(oldOption) + oldOption.length(),
                getOption(name, newValue));
    }

    /**
     * Starts at 1, and nothing in this class changes it.
     */
    public int getCommandSize() {
        return this.commandSize;
    }

    public String getCommandXML() {
        return this.commandXML.toString();
    }

    public String getFullCommand() {
        return this.fullCommand;
    }

    public String getCommand() {
        return this.command;
    }
}
