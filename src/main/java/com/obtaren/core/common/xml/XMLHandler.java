/*
 * Builds JDOM documents and reads single values out of XML responses. An instance keeps one
 * document and a current root: setRootElement attaches that root to the document, and after that
 * addElementToRoot and toString work on the same tree. Two getValueAtPath variants extract a value
 * by XPath, one from raw XML text and one from a JDOM document, and both report failures as
 * MsmsIncompatibleVersionException. getInnerCommandElement uses the per-thread parser from
 * XMLMachine.
 */
package com.obtaren.core.common.xml;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLHandler {

    final static Logger  log = Logger.getLogger(XMLHandler.class);
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    Document  doc  = new Document();
    /**
     * This element is not part of doc until setRootElement runs, so anything added to it before
     * then is missing from toString output.
     */
    Element   root = new Element("root");


    public void setRootElement(String rootName)
    {
        root = new Element(rootName);
        doc.setRootElement(root);

    }
    public void setRootElement(Element rootElement)
    {
        root = rootElement;
        doc.setRootElement(root);
    }

    public static Element createElement(String name, Map<String, String> mapAttributes){
        // Spaces become underscores, so "disk status" becomes "disk_status". A null map gives an
        // element with no attributes; otherwise attributes are set in the map's iteration order.
        final Element element = new Element(name.replace(' ', '_'));
        if (mapAttributes != null){
            final Iterator<Map.Entry<String, String>> attributesIterator = mapAttributes.entrySet().iterator();
            while (attributesIterator.hasNext()) {
                final Map.Entry<String, String> attribute = attributesIterator.next();
                element.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        return element;
    }

    public  void addElement(Element parentElement, Element childElement){
        parentElement.addContent(childElement);
    }

    public void addElementToRoot(Element element){
        root.addContent(element);
    }

    public static void setAttribute(Element element, String attributeName, String attributeValue){
        element.setAttribute(attributeName, attributeValue);
    }

    @Override
    public String toString(){

        // Stays empty if serialisation fails, because the error is only logged.
        String xmlString ="";
        try {

            XMLOutputter outputter = new XMLOutputter();
            xmlString = outputter.outputString(doc);

        } catch (Exception e) {
            log.error("Failed to convert xml to string", e);
        }
        return xmlString;
    }

    /**
     * An argument that is not a JDOM Document fails the cast inside the try, so the error is
     * logged and the empty string is returned.
     */
    public static String toString(Object doc){
        String xmlString = "";
        try {

            XMLOutputter outputter = new XMLOutputter();
            xmlString = outputter.outputString((Document) doc);

        } catch (Exception e) {
            log.error("Failed to putput string", e);
        }
        return xmlString;
    }

    /**
     * Looks first for an administrator element. If there is one, command is taken from its
     * children; if not, command is looked up among the root elements of myRoot. The steps match
     * XMLMachine.getCommandElement.
     */
    public static Object getInnerCommandElement(Object myRoot){

        Object adminElement = null;
        // The class test is exact, so a subclass of Document takes the child-element branch.
        if(myRoot.getClass()==Document.class){
            adminElement = XMLMachine.getXmlparser().getFirstRootElements(myRoot, "administrator");
        }
        else{
            adminElement = XMLMachine.getXmlparser().getFirstChildElement(myRoot,"administrator");
        }
        Object commandElement = null;
        if(adminElement==null){
            commandElement = XMLMachine.getXmlparser().getFirstRootElements(myRoot,"command");
        }
        else{
            commandElement = XMLMachine.getXmlparser().getFirstChildElement(adminElement,"command");
        }
        return commandElement;
    }
    public static synchronized String getValueAtPath(String attributePath, String inputXml) throws MsmsIncompatibleVersionException {

        String attributeValue = null;

        try {

            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            XPathExpression xPathExpression = xpath.compile(attributePath);

            InputSource inputSource = new InputSource(new ByteArrayInputStream(
                    inputXml.getBytes()));
            // Parse without resolving external entities or DTDs
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            attributeValue = xPathExpression.evaluate(builderFactory.newDocumentBuilder().parse(inputSource));
        }
        catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {
            log.error("Failed on XML: "+ inputXml, e);
            // Any compile, configuration, parse or I/O error becomes an incompatible-version error
            // naming the path between bars. The full input is logged first.
            throw new MsmsIncompatibleVersionException("Bad response XML. Failed extracting |"+attributePath+"|.  Incompatible version?", e);
        }

        return attributeValue;
    }

    /**
     * Returns null when the path selects nothing. The selected node must be an Attribute, so a
     * path that selects an element fails the cast; that failure is logged with the whole document
     * and rethrown like any other.
     */
    public static String getValueAtPath(String attributePath, Document doc) throws MsmsException{
    	
    	 String xmlString ="";
    	 try {
             JDOMXPath xpath = new JDOMXPath(attributePath);

             
    		 Attribute attr = (Attribute)xpath.selectSingleNode(doc);
             if (attr == null)
             {
            	 return null;
             }
    		 return attr.getValue();

         } catch (Exception e) {
        	 XMLOutputter outputter = new XMLOutputter();
             xmlString = outputter.outputString(doc);
             log.error("Failed to get attribute from path: " + attributePath);
             log.error("Failed on XML: "+ xmlString, e);
             throw new MsmsIncompatibleVersionException("Bad response XML. Failed extracting |"+attributePath+"|.  Incompatible version?", e);
         }

    }
}
