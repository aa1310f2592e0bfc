/*
 * Checks that CommandObject escapes XML-special characters in option values, both when it is built
 * and after setOptionInCommand replaces an option. The argument parsed from the command text and
 * the timeout of 30 stay the same.
 */
package com.obtaren.core.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The request line built for a command.
 */
class CommandObjectTest {

    @Test
    void anOptionHoldingASpecialCharacterIsReplaced() {
        // The id 3 becomes the command's id attribute, and the quoted argument text "v 1" keeps
        // its space as one value.
        CommandObject c = new CommandObject(CommandObject.getOption("user", "a&b"), "vol_list name=\"v 1\"", 3, null, 0);
        assertEquals("<command id=\"3\" type=\"vol_list\" timeout=\"30\"><option name=\"user\" value=\"a&amp;b\"/>"
                + "<argument name=\"name\" value=\"v 1\"/></command>", c.getCommandXML());
        c.setOptionInCommand("user", "c<d");
        assertEquals("<command id=\"3\" type=\"vol_list\" timeout=\"30\"><option name=\"user\" value=\"c&lt;d\"/>"
                + "<argument name=\"name\" value=\"v 1\"/></command>", c.getCommandXML());
    }
}
