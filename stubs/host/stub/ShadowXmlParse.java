package stub;

import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the host (Robolectric), not the app: a shadow of android.util.Xml.
 *
 * android.util.Xml.parse(...) goes to libcore's native Expat (ExpatParser), which Robolectric
 * does not provide (UnsatisfiedLinkError). Re-implement with the JDK's SAX parser, namespace
 * aware like Expat on a device, so localName is filled.
 */
@Implements(Xml.class)
public class ShadowXmlParse {

    private static XMLReader reader(ContentHandler h) throws SAXException {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            XMLReader r = f.newSAXParser().getXMLReader();
            r.setContentHandler(h);
            return r;
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    @Implementation
    protected static void parse(String xml, ContentHandler h) throws SAXException {
        try {
            reader(h).parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler h) throws IOException, SAXException {
        reader(h).parse(new InputSource(in));
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler h)
            throws IOException, SAXException {
        InputSource src = new InputSource(in);
        src.setEncoding(encoding.name().replace('_', '-'));
        reader(h).parse(src);
    }
}
