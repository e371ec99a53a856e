/*
 * Parses receiver XML into a namespace-aware DOM after turning away input over 512 KiB or any
 * DOCTYPE or ENTITY declaration, and makes every lookup of an external entity fail.
 */
package com.talvavel.breakmonster;

import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Namespace-aware UPnP XML parser that rejects DTD/entity constructs and external resources. */
public final class WifiUpnpXml {
    private static final Pattern DECLARATION =
            Pattern.compile("<!\\s*(?:DOCTYPE|ENTITY)\\b", Pattern.CASE_INSENSITIVE);

    public static Document parse(String xml) throws Exception {
        if (xml.length() > 512 * 1024) throw new SAXException("Receiver XML exceeds limit");
        // The pattern ignores case and allows whitespace after the bang, so forms such as <!
        // doctype are caught before the parser runs.
        if (DECLARATION.matcher(xml).find()) throw new SAXException("DTD/entity declarations are not allowed");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Throwing from the resolver turns any external resource reference into a parse failure
        // instead of a fetch.
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External XML resources are not allowed");
        });
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
