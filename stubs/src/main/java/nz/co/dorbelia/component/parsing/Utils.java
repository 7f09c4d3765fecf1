/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.parsing;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class Utils {
    private Utils() {
    }

    public interface ElementHandler {
        void handleElement(XMLStreamReader reader) throws XMLStreamException;
    }

    /**
     * Calls the handler on each child element of the element the reader is on, and leaves the
     * reader on that element's end tag, whether or not the handler read the child.
     */
    public static void processChildElements(XMLStreamReader reader, ElementHandler handler) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                return;
            }
            if (event == XMLStreamConstants.START_ELEMENT) {
                handler.handleElement(reader);
                if (reader.isStartElement()) {
                    skipElement(reader);
                }
            }
        }
    }

    private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }
}
