/*
 * Drives one broker call from the command line. run checks the argument count, and load builds the
 * broker through the SOAP or dataset-file factory. callerState then makes a caller state whose
 * dataset stack is filled from the application's datasets folder, and a Context carries that
 * state, the operation name and the name=value parameters into the broker. Diagnostics are printed
 * before the broker is used, and a null broker ends the run with code 1. print walks a dataset and
 * its child views recursively, and the contract printer lists each operation with its parameters.
 */
package example;

import com.dorbelia.component.databroker.Parameter;
import com.dorbelia.contract.databroker.ContractAwareDataBroker;
import com.dorbelia.contract.databroker.DataBrokerContract;
import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.application.ApplicationInstance;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.databroker.DataBrokerFactory;
import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.Field;
import com.dorbelia.core.dataset.NoSuchDatasetException;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.databroker.datasetfile.DatasetFileDataBrokerFactoryImpl;
import com.dorbelia.framework.databroker.soap.BrokerWorkflowRequestState;
import com.dorbelia.framework.databroker.soap.BrokerWorkflowResponse;
import com.dorbelia.framework.databroker.soap.SoapDatabrokerFactoryImpl;
import com.dorbelia.framework.dataset.DatasetOperations;

import java.io.File;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import nz.co.dorbelia.component.databroker.OperationImpl;

/**
 * The host's part: loads one broker folder of an application folder and makes one broker call.
 */
public class Host {

    /**
     * Holds one line per command form. The text is printed when the arguments are too few and also
     * for an unknown command word.
     */
    private static final String USAGE = String.join("\n",
            "host <app-folder> <soap|datasetfile> <broker> populate <dataset> <operation> [name=value ...]",
            "host <app-folder> <soap|datasetfile> <broker> store <dataset> [name=value ...]",
            "host <app-folder> <soap|datasetfile> <broker> call <operation> [name=value ...]",
            "host <app-folder> <soap|datasetfile> <broker> contract");

    /**
     * The value that run returns becomes the process exit status unchanged.
     */
    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Returns the exit code: 0 when the call worked, 1 when the broker is broken or the call failed.
     */
    public static int run(String[] args, PrintStream out) {
        // The minimum counts are four for contract, five for store and call, and six for populate,
        // which also needs an operation name. For example, "app soap b populate orders" has five
        // arguments and is refused. Any arguments past the minimum are read as parameters.
        if (args.length < 4 || !args[3].equals("contract") && args.length < 5
                || args[3].equals("populate") && args.length < 6) {
            out.println(USAGE);
            return 1;
        }
        try {
            // From here on, any exception is caught below and reported with code 1. This includes
            // the IllegalArgumentException that load throws for an unknown broker type.
            Application application = new Application(new File(args[0]));
            DataBrokerCreationRecord record = load(application, args[1], args[2]);
            // Diagnostics are printed even when the broker loaded, so warnings still show. Each
            // line starts with "error:" or "warning:", then the resource name and the position
            // when they are present, then the message.
            for (ResourceDiagnostic d : record.getCompilationInfo()) {
                out.println((d.isError() ? "error: " : "warning: ") + (d.getResourceName() == null ? "" : d.getResourceName() + " ")
                        + (d.getPosition() == null ? "" : d.getPosition() + " ") + d.getMessage());
            }
            // A broken record has neither a broker nor a directory, so this check must come before
            // getResourceDirectory is read on the next line.
            if (record.getDataBroker() == null) {
                out.println("Broker '" + record.getName() + "' is broken");
                return 1;
            }
            out.println("Loaded " + args[1] + " broker '" + record.getName() + "' from " + record.getResourceDirectory().getPath());
            DataBroker broker = record.getDataBroker();
            // The state is built after loading, and its datasets come from the same application
            // folder as the broker.
            State state = callerState(application);
            switch (args[3]) {
                case "populate": {
                    // Reuses the caller's dataset of that name, which callerState may have filled
                    // from datasets/<name>.xml. Otherwise it creates an empty dataset.
                    Dataset dataset = dataset(state, args[4]);
                    // The binding call gets no operation name but the same parameters as the
                    // populate call after it. The parameters start at index 6 because index 5
                    // holds the operation.
                    broker.onDatasetBound(dataset, new Context(state, null, parameters(args, 6)));
                    broker.populateDataset(dataset, new Context(state, args[5], parameters(args, 6)));
                    print(dataset, out, "");
                    break;
                }
                case "store": {
                    Dataset dataset = dataset(state, args[4]);
                    // Store has no operation word, so its parameters start at index 5. Both
                    // contexts carry a null operation name.
                    broker.onDatasetBound(dataset, new Context(state, null, parameters(args, 5)));
                    broker.storeDatasetChanges(dataset, new Context(state, null, parameters(args, 5)));
                    print(dataset, out, "");
                    break;
                }
                case "call":
                    broker.callOperation(new Context(state, args[4], parameters(args, 5)));
                    out.println("Called '" + args[4] + "'");
                    break;
                case "contract":
                    // Only a broker that implements ContractAwareDataBroker can report its
                    // contract. Any other broker gives code 1 without an exception.
                    if (!(broker instanceof ContractAwareDataBroker)) {
                        out.println("Broker '" + record.getName() + "' is not contract-aware");
                        return 1;
                    }
                    print(((ContractAwareDataBroker) broker).getCapabilityAsContract(), out);
                    break;
                // Reached for an unknown command word, such as "app soap b list x", which gets
                // past the count check.
                default:
                    out.println(USAGE);
                    return 1;
            }
            return 0;
        }
        catch (Exception e) {
            // Appends each cause's message after the top one, joined by ": ". For example, a
            // wrapped workflow failure prints as "Error: outer: inner".
            StringBuilder message = new StringBuilder("Error: " + e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                message.append(": ").append(cause.getMessage());
            }
            out.println(message);
            return 1;
        }
    }

    /**
     * Loads &lt;application folder&gt;/databrokers/&lt;name&gt; through the factory of the type.
     */
    public static DataBrokerCreationRecord load(Application application, String type, String name) {
        // Only "soap" and "datasetfile" are accepted. Any other type throws before a factory
        // exists.
        DataBrokerFactory factory;
        if (type.equals("soap")) {
            factory = new SoapDatabrokerFactoryImpl();
        }
        else if (type.equals("datasetfile")) {
            factory = new DatasetFileDataBrokerFactoryImpl();
        }
        else {
            throw new IllegalArgumentException("Unknown broker type '" + type + "'");
        }
        // Each load initializes a new factory with a new Dorbelia instance. Initialization must
        // come before createDataBroker.
        factory.initialize(new Dorbelia(), application);
        // The broker name is used as a relative path under the metadata directory. For example,
        // "customers" gives <metadata>/databrokers/customers.
        File folder = new File(application.getMetadataDirectory().getPath(), "databrokers/" + name);
        return factory.createDataBroker(new ResourceDirectory(folder), Host.class.getClassLoader());
    }

    /**
     * The state of the caller: its dataset stack holds each datasets/&lt;name&gt;.xml as dataset
     * &lt;name&gt;.
     */
    public static State callerState(Application application) throws Exception {
        // The entry-point state is created for a request state built with a new
        // BrokerWorkflowResponse and null for its other two arguments.
        State state = new ApplicationInstance(application).getEntryPointStateFactory()
                .createApplicationEntryPointState(new BrokerWorkflowRequestState(null, new BrokerWorkflowResponse(), null));
        // listFiles returns null when the folder is missing or cannot be read. That case gives no
        // datasets instead of an exception. Files are taken in the order that listFiles returns
        // them.
        File[] files = new File(application.getMetadataDirectory().getPath(), "datasets").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".xml")) {
                // Only a trailing ".xml" is removed, so "customers.xml" becomes the dataset
                // "customers". Files with any other ending are skipped.
                Dataset dataset = state.getApplicationState().getDatasetStack().createDataset(file.getName().replaceFirst("\\.xml$", ""), null);
                fill(state, dataset, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
            }
        }
        return state;
    }

    /**
     * Reads only the row elements directly under the given element. Each row gets fields from its
     * field elements and child datasets from its dataset elements, filled recursively. Text nodes
     * and other elements are ignored.
     */
    private static void fill(State state, Dataset dataset, Element datasetElement) {
        for (Node n = datasetElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("row")) {
                Element rowElement = (Element) n;
                DatasetRow row = dataset.createRow();
                // When the commitAction attribute is present, it sets the row's action. Without
                // it, the row keeps whatever action createRow gave it.
                if (rowElement.hasAttribute("commitAction")) {
                    ((CommitAwareDatasetRow) row).setCommitAction(CommitAction.fromString(rowElement.getAttribute("commitAction")));
                }
                for (Node c = rowElement.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && c.getNodeName().equals("field")) {
                        // A field element that has no name or value attribute gets the empty
                        // string, because DOM getAttribute returns "" for an absent attribute.
                        row.setField(((Element) c).getAttribute("name"), ((Element) c).getAttribute("value"));
                    }
                    else if (c instanceof Element && c.getNodeName().equals("dataset")) {
                        String key = ((Element) c).getAttribute("name");
                        // A key this dataset already has is reused through its existing view, so a
                        // second row with the same child name does not create the child twice. A
                        // new key creates the child dataset and its view first.
                        Dataset child = dataset.getAllChildDatasetKeys().contains(key)
                                ? dataset.getChildDatasetView(key)
                                : DatasetOperations.createChildDatasetAndView(state, dataset, key);
                        fill(state, child, (Element) c);
                    }
                }
            }
        }
        // Runs once per dataset, after all its rows and children have been added, and this
        // includes each child dataset filled by the recursion.
        dataset.reset();
    }

    /**
     * Only a failed lookup leads to creating a dataset. Any other exception propagates to run.
     */
    private static Dataset dataset(State state, String name) {
        try {
            return state.getApplicationState().getDatasetStack().findDataset(name);
        }
        catch (NoSuchDatasetException e) {
            return state.getApplicationState().getDatasetStack().createDataset(name, null);
        }
    }

    /**
     * Turns each argument from index "from" onward into a parameter. "region=north" gives region
     * -> north. "a=b=c" gives a -> b=c, because only the first "=" splits. "flag" gives flag ->
     * "". A repeated name keeps its last value but stays at its first position in the map's order.
     */
    private static Map<String, String> parameters(String[] args, int from) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = from; i < args.length; i++) {
            String[] nameValue = args[i].split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return parameters;
    }

    /**
     * Prints each row with its commit action and fields, and its child rows below it.
     */
    public static void print(Dataset dataset, PrintStream out, String indent) {
        // The current row index is saved so that it can be restored at the end. Each row is made
        // current before its child views are read, so the children printed belong to that row.
        int current = dataset.getCurrentRowIndex();
        List<DatasetRow> rows = dataset.getAllRows();
        for (int i = 0; i < rows.size(); i++) {
            dataset.setCurrentRowIndex(i);
            // Each line is the indent, "row [", the action string, "]", then name=value pairs in
            // field order. For example: "row [update] id=2 name=Bob".
            StringBuilder line = new StringBuilder(indent + "row [" + ((CommitAwareDatasetRow) rows.get(i)).getCommitAction().getActionString() + "]");
            for (Field field : rows.get(i)) {
                line.append(' ').append(field.getName()).append('=').append(field.getValue());
            }
            out.println(line);
            for (String key : dataset.getAllChildViewDatasetKeys()) {
                Dataset child = dataset.getChildDatasetView(key);
                // A child dataset with no rows is left out, key line included. Nested rows are
                // indented four spaces more, under a key line indented two.
                if (child.getRowCount() > 0) {
                    out.println(indent + "  " + key + ":");
                    print(child, out, indent + "    ");
                }
            }
        }
        // A negative saved index means no row was current before printing. In that case the last
        // row visited stays current.
        if (current >= 0) {
            dataset.setCurrentRowIndex(current);
        }
    }

    /**
     * Prints "contract <name>", then one "populate" line and one "call" line per operation, then a
     * single "store" line with the persistence parameters and the key set of the commit actions.
     */
    private static void print(DataBrokerContract contract, PrintStream out) {
        out.println("contract " + contract.getName());
        for (OperationImpl operation : contract.getInterface().getPopulateOperations()) {
            out.println("populate " + operation.getName() + parameters(operation.getParameters()));
        }
        for (OperationImpl operation : contract.getInterface().getCallOperations()) {
            out.println("call " + operation.getName() + parameters(operation.getParameters()));
        }
        out.println("store" + parameters(contract.getInterface().getPersistenceOperations().getParameters())
                + " commit actions " + contract.getInterface().getPersistenceOperations().getCommitActions().keySet());
    }

    /**
     * Formats a parameter list as "(name type[ mandatory][ default value], ...)". For example, one
     * region parameter defaulting to north gives "(region string default north)", and an empty
     * list gives "()". The length check puts a separator before every entry except the first.
     */
    private static String parameters(List<Parameter> parameters) {
        StringBuilder text = new StringBuilder("(");
        for (Parameter p : parameters) {
            text.append(text.length() > 1 ? ", " : "").append(p.getName()).append(' ').append(p.getType())
                    .append(p.isMandatory() ? " mandatory" : "")
                    .append(p.getDefaultValue() != null ? " default " + p.getDefaultValue() : "");
        }
        return text.append(')').toString();
    }

    /**
     * The context of a call: the caller's state, the operation and the parameters.
     */
    public static class Context implements DataBroker.PopulateDatasetContext, DataBroker.CallOperationContext,
            DataBroker.StoreDatasetChangesContext, DataBroker.DatasetBindingContext {
        /**
         * One object serves as all four context kinds, so the binding, populate, store and call
         * contexts differ only in their operation name and parameters. The parameter map is stored
         * as given.
         */
        private final State _state;
        private final String _operationName;
        private final Map<String, String> _parameters;

        public Context(State state, String operationName, Map<String, String> parameters) {
            _state = state;
            _operationName = operationName;
            _parameters = parameters;
        }

        public State getCurrentState() {
            return _state;
        }

        public String getOperationName() {
            return _operationName;
        }

        public Map<String, String> getParameters() {
            return _parameters;
        }

        /**
         * Every context returns the same binding ID.
         */
        public String getBindingID() {
            return "host";
        }
    }
}
