/*
 * Reads status fields from command responses and gives each thread its own JDOM-backed parser,
 * which getXmlparser creates on first use. The other methods find the command element, which may
 * sit under an administrator element, and read its status, status_str and code values or its
 * return element through that parser. When a read fails, the error is logged and a default value
 * is returned instead of an exception.
 */
package com.obtaren.core.common.xml;

import com.obtaren.core.common.Constants;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLMachine {
  private static final Logger log = Logger.getLogger(XMLMachine.class);
  private static final ThreadLocal<XMLParser> xmlParser = new ThreadLocal<>();

  /**
   * Shared across threads and set to pretty format, so getTextOutput returns indented text.
   */
  static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

  /**
   * Both fields start at -1, the same value getXMLrc returns when the status cannot be read.
   */
  public static class MultipleCommandBadResult {
    public int badRC = -1;
    public int badRCIndex = -1;

    public MultipleCommandBadResult() {
    }
  }

  public static int getXMLrc(Object commandElement) {
    int rc = -1;
    try {
      // Integer.decode accepts several forms: "0" gives 0, "0x10" gives 16 and "010" gives 8.
      // Anything it cannot parse leaves rc at -1.
      rc =
          Integer.decode(
              XMLMachine.getXmlparser().getElementSonValueAtt(commandElement, "status"));
    } catch (Exception e) {
      XMLMachine.log.error("Couldn't get RC from XML Doc. " + e.getMessage());
    }
    return rc;
  }

  public static String getXMLmsg(Object commandElement) {
    String msg = "";
    try {
      msg = XMLMachine.getXmlparser().getElementSonValueAtt(commandElement, "status_str");
    } catch (Exception e) {
      XMLMachine.log.error("Couldn't get MESSAGE from XML Doc. " + e.getMessage());
    }
    return msg;
  }

  public static String getXMLcode(Object commandElement) {
    String code = "";
    try {
      code = XMLMachine.getXmlparser().getElementSonValueAtt(commandElement, "code");
    } catch (Exception e) {
      XMLMachine.log.error("Couldn't get CODE from XML Doc. " + e.getMessage());
    }
    return code;
  }

  public static Object getCommandElement(Object myRoot) {

    Object adminElement = null;
    if (myRoot.getClass() == Document.class) {
      adminElement = XMLMachine.getXmlparser().getFirstRootElements(myRoot, "administrator");
    } else {
      adminElement = XMLMachine.getXmlparser().getFirstChildElement(myRoot, "administrator");
    }
    Object commandElement = null;
    if (adminElement == null) {
      commandElement = XMLMachine.getXmlparser().getFirstRootElements(myRoot, "command");
    } else {
      commandElement = XMLMachine.getXmlparser().getFirstChildElement(adminElement, "command");
    }
    return commandElement;
  }

  /**
   * Takes return from the command element when one is found, otherwise from the root elements of
   * myRoot.
   */
  public static Object getReturnElement(Object myRoot) {
    Object returnElement = null;
    Object commandElement = getCommandElement(myRoot);
    if (commandElement == null) {
      returnElement = XMLMachine.getXmlparser().getFirstRootElements(myRoot, "return");
    } else {
      returnElement = XMLMachine.getXmlparser().getFirstChildElement(commandElement, "return");
    }
    return returnElement;
  }

  public static String getTextOutput(Element elem) {
    StringWriter sw = new StringWriter();

    try {
      outputter.output(elem, sw);
    } catch (IOException e) {
      XMLMachine.log.error("Failed to get text output", e);
    }

    return sw.toString();
  }

  public static XMLParser getXmlparser() {
    // The ThreadLocal keeps one parser per thread, so no two threads share a parser.
    if (xmlParser.get() == null) {
      xmlParser.set(XMLParserFactory.getXMLParser(Constants.XML_JDOM));
    }
    return xmlParser.get();
  }
}
