/* Stand-in SOAP web service: keeps records in memory and answers list, create, update and delete in SOAP 1.1 or 1.2. */
package soapservice;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each record is an ordered list of fields, keyed by its "id" field. The first element of the SOAP
 * body names the operation: list answers &lt;records&gt;, every record or those matching any of
 * its &lt;field name value/&gt;; create, update and delete take the record's fields and answer
 * &lt;result success message/&gt;. With a user set, requests need those basic-auth credentials.
 */
public class SoapRecordService {
    private static final Logger LOG = Logger.getLogger(SoapRecordService.class.getName());
    private static final String SOAP_1_2 = "http://www.w3.org/2003/05/soap-envelope";

    private final HttpServer _server;
    private final List<Map<String, String>> _records = new ArrayList<Map<String, String>>();
    private volatile Headers _lastHeaders;
    private volatile String _lastEnvelope;

    /**
     * Starts on the port (0 for a free one); user, keystore and their passwords may be null.
     */
    public SoapRecordService(int port, String user, String password, File keystore, String keystorePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keystore == null) {
            _server = HttpServer.create(address, 0);
        }
        else {
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, keystorePassword.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, keystorePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            _server = server;
        }
        HttpContext context = _server.createContext("/", this::handle);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("records") {
                @Override
                public boolean checkCredentials(String givenUser, String givenPassword) {
                    return user.equals(givenUser) && password.equals(givenPassword);
                }
            });
        }
        _server.start();
    }

    /**
     * Arguments: [port [user password [keystore keystore-password]]]; the port defaults to 8089.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        SoapRecordService service = new SoapRecordService(port,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null,
                args.length > 4 ? new File(args[3]) : null, args.length > 4 ? args[4] : null);
        System.out.println("Stand-in SOAP service listening on port " + service.getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public Headers getLastHeaders() {
        return _lastHeaders;
    }

    public String getLastEnvelope() {
        return _lastEnvelope;
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange ex = exchange) {
            byte[] body = ex.getRequestBody().readAllBytes();
            _lastHeaders = ex.getRequestHeaders();
            _lastEnvelope = new String(body, StandardCharsets.UTF_8);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            String soapNamespace = request.getDocumentElement().getNamespaceURI();
            Element operation = firstElement(request.getElementsByTagNameNS(soapNamespace, "Body").item(0));
            log(ex, request, operation);

            Document response = factory.newDocumentBuilder().newDocument();
            Element envelope = response.createElementNS(soapNamespace, "soap:Envelope");
            response.appendChild(envelope);
            Element responseBody = response.createElementNS(soapNamespace, "soap:Body");
            envelope.appendChild(responseBody);
            synchronized (_records) {
                responseBody.appendChild(answer(response, operation));
            }
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(text));
            byte[] answer = text.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                    (SOAP_1_2.equals(soapNamespace) ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        catch (Exception e) {
            LOG.warning("Bad request: " + e);
            try {
                // A request that cannot be read or answered gets HTTP 400 with an empty body here,
                // rather than the SOAP Fault envelope that the SOAP standard defines for reporting
                // errors.
                exchange.sendResponseHeaders(400, -1);
            }
            catch (Exception ignored) {
                // the exchange is closed already
            }
        }
    }

    private Element answer(Document response, Element operation) {
        Map<String, String> fields = fields(operation);
        String name = operation.getLocalName();
        if (name.equals("list")) {
            Element records = response.createElement("records");
            for (Map<String, String> record : _records) {
                if (fields.isEmpty() || fields.entrySet().stream().anyMatch(f -> f.getValue().equals(record.get(f.getKey())))) {
                    Element recordElement = response.createElement("record");
                    records.appendChild(recordElement);
                    for (Map.Entry<String, String> field : record.entrySet()) {
                        Element fieldElement = response.createElement("field");
                        fieldElement.setAttribute("name", field.getKey());
                        fieldElement.setAttribute("value", field.getValue());
                        recordElement.appendChild(fieldElement);
                    }
                }
            }
            return records;
        }
        Map<String, String> existing = null;
        for (Map<String, String> record : _records) {
            if (record.get("id").equals(fields.get("id"))) {
                existing = record;
            }
        }
        String failure = null;
        if (name.equals("create") && existing == null && fields.get("id") != null) {
            _records.add(fields);
        }
        else if (name.equals("update") && existing != null) {
            existing.putAll(fields);
        }
        else if (name.equals("delete") && existing != null) {
            _records.remove(existing);
        }
        else {
            failure = "Cannot " + name + " record '" + fields.get("id") + "'";
        }
        Element result = response.createElement("result");
        result.setAttribute("success", String.valueOf(failure == null));
        result.setAttribute("message", failure == null ? name + "d record '" + fields.get("id") + "'" : failure);
        return result;
    }

    private static Map<String, String> fields(Element parent) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "field".equals(n.getLocalName())) {
                fields.put(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
            }
        }
        return fields;
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /**
     * One line: the operation, the SOAPAction (or the SOAP 1.2 action parameter), the basic-auth
     * user, and the WS-Security username and password type.
     */
    private static void log(HttpExchange ex, Document request, Element operation) {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (action == null && contentType.contains("action=")) {
            action = contentType.substring(contentType.indexOf("action=") + 7);
        }
        Node username = request.getElementsByTagNameNS("*", "Username").item(0);
        Node passwordElement = request.getElementsByTagNameNS("*", "Password").item(0);
        LOG.info("operation=" + operation.getLocalName() + " action=" + action
                + " user=" + (ex.getPrincipal() == null ? null : ex.getPrincipal().getUsername())
                + " wss-user=" + (username == null ? null : username.getTextContent())
                + " wss-password-type=" + (passwordElement == null ? null : ((Element) passwordElement).getAttribute("Type")));
    }
}
