/*
 * Runs the dataset-file broker "customers" end to end. Each test gets a fresh copy of the example
 * application and may edit files in the broker folder before it loads the broker, because a
 * missing or bad file already shows up in the diagnostics at load. Loading also rebuilds the
 * caller state, so load must run before populate or any other use of state. Assertions compare row
 * text from TestApp.rows, where the brackets hold a row's commit action and indented lines hold
 * its child datasets.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbelia.contract.databroker.DataBrokerContract;
import com.dorbelia.core.InterfaceQuery;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.databroker.datasetfile.DatasetFileDataBrokerImpl;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dataset-file broker "customers" of the example application, loaded and called as the host does.
 */
public class DatasetFileBrokerTest {
    /**
     * Gives each test its own folder, so file edits in one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File app;
    private File broker;
    private State state;

    /**
     * Runs before each test: it copies the application and points broker at its
     * databrokers/customers folder, without loading anything.
     */
    @Before
    public void copyApp() throws Exception {
        app = TestApp.copy(tmp.newFolder("app"));
        broker = new File(app, "databrokers/customers");
    }

    /**
     * Sets the state field as a side effect. Every test loads through here before it touches
     * state.
     */
    private DataBrokerCreationRecord load() throws Exception {
        Application application = new Application(app);
        state = Host.callerState(application);
        return Host.load(application, "datasetfile", "customers");
    }

    private DataBroker broker() throws Exception {
        return TestApp.broker(load());
    }

    /**
     * Always creates a new, empty dataset named "result" on the caller's stack. Parameters are
     * passed in name, value order, for example "region", "north".
     */
    private Dataset populate(DataBroker broker, String operation, String... parameters) throws Exception {
        Dataset dataset = state.getApplicationState().getDatasetStack().createDataset("result", null);
        broker.populateDataset(dataset, new Host.Context(state, operation, TestApp.parameters(parameters)));
        return dataset;
    }

    /**
     * Builds the same "outer: inner" chain as Host.run, so a wrapped workflow failure can be
     * compared as one string.
     */
    private static String message(Exception e) {
        StringBuilder text = new StringBuilder(e.getMessage());
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause.getMessage());
        }
        return text.toString();
    }

    @Test
    public void loadsTheExampleBrokerFolder() throws Exception {
        assertTrue(broker() instanceof DatasetFileDataBrokerImpl);
    }

    @Test
    public void folderWithoutDefinitionGivesBrokenRecord() throws Exception {
        // Without definition.xml, loading must still return a record. That record has a null
        // broker, and the missing-file message is its first diagnostic.
        new File(broker, "definition.xml").delete();
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        assertEquals("There is no definition.xml file", record.getCompilationInfo().iterator().next().getMessage());
    }

    @Test
    public void definitionErrorsAreDiagnosticsOfABrokenRecord() throws Exception {
        // This definition has six separate errors. The assertions below require a diagnostic for
        // each one, so loading must collect them all instead of stopping at the first.
        TestApp.write(new File(broker, "definition.xml"), "<definition>"
                + "<populate-operation name='a'><dataset-result file='customers.xml'/></populate-operation>"
                + "<populate-operation name='a'><dataset-result file='customers.xml'/></populate-operation>"
                + "<populate-operation name='b'><parameters><parameter name='p'/><parameter name='p'/></parameters>"
                + "<workflow-result/></populate-operation>"
                + "<call-operation name='c'><workflow/></call-operation>"
                + "<store-dataset-changes><create/></store-dataset-changes>"
                + "<unknown/></definition>");
        DataBrokerCreationRecord record = load();
        assertNull(record.getDataBroker());
        String diagnostics = record.getCompilationInfo().toString();
        for (String message : new String[] {"Duplicate populate operation with name 'a'", "Duplicate parameter with name 'p'",
                "'workflow-result' must have a 'workflow' attribute", "'workflow' must have a 'workflow' attribute",
                "create store operation has no 'workflow' attribute", "Unrecognized element 'unknown'"}) {
            assertTrue(diagnostics, diagnostics.contains(message));
        }
    }

    @Test
    public void missingOrBrokenWorkflowsAndDatasetFilesAreErrorDiagnostics() throws Exception {
        // Three edits give four diagnostics, because the by-region workflow yields both the
        // unknown-element message and the could-not-be-loaded message.
        new File(broker, "mark.xml").delete();
        TestApp.write(new File(broker, "by-region.xml"), "<workflow><sort/></workflow>");
        TestApp.edit(new File(broker, "customers.xml"), "commitAction=\"update\"", "commitAction=\"merge\"");
        String diagnostics = load().getCompilationInfo().toString();
        assertTrue(diagnostics, diagnostics.contains("Referenced workflow 'mark' does not exist in the broker metadata"));
        assertTrue(diagnostics, diagnostics.contains("Unknown element 'sort'"));
        assertTrue(diagnostics, diagnostics.contains("Referenced workflow 'by-region' could not be loaded"));
        assertTrue(diagnostics, diagnostics.contains("Invalid 'commitAction' attribute value 'merge'"));
    }

    @Test
    public void missingBackingFileIsCreatedEmptyAndUsedAtOnce() throws Exception {
        File backing = new File(broker, "backing-dataset.xml");
        // Loading must recreate the deleted backing file as an empty dataset named after the file,
        // and the broker uses it at once. The mark call finds nothing, and by-region returns no
        // rows.
        backing.delete();
        DataBroker broker = broker();
        assertEquals("<dataset name=\"backing-dataset\">\n</dataset>", TestApp.read(backing));
        broker.callOperation(new Host.Context(state, "mark", TestApp.parameters()));
        assertEquals("", TestApp.rows(populate(broker, "by-region", "region", "north")));
    }

    @Test
    public void populatesFromDatasetResultFileReplacingRows() throws Exception {
        DataBroker broker = broker();
        Dataset dataset = state.getApplicationState().getDatasetStack().createDataset("result", null);
        // The pre-existing row must not survive the populate, and the first row must end up
        // current.
        dataset.createRow().setField("old", "row");
        broker.populateDataset(dataset, new Host.Context(state, "all", TestApp.parameters()));
        assertEquals("row [] id=1 name=Ann region=north\n  orders:\n    row [] order=A-1\n    row [] order=A-2\n"
                + "row [update] id=2 name=Bob region=south\n"
                + "row [] id=3 name=Cy region=north\n  orders:\n    row [] order=C-1\n", TestApp.rows(dataset));
        assertEquals(0, dataset.getCurrentRowIndex());
    }

    @Test
    public void populatesThroughWorkflowFromBackingDatasetWithGivenParameter() throws Exception {
        // Editing only the backing file proves that by-region reads the backing dataset. Only the
        // north rows come back, each with its orders.
        TestApp.edit(new File(broker, "backing-dataset.xml"), "value=\"Ann\"", "value=\"Ann from backing\"");
        assertEquals("row [] id=1 name=Ann from backing region=north\n  orders:\n    row [] order=A-1\n    row [] order=A-2\n"
                + "row [] id=3 name=Cy region=north\n  orders:\n    row [] order=C-1\n",
                TestApp.rows(populate(broker(), "by-region", "region", "north")));
    }

    @Test
    public void populatesThroughWorkflowFromDatasetResultFileWithDefaultParameter() throws Exception {
        // With region=south, only Bob comes back, and his update action from the file is kept.
        // With no region given, the parameter's default yields the north rows.
        assertEquals("row [update] id=2 name=Bob region=south\n",
                TestApp.rows(populate(broker(), "region-from-file", "region", "south")));
        assertEquals("row [] id=1 name=Ann region=north\n  orders:\n    row [] order=A-1\n    row [] order=A-2\n"
                + "row [] id=3 name=Cy region=north\n  orders:\n    row [] order=C-1\n",
                TestApp.rows(populate(broker(), "region-from-file")));
    }

    @Test
    public void populateFailsNamingEveryMissingParameterAndUnknownOperation() throws Exception {
        // Adds a second mandatory parameter, so the error must list both missing names, separated
        // by a comma, in the order they are declared.
        TestApp.edit(new File(broker, "definition.xml"), "<parameter name=\"region\" mandatory=\"true\"/>",
                "<parameter name=\"region\" mandatory=\"true\"/><parameter name=\"since\" mandatory=\"true\"/>");
        DataBroker broker = broker();
        try {
            populate(broker, "by-region");
            fail();
        }
        catch (DataBrokerException e) {
            assertEquals("operation :by-region called without required parameters region,since", e.getMessage());
        }
        try {
            // An unknown populate operation throws DataBrokerException. An unknown call throws
            // UnsupportedOperationException, as the test below shows.
            populate(broker, "nope");
            fail();
        }
        catch (DataBrokerException e) {
            assertEquals("Unknown 'populate' operation 'nope'", e.getMessage());
        }
    }

    @Test
    public void callRunsWorkflowOnBackingDatasetAndSavesItWithNestedRows() throws Exception {
        // Nests a "lines" dataset under the first order, so the test checks that saving keeps
        // child rows two levels deep.
        TestApp.edit(new File(this.broker, "backing-dataset.xml"), "<field name=\"order\" value=\"A-1\"/>",
                "<field name=\"order\" value=\"A-1\"/><dataset name=\"lines\"><row><field name=\"item\" value=\"pen\"/></row></dataset>");
        DataBroker broker = broker();
        // status=gone overrides the default. The second call, made without parameters, must write
        // the default "contacted" to the backing file.
        broker.callOperation(new Host.Context(state, "mark", TestApp.parameters("status", "gone")));
        assertEquals("row [] id=1 name=Ann region=north status=gone\n  orders:\n    row [] order=A-1\n      lines:\n        row [] item=pen\n"
                + "    row [] order=A-2\n"
                + "row [] id=3 name=Cy region=north status=gone\n  orders:\n    row [] order=C-1\n",
                TestApp.rows(populate(broker, "by-region", "region", "north")));
        broker.callOperation(new Host.Context(state, "mark", TestApp.parameters()));
        assertTrue(TestApp.read(new File(this.broker, "backing-dataset.xml")).contains("value=\"contacted\""));
        try {
            broker.callOperation(new Host.Context(state, "nope", TestApp.parameters()));
            fail();
        }
        catch (UnsupportedOperationException e) {
            assertEquals("nope - Call Operation not implemented", e.getMessage());
        }
    }

    @Test
    public void workflowSeesTheCallersAuthenticationDataset() throws Exception {
        // The workflow reads {authentication:user}, and that dataset is created only after
        // loading. The value must therefore be resolved from the caller's state when the call
        // runs.
        TestApp.write(new File(broker, "mark.xml"),
                "<workflow><set-field dataset=\"internal-dataset-name\" field=\"status\" value=\"{authentication:user}\"/></workflow>");
        DataBroker broker = broker();
        state.getApplicationState().getDatasetStack().createDataset("authentication", null).createRow().setField("user", "ann");
        broker.callOperation(new Host.Context(state, "mark", TestApp.parameters()));
        assertTrue(TestApp.read(new File(this.broker, "backing-dataset.xml")).contains("name=\"status\" value=\"ann\""));
    }

    @Test
    public void storeRunsEachChangedRowsWorkflowAndClearsCommitActions() throws Exception {
        DataBroker broker = broker();
        Dataset customers = state.getApplicationState().getDatasetStack().findDataset("customers");
        // Row 1 is made current so the test can check that store leaves the current row index
        // where it was.
        customers.setCurrentRowIndex(1);
        broker.storeDatasetChanges(customers, new Host.Context(state, null, TestApp.parameters()));
        // After the store, every row shows an empty action. Later populates return only Ann Lee in
        // the north, so the delete of row 3 reached the backing data.
        assertEquals("row [] id=4 name=Dee region=south\nrow [] id=1 name=Ann Lee region=north\nrow [] id=3\nrow [] id=2 name=Bob\n",
                TestApp.rows(customers));
        assertEquals(1, customers.getCurrentRowIndex());
        assertEquals("row [] id=2 name=Bob region=south\nrow [] id=4 name=Dee region=south\n",
                TestApp.rows(populate(broker, "by-region", "region", "south")));
        assertEquals("row [] id=1 name=Ann Lee region=north\n", TestApp.rows(populate(broker, "by-region", "region", "north")));
    }

    @Test
    public void storeWithoutWorkflowAppendsCreatedRowToBackingFile() throws Exception {
        // With the create step's workflow attribute removed, store must add the created row by
        // itself, so Dee then appears among the south rows.
        TestApp.edit(new File(broker, "definition.xml"), "<create workflow=\"store-create\"/>", "");
        DataBroker broker = broker();
        Dataset customers = state.getApplicationState().getDatasetStack().findDataset("customers");
        customers.getAllRows().get(2).setField("region", "none");
        broker.storeDatasetChanges(customers, new Host.Context(state, null, TestApp.parameters()));
        assertEquals("row [] id=2 name=Bob region=south\nrow [] id=4 name=Dee region=south\n",
                TestApp.rows(populate(broker, "by-region", "region", "south")));
    }

    @Test
    public void failingStoreWorkflowFailsTheStore() throws Exception {
        // The delete workflow fails with the row's id as its message, so the expected text names
        // the deleted row, id 3.
        TestApp.write(new File(broker, "store-delete.xml"), "<workflow><fail message=\"{commit-row:id}\"/></workflow>");
        DataBroker broker = broker();
        Dataset customers = state.getApplicationState().getDatasetStack().findDataset("customers");
        try {
            broker.storeDatasetChanges(customers, new Host.Context(state, null, TestApp.parameters()));
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("Error executing workflow 'store-delete': 3", message(e));
        }
        // Row 1's action must already be cleared, while row 2, whose workflow failed, keeps
        // DELETE.
        assertEquals(CommitAction.NONE, ((CommitAwareDatasetRow) customers.getAllRows().get(1)).getCommitAction());
        assertEquals(CommitAction.DELETE, ((CommitAwareDatasetRow) customers.getAllRows().get(2)).getCommitAction());
    }

    @Test
    public void contractShowsOperationsParametersAndCommitActions() throws Exception {
        DatasetFileDataBrokerImpl broker = (DatasetFileDataBrokerImpl) broker();
        DataBrokerContract contract = broker.getCapabilityAsContract();
        // queryInterface must return the very same contract object, not just an equal one.
        assertSame(contract, InterfaceQuery.queryInterface(broker, DataBrokerContract.class));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Runs the command-line path with the contract command. The exit code must be 0 before any
        // printed line is checked.
        assertEquals(0, Host.run(new String[] {app.getPath(), "datasetfile", "customers", "contract"}, new java.io.PrintStream(out, true)));
        String text = out.toString();
        for (String line : new String[] {"populate all()", "populate by-region(region string mandatory)",
                "populate region-from-file(region string default north)", "call mark(status string default contacted)",
                "store(user string default host) commit actions [CREATE, UPDATE, DELETE]"}) {
            assertTrue(text, text.contains(line));
        }
    }

    @Test
    public void rulesAreBoundToDatasetOnBinding() throws Exception {
        DataBroker broker = broker();
        Dataset dataset = state.getApplicationState().getDatasetStack().createDataset("bound", null);
        // After binding, a row created on the dataset must get status=new, and that field is
        // listed before id.
        broker.onDatasetBound(dataset, new Host.Context(state, null, Collections.<String, String>emptyMap()));
        dataset.createRow().setField("id", "7");
        assertEquals("row [] status=new id=7\n", TestApp.rows(dataset));
    }
}
