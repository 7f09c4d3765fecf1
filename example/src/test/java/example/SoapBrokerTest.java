/*
 * Runs the SOAP broker named records through the host's own loading and calling path, checking
 * both the diagnostics it reports at load time and its behaviour at runtime against a local SOAP
 * record service. Before each test the service starts, the example application is copied into a
 * temporary folder, and the copy's datasource is pointed at the service's port, so a test may edit
 * the definition, transforms, workflows and rules freely. load() must run before dataset() or
 * populate(), because it sets the caller state they read. Assertions inspect the service's last
 * envelope, printed rows and the commit actions left on rows.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.NoSuchDatasetException;
import com.dorbelia.core.exceptions.CommandException;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.databroker.soap.SoapDataBrokerException;
import com.dorbelia.framework.databroker.soap.SoapDatabrokerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soapservice.SoapRecordService;

/**
 * The SOAP broker "records" of the example application against the stand-in SOAP service, loaded
 * and called as the host does.
 */
public class SoapBrokerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started before each test and stopped after it; most assertions read the envelope it last
     * received.
     */
    private SoapRecordService service;
    private File app;
    private File broker;
    /**
     * Set only by load(), so it is null until a test calls load() or broker(); dataset(),
     * populate() and seed() rely on that order.
     */
    private State state;

    @Before
    public void start() throws Exception {
        // Port 0 is passed, and the port actually used is read back through getPort when writing
        // the datasource; user, password and keystore are all left null here, unlike the HTTPS and
        // authentication tests of SoapTransportTest.
        service = new SoapRecordService(0, null, null, null, null);
        // Each test edits only its own copy, so changes to broker files never reach the shared
        // example folder or other tests.
        app = TestApp.copy(tmp.newFolder("app"));
        broker = new File(app, "databrokers/records");
        TestApp.write(new File(app, "datasources/records.properties"), "endpoint-url=http://localhost:" + service.getPort() + "/records\n");
    }

    @After
    public void stop() {
        service.stop();
    }

    /**
     * A new Application is built on every call, so broker files edited after an earlier load are
     * read again; state is replaced too, so datasets created before a second load belong to the
     * old state.
     */
    private DataBrokerCreationRecord load() throws Exception {
        Application application = new Application(app);
        state = Host.callerState(application);
        return Host.load(application, "soap", "records");
    }

    /**
     * Fails the test, showing the load diagnostics, when the record reports errors instead of
     * returning a usable broker.
     */
    private DataBroker broker() throws Exception {
        return TestApp.broker(load());
    }

    /**
     * Looks the name up on the current state's dataset stack and creates the dataset only when it
     * is absent, so repeated calls with one name share a single dataset.
     */
    private Dataset dataset(String name) {
        try {
            return state.getApplicationState().getDatasetStack().findDataset(name);
        }
        catch (NoSuchDatasetException e) {
            return state.getApplicationState().getDatasetStack().createDataset(name, null);
        }
    }

    /**
     * Parameters are name/value pairs, so "requested-by", "me" becomes {requested-by=me}; after
     * population the dataset is looked up again by name.
     */
    private Dataset populate(DataBroker broker, String dataset, String operation, String... parameters) throws Exception {
        broker.populateDataset(dataset(dataset), new Host.Context(state, operation, TestApp.parameters(parameters)));
        return dataset(dataset);
    }

    /**
     * Fields alternate name and value and must come in even count; the cast requires the dataset's
     * rows to be commit-aware so each row can carry its own pending action.
     */
    private static DatasetRow row(Dataset dataset, CommitAction action, String... fields) {
        DatasetRow row = dataset.createRow();
        ((CommitAwareDatasetRow) row).setCommitAction(action);
        for (int i = 0; i < fields.length; i += 2) {
            row.setField(fields[i], fields[i + 1]);
        }
        return row;
    }

    /**
     * Index counts over all rows of the dataset, which lets tests see which rows a store left
     * pending.
     */
    private static CommitAction action(Dataset dataset, int row) {
        return ((CommitAwareDatasetRow) dataset.getAllRows().get(row)).getCommitAction();
    }

    /**
     * Stores three new records through the broker, so the service holds ids 1, 2 and 3 before a
     * test lists them; only Ann has tags, and "gold,early" comes back later as two child rows.
     */
    private void seed(DataBroker broker) throws Exception {
        Dataset seed = dataset("seed");
        row(seed, CommitAction.CREATE, "id", "1", "name", "Ann", "region", "north", "tags", "gold,early");
        row(seed, CommitAction.CREATE, "id", "2", "name", "Bob", "region", "south");
        row(seed, CommitAction.CREATE, "id", "3", "name", "Cy", "region", "north");
        broker.storeDatasetChanges(seed, new Host.Context(state, null, TestApp.parameters()));
    }

    /**
     * Drops whitespace between tags so a whole fragment can be matched as one string: "<a>\n
     * <b/>" becomes "<a><b/>".
     */
    private String envelope() {
        return service.getLastEnvelope().replaceAll(">\\s+<", "><");
    }

    @Test
    public void loadsTheExampleBrokerFolder() throws Exception {
        assertTrue(broker() instanceof SoapDatabrokerImpl);
        // The reader takes operations and store-dataset-changes in any order, and every parameters block.
        File definition = new File(broker, "definition.xml");
        // (?s) lets .* span lines, so the entire file collapses to the single
        // store-dataset-changes element.
        String store = TestApp.read(definition).replaceAll("(?s).*(<store-dataset-changes.*</store-dataset-changes>).*", "$1");
        TestApp.edit(definition, store, "");
        // Reinserts that element ahead of the first operation, adding a second parameters block,
        // with note defaulting to second, just before its create element.
        TestApp.edit(definition, "<operation ", store.replace("<create ",
                "<parameters><parameter name=\"note\" default=\"second\"/></parameters><create ") + "<operation ");
        // Makes the create request copy the note parameter into the envelope, so the assertion
        // below can see whether the second block was read.
        TestApp.edit(new File(broker, "create-request.xsl"), "</create>", "<field name=\"note\" value=\"{parameters/parameter[@name = 'note']/@value}\"/></create>");
        // One row with a create action and id 4 gives the store command something to send.
        TestApp.write(new File(app, "datasets/one.xml"), "<dataset><row commitAction=\"create\"><field name=\"id\" value=\"4\"/></row></dataset>");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Calls the host's command line with app path, broker type, broker name, the store action
        // and dataset one; exit code 0 is expected, and the printed output becomes the failure
        // message.
        assertEquals(out.toString(), 0, Host.run(new String[] {app.getPath(), "soap", "records", "store", "one"}, new java.io.PrintStream(out, true)));
        // stored-by=host comes from the first block's user default and note=second from the added
        // block, proving both blocks are read even after the reordering.
        assertTrue(envelope(), envelope().contains("<field name=\"stored-by\" value=\"host\"/><field name=\"note\" value=\"second\"/>"));
    }

    @Test
    public void definitionBreakingTheSchemaGivesBrokenRecord() throws Exception {
        // The operation here has no input-transform, so schema validation fails; the diagnostics
        // must name the file, report the open error and mention input-transform.
        TestApp.write(new File(broker, "definition.xml"), "<definition datasource=\"records\"><operation name=\"list\"/></definition>");
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        String diagnostics = record.getCompilationInfo().toString();
        assertTrue(diagnostics, diagnostics.contains("databrokers/records/definition.xml"));
        assertTrue(diagnostics, diagnostics.contains("Error opening definition file"));
        assertTrue(diagnostics, diagnostics.contains("input-transform"));
        // mandatory accepts only true or false, so "1" is rejected by the schema pattern named in
        // the message.
        TestApp.write(new File(broker, "definition.xml"), "<definition><store-dataset-changes><parameters>"
                + "<parameter name=\"user\" mandatory=\"1\"/></parameters></store-dataset-changes></definition>");
        diagnostics = load().getCompilationInfo().toString();
        assertTrue(diagnostics, diagnostics.contains("Value '1' is not facet-valid with respect to pattern 'true|false' for type 'mandatory'"));
    }

    @Test
    public void xsltThatDoesNotCompileGivesBrokenRecordNamingItWithCompilerMessages() throws Exception {
        // Doubling the bracket leaves tokenize(( unbalanced, which the XSLT compiler reports as an
        // XPath syntax error; the diagnostics must quote that message along with the file path.
        TestApp.edit(new File(broker, "list-response.xsl"), "tokenize(", "tokenize((");
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        String diagnostics = record.getCompilationInfo().toString();
        assertTrue(diagnostics, diagnostics.contains("databrokers/records/list-response.xsl"));
        assertTrue(diagnostics, diagnostics.contains("Last 1 messages:\n[1: XPath syntax error"));
    }

    @Test
    public void missingOrBrokenWorkflowGivesBrokenRecord() throws Exception {
        // list-pre is still referenced by the definition but no longer exists, while list-post
        // exists and contains an unknown step, so both failure kinds are reported at once.
        new File(broker, "list-pre.xml").delete();
        TestApp.write(new File(broker, "list-post.xml"), "<workflow><sort/></workflow>");
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        String diagnostics = record.getCompilationInfo().toString();
        assertTrue(diagnostics, diagnostics.contains("Referenced workflow 'list-pre' does not exist in the broker metadata"));
        assertTrue(diagnostics, diagnostics.contains("Referenced workflow 'list-post' could not be loaded"));
    }

    @Test
    public void missingOrBrokenRulesFileGivesBrokenRecord() throws Exception {
        // Three rules-file states are tried in turn, each with a fresh load: missing, an unknown
        // rule, and XML that does not parse.
        File rules = new File(broker, "rules.xml");
        rules.delete();
        assertTrue(load().getCompilationInfo().toString().contains("Rules file 'rules.xml' does not exist"));
        TestApp.write(rules, "<datarules><sort/></datarules>");
        assertTrue(load().getCompilationInfo().toString().contains("Unknown rule 'sort'"));
        TestApp.write(rules, "<datarules>");
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        assertTrue(record.getCompilationInfo().toString().contains("Unable to parse rules file"));
    }

    @Test
    public void populateSendsTheInputTransformsEnvelopeAndReplacesRowsFromTheAnswer() throws Exception {
        DataBroker broker = broker();
        seed(broker);
        // A row already present in found must not survive population; the expected print lists
        // only the service's three records.
        dataset("found").createRow().setField("old", "row");
        List<String> log = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // FINE is the level this test sets so that the input message gets published; the handler
        // is removed in finally so later tests do not feed this list.
        Logger logger = Logger.getLogger("com.dorbelia.general");
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        Dataset found;
        try {
            found = populate(broker, "found", "list", "requested-by", "me");
        }
        finally {
            logger.removeHandler(handler);
        }
        // requested-by is sent carrying the target dataset's name, found, not the parameter value
        // me.
        assertTrue(envelope(), envelope().contains("<list><requested-by value=\"found\"/></list>"));
        // Each row shows stored-by=host from the seed store and listed=yes from listing, and Ann's
        // tags arrive as two child rows.
        assertEquals("row [] id=1 name=Ann region=north stored-by=host listed=yes\n  tags:\n    row [] tag=gold\n    row [] tag=early\n"
                + "row [] id=2 name=Bob region=south stored-by=host listed=yes\n"
                + "row [] id=3 name=Cy region=north stored-by=host listed=yes\n", TestApp.rows(found));
        // With no region given, the logged input reads "region all".
        assertTrue(log.toString(), log.contains("DorbeliaLoggerOutputStream: input: list region all for found"));
    }

    @Test
    public void givenParameterAndDatasetParameterWithChildRowsAreSent() throws Exception {
        DataBroker broker = broker();
        seed(broker);
        // region=south narrows the answer to Bob; match names the dataset wanted, which is sent
        // whole.
        assertEquals("row [] id=2 name=Bob region=south stored-by=host listed=yes\n",
                TestApp.rows(populate(broker, "found", "list", "requested-by", "me", "region", "south", "match", "wanted")));
        // The dataset parameter goes out with its rows, and each row carries its child view rows,
        // here names holding Ann.
        assertTrue(envelope(), envelope().contains("<list><field name=\"region\" value=\"south\"/><requested-by value=\"found\"/>"
                + "<dataset name=\"wanted\"><row><field name=\"region\" value=\"north\"/>"
                + "<view name=\"names\"><row><field name=\"name\" value=\"Ann\"/></row></view></row></dataset></list>"));
    }

    @Test
    public void populateFailsNamingEveryMissingMandatoryParameter() throws Exception {
        // Adds a second mandatory parameter, since, so that two are missing when the call gives
        // none.
        TestApp.edit(new File(broker, "definition.xml"), "<parameter name=\"match\" type=\"dataset\"/>",
                "<parameter name=\"match\" type=\"dataset\"/><parameter name=\"since\" mandatory=\"true\"/>");
        try {
            populate(broker(), "found", "list");
            fail();
        }
        catch (DataBrokerException e) {
            // Every missing name appears in one message, joined by commas without spaces.
            assertEquals("Operation 'list' called without required parameter(s) requested-by,since", e.getMessage());
        }
    }

    @Test
    public void mergeKeepsMatchedRowsAddsNewOnesAndDeletesTheRest() throws Exception {
        DataBroker broker = broker();
        seed(broker);
        Dataset current = dataset("current");
        // Bob matches by id and also holds a local field, note, that the service does not know
        // about.
        DatasetRow bob = row(current, CommitAction.NONE, "id", "2", "name", "old", "note", "kept");
        // Id 9 has no match on the service, so this row is expected to be removed.
        row(current, CommitAction.NONE, "id", "9");
        // A row without an id cannot match anything and is also removed.
        row(current, CommitAction.NONE, "name", "blank key");
        DatasetRow cy = row(current, CommitAction.NONE, "id", "3");
        populate(broker, "current", "refresh");
        // Matched rows keep their place and local fields but take the service's values, so Bob's
        // name becomes Bob again; Ann, unmatched locally, is appended last.
        assertEquals("row [] id=2 name=Bob note=kept region=south stored-by=host\n"
                + "row [] id=3 name=Cy region=north stored-by=host\n"
                + "row [] id=1 name=Ann region=north stored-by=host\n  tags:\n    row [] tag=gold\n    row [] tag=early\n",
                TestApp.rows(current));
        // Merging keeps the row object of a match rather than replacing it, so its row id
        // survives.
        assertEquals(bob.getRowID(), current.getAllRows().get(0).getRowID());
        assertEquals(cy.getRowID(), current.getCurrentRow().getRowID());
    }

    @Test
    public void storeSendsEachChangedRowAndClearsItsCommitAction() throws Exception {
        DataBroker broker = broker();
        Dataset records = dataset("records");
        // With user=me, every row the store sends records stored-by=me.
        broker.storeDatasetChanges(records, new Host.Context(state, null, TestApp.parameters("user", "me")));
        // All five rows must have their pending actions cleared after a successful store.
        for (int i = 0; i < 5; i++) {
            assertEquals(CommitAction.NONE, action(records, i));
        }
        // The last envelope sent is the delete of id 2.
        assertTrue(envelope(), envelope().contains("<delete><field name=\"id\" value=\"2\"/></delete>"));
        // After the store only Ann Lee remains on the service, stored by me.
        assertEquals("row [] id=1 name=Ann Lee region=north stored-by=me\n  tags:\n    row [] tag=gold\n    row [] tag=early\n",
                TestApp.rows(populate(broker, "found", "refresh")));
    }

    @Test
    public void textBeyondLatin1GoesToTheServiceAndBackUnchanged() throws Exception {
        DataBroker broker = broker();
        // e-diaeresis and Greek Omega fall outside Latin-1, so any single-byte step in the round
        // trip would corrupt them.
        row(dataset("changes"), CommitAction.CREATE, "id", "7", "name", "Zo\u00eb \u03a9");
        broker.storeDatasetChanges(dataset("changes"), new Host.Context(state, null, TestApp.parameters()));
        assertEquals("Zo\u00eb \u03a9", populate(broker, "found", "refresh").getAllRows().get(0).getField("name"));
    }

    @Test
    public void failedAnswerStopsTheStoreLeavingThatRowAndLaterOnesPending() throws Exception {
        DataBroker broker = broker();
        seed(broker);
        Dataset changes = dataset("changes");
        // Creating 5 succeeds; creating 1 fails because seed already stored it; the update of 5 is
        // never attempted.
        row(changes, CommitAction.CREATE, "id", "5");
        row(changes, CommitAction.CREATE, "id", "1");
        row(changes, CommitAction.UPDATE, "id", "5");
        try {
            broker.storeDatasetChanges(changes, new Host.Context(state, null, TestApp.parameters()));
            fail();
        }
        catch (SoapDataBrokerException e) {
            // The exception message comes from the service's answer for the failing row.
            assertEquals("Cannot create record '1'", e.getMessage());
        }
        // Only rows sent successfully lose their action: row 0 is cleared, while the failing row 1
        // and row 2 after it stay pending.
        assertEquals(CommitAction.NONE, action(changes, 0));
        assertEquals(CommitAction.CREATE, action(changes, 1));
        assertEquals(CommitAction.UPDATE, action(changes, 2));
    }

    @Test
    public void storeFailsOnRowWhoseActionHasNoStoreOperation() throws Exception {
        // Removing the delete mapping leaves a DELETE row in records with no operation to send,
        // and the store fails on it.
        TestApp.edit(new File(broker, "definition.xml"),
                "<delete operation=\"delete\" transform=\"delete-request.xsl\" error-transform=\"store-response.xsl\"/>", "");
        try {
            broker().storeDatasetChanges(dataset("records"), new Host.Context(state, null, TestApp.parameters()));
            fail();
        }
        catch (DataBrokerException e) {
            assertEquals("commit action DELETE not found", e.getMessage());
        }
    }

    @Test
    public void storeRunsPreAndPostWorkflowsForEachRow() throws Exception {
        // Only the pre-workflow is added here; store-post.xml is the post step whose effect the
        // assertions check.
        TestApp.edit(new File(broker, "definition.xml"), "<store-dataset-changes ", "<store-dataset-changes pre-workflow=\"store-pre\" ");
        TestApp.edit(new File(broker, "definition.xml"), "<parameter name=\"user\" default=\"host\"/>",
                "<parameter name=\"user\" default=\"host\"/><parameter name=\"log\" type=\"dataset\"/>");
        // The pre-workflow overwrites the user parameter, so stored-by becomes pre instead of the
        // default host.
        TestApp.write(new File(broker, "store-pre.xml"), "<workflow><set-field dataset=\"parameters\" field=\"user\" value=\"pre\"/></workflow>");
        // The post-workflow copies the parameters row into log once per stored row, which turns
        // the log row count into a count of rows stored.
        TestApp.write(new File(broker, "store-post.xml"), "<workflow><copy-rows from=\"parameters\" to=\"log\"/></workflow>");
        DataBroker broker = broker();
        Dataset log = dataset("log");
        Dataset changes = dataset("changes");
        // Ids 5 and 7 are pending creates; 6 has no action and is skipped, so log ends with 2
        // rows, not 3.
        row(changes, CommitAction.CREATE, "id", "5");
        row(changes, CommitAction.NONE, "id", "6");
        row(changes, CommitAction.CREATE, "id", "7");
        broker.storeDatasetChanges(changes, new Host.Context(state, null, TestApp.parameters("log", "log")));
        assertEquals(2, log.getRowCount());
        assertEquals("pre", log.getAllRows().get(1).getField("user"));
        // The last envelope is the one for id 7, carrying the user value set by the pre-workflow.
        assertTrue(envelope(), envelope().contains("<create><field name=\"id\" value=\"7\"/><field name=\"stored-by\" value=\"pre\"/></create>"));
    }

    @Test
    public void failingWorkflowFailsTheCallBeforeAnythingIsSent() throws Exception {
        // The fail message is taken from the requested-by parameter, so the exception text is
        // nobody.
        TestApp.write(new File(broker, "list-pre.xml"), "<workflow><fail message=\"{parameters:requested-by}\"/></workflow>");
        try {
            populate(broker(), "found", "list", "requested-by", "nobody");
            fail();
        }
        catch (CommandException e) {
            assertEquals("nobody", e.getMessage());
        }
        // A null last envelope shows the pre-workflow stopped the call before any request reached
        // the service.
        assertNull(service.getLastEnvelope());
    }

    @Test
    public void rulesAreBoundToDatasetOnBinding() throws Exception {
        DataBroker broker = broker();
        seed(broker);
        Dataset found = dataset("found");
        // Binding attaches the broker's rules to found, and they add source=records service to
        // each row populated afterwards.
        broker.onDatasetBound(found, new Host.Context(state, null, TestApp.parameters()));
        assertEquals("row [] source=records service id=2 name=Bob region=south stored-by=host listed=yes\n",
                TestApp.rows(populate(broker, "found", "list", "requested-by", "me", "region", "south")));
    }
}
