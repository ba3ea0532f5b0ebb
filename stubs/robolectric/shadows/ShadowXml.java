/*
 * Stand-in for the platform's Expat parser behind android.util.Xml.parse(String, ContentHandler),
 * whose natives are missing under Robolectric: the same call runs the JDK's SAX parser,
 * namespace-aware so that handlers get their localName as on a device.
 */
package shadows;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | IOException e) {
            // An IOException while reading the string becomes a SAXException in this stub, whereas
            // Android's Xml.parse rethrows it as an AssertionError.
            throw new SAXException(e);
        }
    }
}
