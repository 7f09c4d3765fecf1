/*
 * Checks how the properties of the records datasource shape the broker's HTTP and SOAP traffic:
 * SOAP version and action headers, basic and WS-Security authentication, proxy and truststore, and
 * the errors raised for bad endpoint settings. Each test first calls start with its settings,
 * which creates the service and writes the datasource, then list(), which loads the broker again
 * and runs the list operation; assertions read the headers and envelope the service last received.
 * The last two tests call SoapClient.makeSoap directly, one of them against a bare HttpServer that
 * serves a fixed Latin-1 answer.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.exceptions.CommandException;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.databroker.soap.client.SoapClient;
import com.dorbelia.framework.databroker.soap.definition.EndpointDefinition;
import com.dorbelia.framework.databroker.soap.definition.SoapClientDatasourceConfigurationDefinition;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.soap.MessageFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import soapservice.SoapRecordService;

/**
 * The SOAP broker's transport settings, read from its datasource, against the stand-in SOAP service.
 */
public class SoapTransportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by start, which every test calls, so stop() can rely on it.
     */
    private SoapRecordService service;
    private File app;
    /**
     * Replaced on every list() call together with the Application.
     */
    private State state;

    @After
    public void stop() {
        service.stop();
    }

    /**
     * Starts the service, then writes the datasource with the settings; %d stands for its port.
     */
    private void start(String user, String password, File keystore, String settings) throws Exception {
        // The application copy is made before the datasource is written into it; HTTPS test files
        // copied in later land in this folder.
        app = TestApp.copy(tmp.newFolder("app"));
        // The last argument, "secret", matches the keystore password given to keytool in the HTTPS
        // test.
        service = new SoapRecordService(0, user, password, keystore, "secret");
        // %d becomes the service's port: "proxy-port=%d" thus routes the proxy test through the
        // service itself.
        TestApp.write(new File(app, "datasources/records.properties"), String.format(settings, service.getPort()));
    }

    private void start(String settings) throws Exception {
        start(null, null, null, settings);
    }

    /**
     * Lists the records; the example's transform builds a SOAP 1.2 envelope when the datasource
     * says SOAP_1_2.
     */
    private Dataset list() throws Exception {
        // A new Application per call rereads the datasource, which the basic-authentication test
        // relies on after editing the password.
        Application application = new Application(app);
        state = Host.callerState(application);
        DataBroker broker = Host.load(application, "soap", "records").getDataBroker();
        Dataset dataset = state.getApplicationState().getDatasetStack().createDataset("found", null);
        // requested-by is the only parameter passed to the list operation.
        broker.populateDataset(dataset, new Host.Context(state, "list", Collections.singletonMap("requested-by", "me")));
        return dataset;
    }

    private String header(String name) {
        return service.getLastHeaders().getFirst(name);
    }

    private String envelope() {
        return service.getLastEnvelope().replaceAll(">\\s+<", "><");
    }

    @Test
    public void soap11SendsThePathAsSOAPAction() throws Exception {
        start("endpoint-url=http://localhost:%d/records\nsoap-version=SOAP_1_1\n");
        list();
        // Under SOAP 1.1 the SOAPAction header is the endpoint path without its leading slash:
        // /records gives records.
        assertEquals("records", header("SOAPAction"));
        assertTrue(header("Content-Type"), header("Content-Type").startsWith("text/xml"));
        assertTrue(envelope(), envelope().contains("http://schemas.xmlsoap.org/soap/envelope/"));
    }

    @Test
    public void soap12SendsTheActionInTheContentType() throws Exception {
        // Under SOAP 1.2 no SOAPAction header is asserted; the configured soap-action travels as
        // the action parameter of the content type.
        start("endpoint-url=http://localhost:%d/records\nsoap-version=SOAP_1_2\nsoap-action=urn:list\n");
        list();
        assertTrue(header("Content-Type"), header("Content-Type").startsWith("application/soap+xml"));
        assertTrue(header("Content-Type"), header("Content-Type").endsWith("action=\"urn:list\""));
        assertTrue(envelope(), envelope().contains("http://www.w3.org/2003/05/soap-envelope"));
    }

    @Test
    public void prependSlashKeepsTheSlashOfThePath() throws Exception {
        // With this flag the SOAPAction keeps the path's slash, giving /records instead of
        // records.
        start("endpoint-url=http://localhost:%d/records\nprepend-slash-to-soap-action=true\n");
        list();
        assertEquals("/records", header("SOAPAction"));
    }

    @Test
    public void basicAuthenticationSendsTheCredentialsAndWrongOnesFailWithTheHttpStatus() throws Exception {
        // The service is started requiring user and pass, and the datasource supplies the same
        // pair.
        start("user", "pass", null, "endpoint-url=http://localhost:%d/records\nbasic-authentication=TRUE\nusername=user\npassword=pass\n");
        list();
        assertTrue(header("Authorization").startsWith("Basic "));
        // Only the password changes, so the 401 below comes from the credentials alone.
        TestApp.edit(new File(app, "datasources/records.properties"), "password=pass", "password=wrong");
        try {
            list();
            fail();
        }
        catch (DataBrokerException e) {
            // The HTTP status line is carried in the broker exception's message.
            assertTrue(e.getMessage(), e.getMessage().contains("HTTPStatus: HTTP/1.1 401"));
        }
    }

    @Test
    public void wsSecurityUsernameTokenCarriesTextPasswordNonceCreatedAndMustUnderstand() throws Exception {
        // Every optional part of the username token is switched on, so the envelope must hold the
        // header marked mustUnderstand, the text password, a nonce and a created time.
        start("endpoint-url=http://localhost:%d/records\nwss=true\nwss-must-understand=true\n"
                + "wss-username-token-username=ann\nwss-username-token-password=pw\n"
                + "wss-username-token-nonce-required=true\nwss-username-token-created-timestamp=true\n");
        list();
        String envelope = envelope();
        assertTrue(envelope, envelope.contains("<wsse:Security soap:mustUnderstand=\"1\""));
        assertTrue(envelope, envelope.contains("<wsse:Username>ann</wsse:Username>"));
        assertTrue(envelope, envelope.contains("#PasswordText\">pw</wsse:Password>"));
        assertTrue(envelope, envelope.contains("</wsse:Nonce>"));
        assertTrue(envelope, envelope.contains("</wsu:Created>"));
    }

    @Test
    public void wsSecurityDigestTokenCarriesTheUserAndADigestOfThePassword() throws Exception {
        // With digest on, the token must not contain the plain password, only a digest of it.
        start("endpoint-url=http://localhost:%d/records\nwss=true\nwss-username-token-password-digest=true\n"
                + "wss-username-token-username=ann\nwss-username-token-password=pw\n");
        list();
        String envelope = envelope();
        assertTrue(envelope, envelope.contains("<wsse:Username>ann</wsse:Username>"));
        assertTrue(envelope, envelope.contains("#PasswordDigest\">"));
        assertFalse(envelope, envelope.contains(">pw</wsse:Password>"));
    }

    @Test
    public void proxyCarriesRequestsForAHostThatDoesNotResolve() throws Exception {
        // The .invalid domain never resolves, so the call can succeed only through the proxy,
        // which is the service on its own port.
        start("endpoint-url=http://records.invalid/records\nproxy-host=localhost\nproxy-port=%d\n");
        list();
        // The request keeps the original host in its Host header when it goes through the proxy.
        assertTrue(header("Host"), header("Host").startsWith("records.invalid"));
    }

    @Test
    public void truststoreLetsTheBrokerCallTheServiceOverHttps() throws Exception {
        File keystore = new File(tmp.getRoot(), "server.jks");
        // Creates a self-signed RSA key for localhost, with the name also given as a DNS SAN, in a
        // JKS store whose store and key passwords are both "secret".
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "records", "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "JKS",
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The service serves HTTPS from that keystore, and the broker trusts it through
        // truststore-location.
        start(null, null, keystore, "endpoint-url=https://localhost:%d/records\ntruststore-location=server.jks\ntruststore-password=secret\n");
        // The copy must come after start, because start creates the application folder; the
        // relative path server.jks is then resolved there.
        java.nio.file.Files.copy(keystore.toPath(), new File(app, "server.jks").toPath());
        list();
        assertNotNull(service.getLastEnvelope());
    }

    @Test
    public void missingOrMalformedEndpointAndBadSoapVersionFailWithTheirMessages() throws Exception {
        // This first datasource only lets start run; each case below overwrites the file before
        // loading.
        start("soap-version=SOAP_1_1\n");
        // The cases are an empty file, a URL without a scheme, and a version other than SOAP_1_1
        // or SOAP_1_2; each message must match exactly.
        String[][] cases = {
            {"", "no endpoint-urldefined in datasource :records"},
            {"endpoint-url=records\n", "endpoint-url defined in datasource :records is malformed"},
            {"endpoint-url=http://localhost/records\nsoap-version=1.2\n", "soap-version defined in datasource :records must be either SOAP_1_1 or SOAP_1_2"}};
        for (String[] c : cases) {
            TestApp.write(new File(app, "datasources/records.properties"), c[0]);
            try {
                list();
                fail(c[1]);
            }
            catch (CommandException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void makeSoapSendsTheGivenTextAsItIsAndParsesTheAnswer() throws Exception {
        // An empty datasource is enough, because the client is built directly with its own
        // endpoint.
        start("");
        String text = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><list/></soap:Body></soap:Envelope>";
        SoapClient client = new SoapClient(new SoapClientDatasourceConfigurationDefinition(null, null,
                new EndpointDefinition(new URL("http://localhost:" + service.getPort() + "/records"), "SOAP_1_1", null, null, false, null),
                null, null), new Application(app));
        Document answer = client.makeSoap(text, MessageFactory.newInstance().createMessage());
        // The text reaches the service byte for byte, not rebuilt from the message passed
        // alongside.
        assertEquals(text, service.getLastEnvelope());
        assertEquals(1, answer.getElementsByTagName("records").getLength());
    }

    @Test
    public void answerIsReadInTheCharsetOfItsContentTypeWhateverItsContentEncoding() throws Exception {
        start("");
        // A separate server is used so the answer's headers and bytes can be fixed exactly; port 0
        // leaves the choice of port to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><field name=\"name\" value=\"Zo\u00eb\"/></soap:Body></soap:Envelope>").getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
            // The answer declares a charset in its content type and also carries a content
            // encoding, and the charset must still decide how the body is decoded.
            exchange.getResponseHeaders().set("Content-Encoding", "identity");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            SoapClient client = new SoapClient(new SoapClientDatasourceConfigurationDefinition(null, null,
                    new EndpointDefinition(new URL("http://localhost:" + server.getAddress().getPort() + "/records"), "SOAP_1_1", null, null, false, null),
                    null, null), new Application(app));
            Document answer = client.makeSoap("<list/>", MessageFactory.newInstance().createMessage());
            // Reading ë back proves the body was decoded as ISO-8859-1, not as UTF-8.
            assertEquals("Zo\u00eb", ((Element) answer.getElementsByTagName("field").item(0)).getAttribute("value"));
        }
        finally {
            // Zero delay stops the server immediately, even if the call failed.
            server.stop(0);
        }
    }
}
