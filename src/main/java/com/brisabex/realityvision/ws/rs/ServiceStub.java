/*
 * Base for client stubs that call one named REST service. A stub builds each request URL from its
 * base URI, its service name, a method and an optional QueryString. It then passes the URL, any
 * XML body and a SerializationHandler to its Transport and casts the returned object to the
 * caller's type. Static helpers create empty DOM documents, serialize them through the shared
 * provider, and run a handler over XML with one shared SAX parser. Subclasses set the name through
 * setName, and it becomes part of every URL.
 */
package com.brisabex.realityvision.ws.rs;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServiceStub {
    
    /*
     * static stuff
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    
    /**
     * One parser serves every fromXml call from every stub, one call at a time, since a parser
     * is not thread-safe. It is namespace-aware and non-validating.
     */
    private static SAXParser parser;

    static {
        // Non-validating and namespace-aware, as described on the parser field; a failure to
        // create the parser aborts class loading with a RuntimeException.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setNamespaceAware(true);

        // Do not resolve external entities in responses; ignored where the parser lacks these features
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        }

        try {
            parser = spf.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }
    
    private String baseUri;
    private String name;
    private Transport transport;

    /**
     * Goes through setTransport, so a null transport fails here with NullPointerException rather
     * than at the first request.
     */
    public ServiceStub(String baseUri, Transport transport) {
        setBaseUri(baseUri);
        setTransport(transport);
    }
    
    /**
     * Closes the transport itself, so any other stub holding the same Transport object loses it
     * too.
     */
    public void close() {
        transport.close();
    }

    public static Document createDocument() {
        try {
            // Each call gets a fresh builder and returns a new empty document.
            DocumentBuilder db = factory.newDocumentBuilder();
            return db.newDocument();
        } catch (ParserConfigurationException e) {
            // The stack trace is printed, then the checked exception is rethrown unchecked, so
            // callers need not declare it.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized on the class because the single static parser handles one document at a time;
     * the handler gathers state while parsing, and getResult then reads it.
     */
    public static synchronized Object fromXml(InputSource xml, SerializationHandler<?> handler) 
    throws SAXException, IOException {
        parser.parse(xml, handler);
        return handler.getResult();
    }

    public static String serializeDocument(Document d) {
    	// Needs the provider that SerializationHandler.setProviderClass installs.
    	return SerializationHandler.getProvider().serializeDocument(d);
    }

    /*
     * instance stuff
     */

    protected String createUrl(String method, QueryString query) {
        // With base URI svc, name Media, method find and a query holding id=7, the result is
        // svc/Media/find?id=7; with a null query the question mark is left off.
        StringBuilder buffer = new StringBuilder();
        buffer.append(getBaseUri());
        buffer.append("/");
        // A name never set through setName is null, and StringBuilder appends it as the text null.
        buffer.append(getName());
        buffer.append("/");
        buffer.append(method);
        if (query != null) {
        	buffer.append("?");
        	buffer.append(query.toString());
        }
        return buffer.toString();
    }

    /**
     * The result is cast to whatever type the caller returns, so a handler giving another type
     * fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    protected <T> T get(String method, QueryString query, SerializationHandler<?> handler) {
        String url = createUrl(method, query);
        return (T) transport.get(url, handler);
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String getName() {
        return name;
    }

    public Transport getTransport() {
        return transport;
    }
    
    @SuppressWarnings("unchecked")
    protected <T> T post(String method, QueryString query, String xml, SerializationHandler<?> handler) {
    	// Same URL building as get, with xml handed to the transport as the request body.
    	String url = createUrl(method, query);
    	return (T) transport.post(url, xml, handler);
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public void setTransport(Transport transport) {
        // Rejected up front so close, get and post can call the transport without checking for
        // null.
        if (transport == null)
            throw new NullPointerException("transport can not be null");
        this.transport = transport;
    }
}
