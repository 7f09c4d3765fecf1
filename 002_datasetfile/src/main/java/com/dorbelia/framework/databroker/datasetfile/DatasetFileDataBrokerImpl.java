/*
 * Implements a data broker whose rows live in XML dataset files and whose operations are described
 * by a Definition metamodel. initialize must run first: it compiles the call, populate and store
 * workflows named in the definition, registers each populate result file and the backing file in
 * _datasetFiles, and builds the contract that getCapabilityAsContract and queryInterface hand out.
 * It reports problems in the supplied ResourceCompilationInfo. Populate requests copy a file into
 * the target dataset or run a workflow that receives the file's rows. Call and store requests load
 * the backing file, run a workflow or append a row, then write the backing file back. The nested
 * DatasetFile, DatasetFileContent and Row classes parse the XML into a tree of rows, fields and
 * child datasets, and serialize a live dataset back into that same shape.
 */
package com.dorbelia.framework.databroker.datasetfile;

import com.dorbelia.component.databroker.Parameter;
import com.dorbelia.contract.databroker.ContractAwareDataBroker;
import com.dorbelia.contract.databroker.DataBrokerContract;
import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.InterfaceQuery;
import com.dorbelia.core.InterfaceQueryable;
import com.dorbelia.core.UnsupportedInterfaceException;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBroker;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.dataset.CommitAction;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.unbound.UnboundDataset;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.exceptions.DorbeliaIOException;
import com.dorbelia.core.io.InputStreamProvider;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.state.State;
import com.dorbelia.core.workflow.Workflow;
import com.dorbelia.framework.databroker.datasetfile.definition.CallOperation;
import com.dorbelia.framework.databroker.datasetfile.definition.Definition;
import com.dorbelia.framework.databroker.datasetfile.definition.PopulateOperation;
import com.dorbelia.framework.databroker.datasetfile.definition.StoreDatasetChanges;
import com.dorbelia.framework.databroker.datasetfile.definition.StoreOperation;
import com.dorbelia.framework.datarule.DataRuleUtil;
import com.dorbelia.framework.dataset.DatasetImpl;
import com.dorbelia.framework.dataset.DatasetOperations;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;
import com.dorbelia.framework.xml.compilation.def.XMLElementAttributeDefinition;
import com.dorbelia.framework.xml.workflow.XMLResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import nz.co.dorbelia.component.databroker.CallOperationImpl;
import nz.co.dorbelia.component.databroker.CommitActionImpl;
import nz.co.dorbelia.component.databroker.ParameterImpl;
import nz.co.dorbelia.component.databroker.PersistenceOperationsImpl;
import nz.co.dorbelia.component.databroker.PopulateOperationImpl;
import nz.co.dorbelia.component.parsing.Utils;
import nz.co.dorbelia.contract.databroker.DataBrokerContractImpl;
import nz.co.dorbelia.contract.databroker.DataBrokerInterfaceImpl;

public class DatasetFileDataBrokerImpl implements DataBroker, ContractAwareDataBroker, InterfaceQueryable {

    /**
     * Key under which the backing file is stored in _datasetFiles, and also the dataset name under
     * which workflows receive file rows; populate, call and store all use it for both purposes.
     */
    private static final String INTERNAL_DATASET_NAME = "internal-dataset-name";

    /**
     * Backing file path used when the definition gives no backing dataset path, or gives an empty
     * one.
     */
    private static final String INTERNAL_DATASET_FILENAME = "backing-dataset.xml";

    /**
     * Name of the one-row dataset built in storeDatasetChanges that holds a copy of the row being
     * committed.
     */
    private static final String COMMITROW_DATASET = "commit-row";

    /**
     * Name under which storeDatasetChanges passes the whole dataset being committed, positioned on
     * the current row, to a store workflow.
     */
    private static final String COMMIT_DATASET = "commit-dataset";

    /*
     * The metamodel for this broker type
     */
    private final Definition _definition;
    
    /*
     * Resource manager used to locate the broker's workflow, dataset and rules files.
     */
    private final XMLResourceManager _fileManager;
    
    /*
     * Map of file name to file object
     */
    private final Map<String, DatasetFile> _datasetFiles;
    
    /*
     * Map of populate operation result workflow name to workflow object.
     * This map may be empty if the broker definition does not specify result workflows. 
     */
    private final Map<String, Workflow> _populateWorkflows;
    
    /*
     * Map of call operation workflow name to workflow object.
     * This map may be empty if the broker definition does not specify Call Operations. 
     */
    private final Map<String, Workflow> _callOperationWorkflows;

    /*
     * Map of store operation name to workflow object.
     * This map may be empty if the broker definition does not specify store workflows. 
     */
    private final Map<String, Workflow> _storeWorkflows;

    /*
     * Parameters declared for storing dataset changes.
     */
    private final Map<String, Parameter>  _storeParameters;
    
    /*
     * Properties that come from outside
     */
    private Dorbelia _dorbelia;

    /**
     * May be null; the constructor does not check it, and it is only passed on to the
     * WorkflowExecutor.
     */
    private Application _application;

    /**
     * Class loader handed to the WorkflowExecutor when getWorkflowExecutor first creates it.
     */
    private ClassLoader _classLoader;

    /**
     * Created lazily by getWorkflowExecutor and then shared by initialize, which compiles
     * workflows with it, and by every operation that runs one.
     */
    private WorkflowExecutor _workflowExecutor;

    /*
     * The contract that this instance provides
     */
    private DataBrokerContract _contract;

    /**
     * Represents one row of data in a dataset file. The row may have additional
     * nested child datasets. If the file were represented as XML, its Row XML
     * element would be a Row instance, and its Field elements would be a Map
     * instance of field name -> value.
     */
    private static final class Row {
        /**
         * Commit action read from the row's commitAction attribute or taken from a live row; null
         * when a file row has no such attribute.
         */
        private final CommitAction _commitAction;
        /**
         * Field name to value in insertion order, so serializing writes fields in the order they
         * were read or copied.
         */
        private final Map<String, String> _fields;
        /**
         * Child datasets of this row keyed by child dataset name; insertion order sets the order
         * they are written back out.
         */
        private final Map<String, DatasetFileContent> _childDatasets;
        
        /**
         * A row starts with no fields or children, and its commit action is fixed for the row's
         * lifetime.
         */
        public Row(CommitAction commitAction) {
            _commitAction = commitAction;
            _fields = new LinkedHashMap<String, String>();
            _childDatasets = new LinkedHashMap<String, DatasetFileContent>();
        }
        
        /**
         * Returns the child content for the name, creating and storing an empty one on first
         * request, so two nested dataset elements with the same name in one row add to one shared
         * row list.
         */
        public synchronized DatasetFileContent getChildDataset(String dataset) {
            DatasetFileContent datasetContent = _childDatasets.get(dataset);
            if (datasetContent == null) {
                datasetContent = new DatasetFileContent();
                _childDatasets.put(dataset, datasetContent);
            }
            return datasetContent;
        }

        /**
         * Returns the live map, not a copy; makeRowList puts child content into it directly.
         */
        public synchronized Map<String, DatasetFileContent> getChildDatasets() {
            return _childDatasets;
        }

        public CommitAction getCommitAction() {
            return _commitAction;
        }
        
        /**
         * Overwrites any earlier value for the name; the parser checks hasField first so that it
         * can reject duplicates instead.
         */
        public void setField(String fieldName, String value) {
            _fields.put(fieldName, value);
        }
        
        public boolean hasField(String fieldName) {
            return _fields.containsKey(fieldName);
        }
        
        public Map<String, String> getFields() {
            return _fields;
        }
    }
    
    /**
     * Represents the top level of a dataset record file. Owns a list of record rows.
     */
    private static final class DatasetFileContent {

        /**
         * Rows in the order they were created, whether by parsing or by the copy helpers.
         */
        private final List<Row> _data = new LinkedList<Row>();

        /**
         * Current row cursor that setField and rowHasField act on. It is null until createRow
         * runs, and each nested DatasetFileContent has its own, so parsing a child dataset does
         * not move the parent's cursor.
         */
        private Row _row;

        /**
         * Returns the live list; the DatasetFile helpers add to it and iterate it directly.
         */
        public List<Row> getData() {
            return _data;
        }
        
        /*
         * Start processing a data row
         */
        private Row createRow(CommitAction commitAction) {
            _row = new Row(commitAction);
            getData().add(_row);
            return _row;
        }
        
        /*
         * Store field name/value in current row
         */
        private void setField(String fieldName, String value) {
            _row.setField(fieldName, value);
        }

        /*
         * Has the current row been assigned a value for the given field name
         */
        private boolean rowHasField(String fieldName) {
            // Callers must have created a row first; the parser only reaches field handling inside
            // a row element, after createRow.
            assert _row != null;
            return _row.hasField(fieldName);
        }

        /*
         * Construct instance from XML processed by the supplied reader.
         */
        public static ResourceCompilationResult<List<Row>> makeFrom(final XMLStreamReader reader) throws XMLStreamException {

            // Collect errors ourselves
            final ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
            // Root content whose row list becomes the result; nested datasets hang off its rows.
            final DatasetFileContent result = new DatasetFileContent();
            final DatasetHandler handler = new DatasetHandler(result, compileInfo);
            // Tag names are lowercased before matching, so DATASET, Dataset and dataset are all
            // accepted; attribute names are matched exactly as written.
            final String tagName = reader.getLocalName().toLowerCase();
            // The reader must already be on the root start element, which loadData skips to before
            // calling here. Any other root name gives one error and an empty row list.
            if ("dataset".equals(tagName)) {
                Utils.processChildElements(reader, handler);
            } else {
                handler.recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
            }
            // Errors do not stop parsing, so the result can hold rows and errors together;
            // getDataOrError refuses the rows whenever any error is present.
            return new ResourceCompilationResult<List<Row>>(result.getData(), compileInfo);
        }

        /**
         * Handles each child element of a dataset element: row elements become Row objects and
         * anything else is reported. A new instance is made for each nested dataset with that
         * child's content and the same shared error list.
         */
        private static final class DatasetHandler implements Utils.ElementHandler {

            private DatasetFileContent _result;

            private ResourceCompilationInfo _compileInfo;

            public DatasetHandler(DatasetFileContent result, ResourceCompilationInfo compileInfo) {
                _result = result;
                _compileInfo = compileInfo;
            }
            
            public void handleElement(final XMLStreamReader reader) throws XMLStreamException {
                final String tagName = reader.getLocalName().toLowerCase();
                if ("row".equals(tagName)) {
                    // The commitAction attribute is optional; an unknown value records an error
                    // and returns before createRow, so that row is not added.
                    String commitActionAttr = reader.getAttributeValue(null, "commitAction");
                    CommitAction commitAction = null;
                    if (commitActionAttr != null) {
                        try {
                            commitAction = CommitAction.fromString(commitActionAttr);
                        } catch (IllegalArgumentException e) {
                            recordError(reader.getLocation(), "Invalid 'commitAction' attribute value '" + commitActionAttr + "'");
                            return;
                        }
                    }
                    // Created before its fields are read so that setField and rowHasField act on
                    // this row through the content's cursor.
                    final Row row = _result.createRow(commitAction);
                    Utils.processChildElements(reader, new Utils.ElementHandler() {
                        public void handleElement(XMLStreamReader childReader) throws XMLStreamException {
                            String elementName = childReader.getLocalName().toLowerCase();
                            // A field needs both name and value attributes; for example a field
                            // element with name qty and value 3 stores qty=3, while one without a
                            // value attribute is reported and left out.
                            if ("field".equals(elementName)) {
                                String fieldName = childReader.getAttributeValue(null, "name");
                                if (fieldName == null) {
                                    recordError(childReader.getLocation(), "Missing field 'name' attribute");
                                    return;
                                }
                                String fieldValue = childReader.getAttributeValue(null, "value");
                                if (fieldValue == null) {
                                    recordError(childReader.getLocation(), "Missing field 'value' attribute");
                                    return;
                                }
                                // Duplicate names in one row keep the first value: name a with
                                // value 1 followed by name a with value 2 leaves a=1 plus one
                                // error.
                                if (_result.rowHasField(fieldName)) {
                                    recordError(childReader.getLocation(), "Duplicate field name '" + fieldName + "'");
                                    return;
                                }
                                _result.setField(fieldName, fieldValue);
                            } else if ("dataset".equals(elementName)) {
                                // The child content is fetched from the row captured above rather
                                // than through the cursor, then filled by a new handler that
                                // shares this compile info.
                                String childDatasetName = childReader.getAttributeValue(null, "name");
                                DatasetFileContent childDataset = row.getChildDataset(childDatasetName);
                                Utils.processChildElements(childReader, new DatasetHandler(childDataset, _compileInfo) );
                            } else {
                                recordError(childReader.getLocation(), "Unrecognized element '" + elementName + "'");
                            }
                        }
                    });
                } else {
                    recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
                }
            }
            
            private void recordError(Location location, String message) {
                _compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, String.format("Line %s, column %s", location.getLineNumber(), location.getColumnNumber()), message, true));
            }
        }
    }
    
    /*
     * Wraps a ResourceFile and associates it with DatasetFileContent
     */
    private static final class DatasetFile {
        
        /**
         * The file is read again on every populate and written on every save; no parsed rows are
         * kept in memory between calls.
         */
        private final ResourceFile _dataFile;
        
        public DatasetFile( ResourceFile dataFile ) {
            _dataFile = dataFile;
        }
        
        /*
         * Synchronously load data from file. Capture errors and warnings in result object.
         * Clients may call this concurrently from multiple threads.
         */
        public void initialize(ResourceCompilationInfo result) {
            // Loads the file once so that its diagnostics reach the caller's compile info; the
            // parsed rows are not kept and are read again when an operation needs them.
            loadData().addToAndIgnoreErrors(result);
        }

        /*
         * Acquire lock and load data from file
         */
        private synchronized ResourceCompilationResult<List<Row>> loadData() {
            // A missing file yields one error diagnostic and a null row list rather than an
            // exception, so initialize can report it and continue.
            if (!_dataFile.exists()) {
                ResourceCompilationInfo compilationInfo = new ResourceCompilationInfo();
                compilationInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, _dataFile.getPath().toString(), null, "dataset-result file does not exist: '"+_dataFile.getPath()+"'", true));
                return new ResourceCompilationResult<List<Row>>(null, compilationInfo);
            }
            // Runs inside this synchronized method, so on the same DatasetFile a read cannot
            // overlap serializeDataset.
            return loadData(_dataFile);
        }

        /**
         * Copies every row of a live dataset, recursively with its child view datasets, into Row
         * objects for writing. Each row must be commit aware or a DataBrokerException is thrown.
         * The dataset's current row index is moved to each row in turn and is left on the last row
         * afterwards.
         */
        private static void makeRowList(Dataset dataset, List<Row> rows, State state) throws DataBrokerException {
            @SuppressWarnings("deprecation")
            List<String> allChildViewDatasetKeys = dataset.getAllChildViewDatasetKeys();
            for (DatasetRow row : dataset.getAllRows()) {
                
                try {
                    CommitAwareDatasetRow commitAwareRow = InterfaceQuery.queryInterface(row, CommitAwareDatasetRow.class);
                    Row theRow = new Row(commitAwareRow.getCommitAction());
                    for (String fieldName : commitAwareRow.getFieldNames()) {
                        theRow.setField(fieldName, commitAwareRow.getField(fieldName));
                    }

                    // save off any child datasets
                    // push the row so the datasetview against the child has the correct row
                    dataset.setCurrentRowIndex(row.getDatasetRowIndex());

                    // A child view is found by path on the application's dataset stack: for a
                    // parent named orders and key lines the lookup is orders/lines. The state
                    // passed in must hold these views, so after running a workflow the callers
                    // pass the state it returned.
                    for (String key : allChildViewDatasetKeys) {
                        // find the view against the child dataset
                        Dataset childDataset = state.getApplicationState().getDatasetStack().findDataset(dataset.getName()+"/"+key);
                        // refresh the children
                        WorkAroundUtil.refreshDatasetView(state, childDataset);

                        // Each child gets fresh content filled by the recursive call and is stored
                        // under the same key, so the written file nests it inside this row.
                        DatasetFileContent datasetFileContent = new DatasetFileContent();
                        List<Row> data = datasetFileContent.getData();
                        makeRowList(childDataset, data, state);
                        theRow.getChildDatasets().put(key, datasetFileContent);
                    }
                    rows.add(theRow);
                } catch (UnsupportedInterfaceException e) {
                    // must not happen
                    throw new DataBrokerException("dataset row is not commit aware", e);
                }
            }
        }

        /*
         * Write the state of the supplied dataset to a Dataset XML file
         */
        public void saveDataset(Dataset dataset, State state) throws DataBrokerException {
            // The whole row tree is built before the file is touched, so a row that is not commit
            // aware aborts before anything is written.
            List<Row> rows = new ArrayList<Row>();
            makeRowList(dataset, rows, state);
            
            serializeDataset(rows);
        }

        /*
         * Write out the a Dataset element for the supplied name and contents.
         * This may recurse if that dataset row has any nested dataset contents.
         */
        private static void writeDataset(String datasetName, List<Row> rowData, XMLStreamWriter writer) throws XMLStreamException {

            // The output shape matches what makeFrom reads: a dataset with a name, rows with an
            // optional commitAction attribute, empty field elements carrying name and value, then
            // nested dataset elements inside the row.
            writer.writeStartElement("dataset");
            writer.writeAttribute("name", datasetName);

            for (Row row : rowData) {
                // Newlines and spaces here are layout only and carry no data.
                writer.writeCharacters("\n  ");
                writer.writeStartElement("row");
                
                CommitAction commitAction = row.getCommitAction();
                // The attribute is left out when the action string is null or empty, so such rows
                // read back with a null commit action.
                if (null != commitAction.getActionString() && !"".equals(commitAction.getActionString())) {
                    writer.writeAttribute("commitAction", commitAction.getActionString());
                }
                
                for (Map.Entry<String, String> field : row.getFields().entrySet()) {
                    String name = field.getKey();
                    String value = field.getValue();
                    writer.writeCharacters("\n      ");
                    writer.writeEmptyElement("field");
                    writer.writeAttribute("name", name);
                    writer.writeAttribute("value", value);
                }
                
                Map<String, DatasetFileContent> childDatasets = row.getChildDatasets();
                // Recurses once per child, writing each nested dataset after the row's fields.
                for (String dsName : childDatasets.keySet()) {
                    writeDataset(dsName, childDatasets.get(dsName).getData(), writer);
                }
                writer.writeCharacters("\n  ");
                writer.writeEndElement();
            }

            writer.writeCharacters("\n");
            writer.writeEndElement();
        }

        /**
         * Writes only when the file already exists; otherwise it returns without writing. Deleting
         * and recreating the file empties it before the new content goes in. The root is always
         * named backing-dataset, whatever the file; the reader checks only the element name, not
         * this attribute.
         */
        private synchronized void serializeDataset(List<Row> rowData) throws DataBrokerException {
            if (_dataFile.exists()) {
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                OutputStream outputStream = null;
                XMLStreamWriter streamWriter = null;
                try {
                    _dataFile.delete();
                    _dataFile.create();
                    outputStream = _dataFile.getOutputStream();
                    streamWriter = factory.createXMLStreamWriter(outputStream);
                    writeDataset("backing-dataset", rowData, streamWriter);
                    // Flushes before the finally block closes the writer and then the stream;
                    // close failures are ignored so a completed write is not reported as a
                    // failure.
                    streamWriter.flush();
                } catch (XMLStreamException e) {
                    throw new DataBrokerException("Error writing dataset XML to " + _dataFile.getPath(), e);
                } finally {
                    try {
                        if (streamWriter != null) streamWriter.close();
                    } catch (XMLStreamException ignored) {
                    }
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /*
         * Read a ResourceFile.
         */
        private ResourceCompilationResult<List<Row>> loadData(InputStreamProvider streamProvider) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Dataset files need no DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            InputStream inputStream = null;
            XMLStreamReader streamReader = null;
            try {
                inputStream = streamProvider.getInputStream();
                streamReader = factory.createXMLStreamReader(inputStream);
                // Skips the prolog, comments and whitespace up to the first start element, which
                // makeFrom expects to be the dataset root.
                while (!streamReader.isStartElement()) {
                    streamReader.next();
                }
                return DatasetFileContent.makeFrom(streamReader);
            } catch (DorbeliaIOException e) {
                ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
                compileInfo.add(SimpleResourceDiagnostic.newError(ResourceDiagnostic.ResourceType.DATABROKER, _dataFile.getPath().toString(), null, "Failed to read XML file", e));
                return new ResourceCompilationResult<List<Row>>(null, compileInfo);
            } catch (XMLStreamException e) {
                ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
                compileInfo.add(SimpleResourceDiagnostic.newError(ResourceDiagnostic.ResourceType.DATABROKER, _dataFile.getPath().toString(), null, "Error processing XML file", e));
                return new ResourceCompilationResult<List<Row>>(null, compileInfo);
            } finally {
                try {
                    if (streamReader != null) streamReader.close();
                } catch (XMLStreamException ignored) {
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
            }
            
        }
        
        /*
         * Re-read the file and copy its data to targetDataset.
         * Clears the old content of targetDataset.
         */
        public void populate(Dataset dataset, State state) throws DataBrokerException {
            // Loads and checks the file before clearing, so when the file has errors the exception
            // is thrown and the dataset keeps its old rows.
            List<Row> data = getDataOrError();
            
            // Discard old data
            dataset.deleteAllRows();

            populateDataset(data, dataset, state);
        }
        
        /**
         * Read the file and return it as an UnboundDataset.
         */
        public UnboundDataset toUnboundDataset(String datasetName, State state) throws DataBrokerException {
            List<Row> data = getDataOrError();
            // A throwaway DatasetImpl over a new unbound dataset lets the shared fill code run;
            // only the unbound dataset is returned.
            Dataset tempDataset = new DatasetImpl(new UnboundDatasetImpl(datasetName), state);
            populateDataset(data, tempDataset, state);
            return tempDataset.getUnboundDataset();
        }

        /**
         * @return List of rows from the data file, or throws a DataBrokerException in the case of errors
         * loading the file.
         * @throws DataBrokerException if something really bad happens to the file
         */
        private List<Row> getDataOrError() throws DataBrokerException {
            // Reloads the file on each call, so changes saved to it since the last read are picked
            // up.
            ResourceCompilationResult<List<Row>> result = loadData();
            ResourceCompilationInfo compilationInfo = result.getResourceCompilationInfo();
            // Any error, even one from a single bad row, rejects the whole file.
            if (compilationInfo.hasErrors()) {
                throw new DataBrokerException("Error loading dataset file", new ResourceCompilationResult.ResourceCompilationInfoHasErrors(compilationInfo));
            }
            List<Row> data = result.getResult();
            assert data != null;
            return data;
        }
        
        /**
         * Appends one dataset row per file row, applying its commit action, fields and child
         * datasets. A row that is not commit aware still gets its fields but not its action. Child
         * datasets are created with a view on the parent the first time a key appears on it, and
         * looked up by parent/key path after that.
         */
        private static void fillDatasetRowData(List<Row> data, Dataset dataset, State state) {
            for (Row dataRow : data) {
                DatasetRow dsRow = dataset.createRow();
                CommitAction commitAction = dataRow.getCommitAction();
                if (commitAction != null) {
                    try {
                        CommitAwareDatasetRow commitAwareRow = InterfaceQuery.queryInterface(dsRow, CommitAwareDatasetRow.class);
                        commitAwareRow.setCommitAction(commitAction);
                    } catch (UnsupportedInterfaceException e) {}
                }
                for (Map.Entry<String, String> entry : dataRow.getFields().entrySet()) {
                    dsRow.setField(entry.getKey(), entry.getValue());
                }
                
                // add any child datasets
                Map<String, DatasetFileContent> childDatasets = dataRow.getChildDatasets();
                for (String key : childDatasets.keySet()) {
                    DatasetFileContent datasetFileContent = childDatasets.get(key);
                    List<Row> rows = datasetFileContent.getData();

                    @SuppressWarnings("deprecation")
                    Dataset child;
                    // A key the parent already has is looked up as name/key on the dataset stack
                    // instead of being created a second time.
                    if (!dataset.getAllChildDatasetKeys().contains(key)) {
                        // create the dataset view and dataset
                        child = DatasetOperations.createChildDatasetAndView(state, dataset, key);
                    } else {
                        child = state.getApplicationState().getDatasetStack().findDataset(dataset.getName()+"/"+key);
                    }
                    
                    // recurse
                    fillDatasetRowData(rows, child, state);
                }
            }
        }
        
        /**
         * Resets the dataset once all rows and children are filled; populate and toUnboundDataset
         * both fill through here.
         */
        private static void populateDataset(List<Row> data, Dataset dataset, State state) {
            fillDatasetRowData(data, dataset, state);
            dataset.reset();
        }
    }
    /*
     * =========================================================================
     * 
     * Code after this point is part of the Dorbelia API.
     * 
     * 
     * =========================================================================
     */
    public DatasetFileDataBrokerImpl(Definition definition, Dorbelia dorbelia, Application application, ClassLoader classLoader, XMLResourceManager fileManager) {
        if (definition == null) {
            throw new IllegalArgumentException("definition must not be null");
        }
        if (dorbelia == null) {
            throw new IllegalArgumentException("dorbelia must not be null");
        }
        if (classLoader == null) {
            throw new IllegalArgumentException("classLoader must not be null");
        }
        if (fileManager == null) {
            throw new IllegalArgumentException("fileManager must not be null");
        }
        _definition = definition;
        _dorbelia = dorbelia;
        // Unlike the other arguments, application is not checked for null.
        _application = application;
        _classLoader = classLoader;
        _fileManager = fileManager;
        // All maps start empty and initialize fills them, so an operation run before initialize
        // finds no files or workflows.
        _datasetFiles = new HashMap<String, DatasetFile>();
        _populateWorkflows = new HashMap<String, Workflow>();
        _callOperationWorkflows = new HashMap<String, Workflow>();
        _storeWorkflows = new HashMap<String, Workflow>();
        _storeParameters = new HashMap<String, Parameter>();
    }

    /**
     * Returns null; this broker reports no data source name.
     */
    public String getDataSourceName() {
        return null;
    }
    
    /**
     * Null until initialize finishes, and stays null if initialize returns early because the file
     * manager's directory is missing.
     */
    public DataBrokerContract getCapabilityAsContract() {
        return _contract;
    }
    
    /**
     * Chooses a source from the named populate operation. With a workflow result, the workflow
     * receives a file dataset: the operation's result file if it names one, otherwise the backing
     * file. With only a result file, that file is copied straight into the target. With neither, a
     * DataBrokerException is thrown.
     */
    public void populateDataset(Dataset targetDataset, DataBroker.PopulateDatasetContext context) throws DataBrokerException {

        State state = context.getCurrentState();

        String operationName = context.getOperationName();
        // Operations are looked up by the exact name the caller passes; an unknown name is an
        // error rather than an empty result.
        PopulateOperation definitionOperation = _definition.getAllPopulateOperations().get(operationName);
        if (definitionOperation == null) {
            throw new DataBrokerException("Unknown 'populate' operation '" + operationName + "'");
        }

        String datasetResultFile = definitionOperation.getDatasetResultFile();
        String workflowResultWorkflow = definitionOperation.getWorkflowResultWorkflow();
        
        // workflow-result takes precedence
        if (workflowResultWorkflow != null) {

            UnboundDataset fileDataset;
            if (datasetResultFile != null) {
                // The result file is read into a new unbound dataset named INTERNAL_DATASET_NAME,
                // which is the name the workflow sees it under.
                fileDataset = readDatasetFromFile(datasetResultFile, INTERNAL_DATASET_NAME, state);
            } else {
                // no result file, so start from the backing dataset
                fileDataset = makeEmptyDataset(INTERNAL_DATASET_NAME);

                // Make backing Dataset to pass to the workflow
                Dataset backingDataset = new DatasetImpl(fileDataset, state);

                // REVIEW - is it ok to populate backingDataset from the file even if
                // the Populate operation does not use that dataset?            
                populateFromFile(backingDataset, INTERNAL_DATASET_NAME, state);
            }

            // In this branch the target is cleared and then filled by the workflow, not directly
            // from the file.
            populateFromWorkflow(targetDataset, fileDataset, workflowResultWorkflow, definitionOperation, context);
        } else if (datasetResultFile != null) {
            populateFromFile(targetDataset, datasetResultFile, state);
        } else {
            throw new DataBrokerException("'populate' operation is defined but neither file nor workflow is specified: '"+operationName+"'");
        }
    }
    
    /**
     * Fails with a DataBrokerException if initialize did not register the file, or if the file has
     * errors when it is read.
     */
    private UnboundDataset readDatasetFromFile(String datasetResultFile, String internalDatasetName, State state) throws DataBrokerException {
        DatasetFile datasetFile = getDatasetFile(datasetResultFile);
        return datasetFile.toUnboundDataset(internalDatasetName, state);
    }
    
    /**
     * Creates a new empty unbound dataset; its rows are filled later through a DatasetImpl
     * wrapper.
     */
    private UnboundDataset makeEmptyDataset(String name) {

        // This may be a potential place to add listeners etc.
        return new UnboundDatasetImpl(name);
    }

    /**
     * Clears the target and refills it from the named file, reloading the file on each call.
     */
    private void populateFromFile(Dataset targetDataset, String datasetResultFile, State state) throws DataBrokerException {
        DatasetFile datasetFile = getDatasetFile(datasetResultFile);
        datasetFile.populate(targetDataset, state);
        // TODO Is this call neccessary?
        targetDataset.reset();
    }
    
    /**
     * initialize registers files even when their load reported errors, so null here means the name
     * was never registered; load errors surface later, when the file is read.
     */
    private DatasetFile getDatasetFile(String datasetResultFile) throws DataBrokerException {
        DatasetFile datasetFile = _datasetFiles.get(datasetResultFile);
        if (datasetFile == null) {
            throw new DataBrokerException("Populate dataset file '"+datasetResultFile+"' doesn't exist or failed to compile");
        }
        return datasetFile;
    }
    
    /**
     * Runs the compiled populate workflow with two inputs: the file data under
     * INTERNAL_DATASET_NAME and the target's unbound dataset under populate-dataset-name, so
     * whatever the workflow writes to that name lands in the target. Caller parameters are bound
     * against the operation's declared parameters; a missing required one becomes a
     * DataBrokerException listing the names.
     */
    private void populateFromWorkflow(Dataset targetDataset, UnboundDataset fileDataset, String workflowName, PopulateOperation operation, PopulateDatasetContext context) throws DataBrokerException {
        Workflow workflow = _populateWorkflows.get(workflowName);
        if (workflow == null) {
            throw new DataBrokerException("Populate workflow '"+workflowName+"' doesn't exist or did not compile");
        }

        // Build input dataset map
        Map<String, UnboundDataset> datasets = new HashMap<String, UnboundDataset>();
        datasets.put(INTERNAL_DATASET_NAME, fileDataset);

        // Create the result dataset and add to map
        // Discard any old content.
        targetDataset.deleteAllRows();
        datasets.put("populate-dataset-name", targetDataset.getUnboundDataset());
        
        WorkflowExecutor executor = getWorkflowExecutor();

        final WorkflowExecutor.WorkflowRunContext workflowRunContext;
        try {
            workflowRunContext = new WorkflowExecutor.WorkflowRunContext(
                    workflow,
                    datasets,
                    context.getCurrentState(),
                    executor.makeBoundParameters(context.getParameters(), wrapParametersForExecutor(operation.getAllParameters())));
        } catch (WorkflowExecutor.MissingParameterException e) {
            throw new DataBrokerException("operation :"+operation.getName()+" called without required parameters "+e.makeCommaString());
        }
        
        // Discard any old content
        targetDataset.deleteAllRows();
        // Results reach the target through the shared unbound dataset; the state the workflow
        // returns is not used here.
        executor.runWorkflow(workflowRunContext);
    }

    private Collection<? extends XMLElementAttributeDefinition> wrapParametersForExecutor(Map<String, Parameter> allParameters) {
        /*
         * Parameter is an Dorbelia interface that client code may implement, so it cannot be
         * cast to an implementation type; wrap each one for the workflow executor instead.
         */
        List<XMLElementAttributeDefinition> executorParams = new ArrayList<XMLElementAttributeDefinition>(allParameters.size());
        // Wrapped in the map's iteration order; an empty map gives an empty list.
        for (Parameter p : allParameters.values()) {
            executorParams.add(new ParamWrapper(p));
        }
        return executorParams;
    }

    /**
     * Adapter that forwards name, mandatory flag, type and default value from a Parameter, and
     * always reports itself as not deprecated.
     */
    private static final class ParamWrapper implements XMLElementAttributeDefinition {
        private static final long serialVersionUID = 0L;
        private final Parameter wrapped;
        public ParamWrapper(Parameter wrapped) {
            this.wrapped = wrapped;
        }
        public String getName() {
            return wrapped.getName();
        }
        public boolean isMandatory() {
            return wrapped.isMandatory();
        }
        public String getType() {
            return wrapped.getType();
        }
        public String getDefaultValue() {
            return wrapped.getDefaultValue();
        }
        public boolean isDeprecated() {
            return false;
        }
    }

    /**
     * Runs the workflow named by the call operation against the backing file, then writes the
     * backing dataset back out. An unknown operation name throws UnsupportedOperationException. A
     * known operation with no workflow, or whose workflow initialize did not compile, returns
     * without doing anything.
     */
    public void callOperation(CallOperationContext context)
            throws DataBrokerException {
        
        final State state = context.getCurrentState();

        String operationName = context.getOperationName();
        CallOperation definitionOperation = _definition.getAllCallOperations().get(operationName);
        if (null != definitionOperation) {
            String workflowName = definitionOperation.getWorkflow();
            if (null != workflowName) {
                Workflow workflow = _callOperationWorkflows.get(workflowName);

                // try back the data from the backing dataset
                if (null != workflow ) {

                    Map<String, String> passedParameters = context.getParameters();
                    Map<String, Parameter> operationParameters = definitionOperation.getAllParameters();

                    // Build input dataset map
                    Map<String, UnboundDataset> datasets = new HashMap<String, UnboundDataset>();
                    
                    // setup this for the dataset
                    Dataset backingDataset = new DatasetImpl(new UnboundDatasetImpl(INTERNAL_DATASET_NAME), state);
                    // The backing rows are loaded into a fresh dataset on each call, so the
                    // workflow starts from what is currently in the file.
                    populateFromFile(backingDataset, INTERNAL_DATASET_NAME, state);
                    datasets.put(INTERNAL_DATASET_NAME, backingDataset.getUnboundDataset());

                    WorkflowExecutor executor = getWorkflowExecutor();
                    try {
                        final WorkflowExecutor.WorkflowRunContext wfContext = new WorkflowExecutor.WorkflowRunContext(
                                workflow,
                                datasets,
                                state,
                                executor.makeBoundParameters(passedParameters, wrapParametersForExecutor(operationParameters)));
                        // The state returned by the workflow is the one used for saving, because
                        // makeRowList looks up child views in that state's dataset stack.
                        State wfs = executor.runWorkflow(wfContext);
                        
                        // Save dataset
                        _datasetFiles.get(INTERNAL_DATASET_NAME).saveDataset(backingDataset, wfs);
                    } catch (WorkflowExecutor.MissingParameterException e) {
                        throw new DataBrokerException("operation :"+operationName+" called without required parameters "+e.makeCommaString());
                    }

                }
            }
        } else {
            throw new UnsupportedOperationException(operationName+" - Call Operation not implemented");
        }
    }

    /**
     * Commits each row according to its commit action. CREATE, UPDATE and DELETE select the store
     * workflow registered under create, update or delete. Any other action skips the row and
     * leaves its action set. Rows handled by one of those three cases have their action cleared
     * afterwards, and the dataset's current row index is restored at the end.
     */
    public void storeDatasetChanges(Dataset dataset,
            StoreDatasetChangesContext storeDatasetChangesContext)
            throws DataBrokerException {
        
        final State state = storeDatasetChangesContext.getCurrentState();

        try {
            // Saved because the workflow branch moves the current row to each committed row in
            // turn.
            final int beforeRowIndex = dataset.getCurrentRowIndex();
            for (DatasetRow row : dataset.getAllRows()) {
                CommitAwareDatasetRow commitRow = InterfaceQuery.queryInterface(row, CommitAwareDatasetRow.class);
                Workflow workflow = null;

                CommitAction action = commitRow.getCommitAction();
                switch (action) {

                case CREATE:
                    workflow = _storeWorkflows.get("create");
                    break;
                case UPDATE:
                    workflow = _storeWorkflows.get("update");
                    break;
                case DELETE:
                    workflow = _storeWorkflows.get("delete");
                    break;
                default:
                    // continue also skips clearCommitAction, so these rows keep their action.
                    continue;
                }
                
                // Persist with or without workflow.
                // TODO: allow one to use the other (i.e. persist to file and / or run workflow).
                
                // If we have no workflow, just write data to file.
                // This is only relevant to create records.
                if (null == workflow) {
                    // Without a workflow only CREATE writes anything: the backing file is
                    // reloaded, the row's fields are appended as a new row, and the file is
                    // rewritten. Since the file is reloaded for each row, three CREATE rows leave
                    // three new rows in it. UPDATE and DELETE without a workflow just have their
                    // action cleared.
                    if (action.equals(CommitAction.CREATE)) {
                        Dataset backingDataset = new DatasetImpl(new UnboundDatasetImpl(INTERNAL_DATASET_NAME), state);
                        populateFromFile(backingDataset, INTERNAL_DATASET_NAME, state);
                        backingDataset.createRow();
                        for (String fieldName : row.getFieldNames()) {
                            backingDataset.setCurrentRowField(fieldName, row.getField(fieldName));
                        }
                        _datasetFiles.get(INTERNAL_DATASET_NAME).saveDataset(backingDataset, state);
                    }
                } else {

                    Map<String, String> passedParameters = storeDatasetChangesContext.getParameters();
    
                    // Set a row with just the commit action details.
                    Dataset commitRowDataset = new DatasetImpl(new UnboundDatasetImpl(COMMITROW_DATASET), state);
                    // The committed row's fields are copied into a single-row dataset so the
                    // workflow can read them without moving through the whole dataset.
                    commitRowDataset.createRow();
                    for (String field : row.getFieldNames()) {
                        String val = row.getField(field);
                        commitRowDataset.setCurrentRowField(field, val);
                    }
    
                    // Build input dataset map
                    Map<String, UnboundDataset> datasets = new HashMap<String, UnboundDataset>();
                    // Positions the dataset on this row and refreshes its view before passing it,
                    // so the workflow sees this row as current under COMMIT_DATASET.
                    dataset.setCurrentRowIndex(row.getDatasetRowIndex());
                    WorkAroundUtil.refreshDatasetView(state, dataset);
                    datasets.put(COMMIT_DATASET, dataset.getUnboundDataset());
                    datasets.put(COMMITROW_DATASET, commitRowDataset.getUnboundDataset());
                    
                    // setup this for the dataset
                    Dataset backingDataset = new DatasetImpl(new UnboundDatasetImpl(INTERNAL_DATASET_NAME), state);
                    // The backing file is loaded afresh for each committed row, so each workflow
                    // sees the changes saved for earlier rows.
                    populateFromFile(backingDataset, INTERNAL_DATASET_NAME, state);

                    datasets.put(INTERNAL_DATASET_NAME, backingDataset.getUnboundDataset());
    
                    WorkflowExecutor executor = getWorkflowExecutor();
                    try {
                        // Every store workflow is bound against the same store-level parameters
                        // that initialize saved, whichever action is running.
                        final WorkflowExecutor.WorkflowRunContext wfContext = new WorkflowExecutor.WorkflowRunContext(
                                workflow,
                                datasets,
                                state,
                                executor.makeBoundParameters(
                                        passedParameters,
                                        wrapParametersForExecutor(_storeParameters)));
                        // Saving uses the state the workflow returned, as callOperation does.
                        State wfs = executor.runWorkflow(wfContext);
                        // Save dataset
                        _datasetFiles.get(INTERNAL_DATASET_NAME).saveDataset(backingDataset, wfs );
    
                    } catch (WorkflowExecutor.MissingParameterException e) {
                        throw new DataBrokerException("operation :"+action.getActionString()+" called without required parameters "+e.makeCommaString());
                    }
                }
                
                // Clear the commit action from the current row.
                commitRow.clearCommitAction();
            }
            try {
                dataset.setCurrentRowIndex(beforeRowIndex);
            } catch (IllegalArgumentException ignore) {
                // the row cleared the dataset or cleared all committed rows. So
                // ignore
            }
        } catch (UnsupportedInterfaceException exception) {
            // Raised when a row is not commit aware; rows handled before it have already been
            // written and had their action cleared.
            throw new DataBrokerException("Error storing dataset " + dataset.getName() + " changes " + exception.getLocalizedMessage());
        }
    }
    /**
     * Only DataBrokerContract is answered, with the contract built by initialize, which is null
     * before then; every other type throws UnsupportedInterfaceException.
     */
    public <T> T queryInterface(Class<T> clazz) throws UnsupportedInterfaceException {
        if (DataBrokerContract.class.equals(clazz)) return clazz.cast(_contract);
        throw new UnsupportedInterfaceException(this, clazz);
    }

    /**
     * Must run before any operation. It checks the file manager's directory, compiles the
     * workflows named by call, populate and store operations, registers each populate result file
     * and the backing file, and builds the contract from the definition, assigning it last.
     * Problems are added to compileInfo rather than thrown, and a workflow that fails to build is
     * left out of its map.
     */
    public void initialize(ResourceCompilationInfo compileInfo) {
        
        // A missing directory records one error and returns before anything is registered, leaving
        // the contract null.
        if (!_fileManager.exists()) {
            String path = _fileManager.getPath().toString();
            compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, path, null, "fileManager directory does not exist: " + path, true));
            return;
        }
        
        // We are going to introspect our broker definition and construct a Contract
        DataBrokerContractImpl brokerContract = new DataBrokerContractImpl("introspected-from-broker-definition");
        DataBrokerInterfaceImpl brokerInterface = new DataBrokerInterfaceImpl();
        brokerContract.setInterface(brokerInterface);
        
        
        for (CallOperation operation : _definition.getAllCallOperations().values()) {
            String workflowName = operation.getWorkflow();
            if (workflowName != null) {
                // Keyed by workflow name, which is what callOperation looks up through the
                // operation's workflow attribute.
                Workflow workflow = getWorkflowExecutor().buildBrokerWorkflow(workflowName, compileInfo, _fileManager);
                if (workflow != null) {
                    _callOperationWorkflows.put(workflowName, workflow);
                }
            }
            // Every call operation is added to the contract, even when its workflow is absent or
            // failed to build.
            CallOperationImpl callOp = new CallOperationImpl(operation.getName());
            Map<String, ParameterImpl> parameters = operation.getParameters();
            for (String param : parameters.keySet()) {
                callOp.addParameter(parameters.get(param));
            }
            brokerInterface.addCallOperation(callOp);
            
        }

        for (PopulateOperation operation : _definition.getAllPopulateOperations().values()) {
            String datasetResultFile = operation.getDatasetResultFile();
            if (datasetResultFile != null) {
                // Each result file is loaded once here for diagnostics and registered under its
                // name as written in the definition, even if loading reported errors. Two
                // operations naming the same file leave one entry, the later one replacing the
                // earlier.
                DatasetFile datasetFile = new DatasetFile(_fileManager.getFile(datasetResultFile));
                datasetFile.initialize(compileInfo);
                _datasetFiles.put(datasetResultFile, datasetFile);
            }
            
            String resultWorkflowName = operation.getWorkflowResultWorkflow();
            if (resultWorkflowName != null) {
                // Keyed by workflow name, matching the lookup in populateFromWorkflow.
                Workflow workflow = getWorkflowExecutor().buildBrokerWorkflow(resultWorkflowName, compileInfo, _fileManager);
                if (workflow != null) {
                    _populateWorkflows.put(resultWorkflowName, workflow);
                }
            }

            PopulateOperationImpl popOp = new PopulateOperationImpl(operation.getName());
            for (Parameter param : operation.getAllParameters().values()) {
                popOp.addParameter(param);
            }
            brokerInterface.addPopulateOperation(popOp);
        }
        
        StoreDatasetChanges storeDatasetChanges = _definition.getStoreDatasetChanges();
        if (null != storeDatasetChanges) {
            PersistenceOperationsImpl persistenceOperations = brokerInterface.getPersistenceOperations();

            for (Parameter param : storeDatasetChanges.getAllParameters().values()) {
                persistenceOperations.addParameter(param);
            }

            for (StoreOperation storeOp : storeDatasetChanges.getStoreOperations().values()) {

                String storeWorkflowName = storeOp.getWorkflowFilename();
                if (null != storeWorkflowName) {
                    Workflow workflow = getWorkflowExecutor().buildBrokerWorkflow(storeWorkflowName, compileInfo, _fileManager);
                    if (workflow != null) {
                        // Keyed by store operation name rather than workflow file name.
                        _storeWorkflows.put(storeOp.getName(), workflow);
                    }
                }
                // add these to the data broker
                CommitAction ca = CommitAction.fromString(storeOp.getName());
                // Store operation names must parse as commit actions; otherwise fromString throws
                // IllegalArgumentException, which propagates out of initialize. These same names
                // key _storeWorkflows, where storeDatasetChanges looks up create, update and
                // delete.
                CommitActionImpl commitAction = new CommitActionImpl(ca);
                persistenceOperations.addCommitAction(ca, commitAction);
            }

            // save for later
            _storeParameters.putAll(storeDatasetChanges.getAllParameters());
        }

        String backingDatasetPath = _definition.getBackingDatasetPath();
        // An empty path is treated the same as a missing one.
        if (null == backingDatasetPath || "".equals(backingDatasetPath)) {
            backingDatasetPath = INTERNAL_DATASET_FILENAME;
        }
        ResourceFile backingDatasetFile = _fileManager.getFile(backingDatasetPath);
        
        if (backingDatasetFile.exists()) {
            DatasetFile datasetFile = new DatasetFile(backingDatasetFile);
            datasetFile.initialize(compileInfo);
            // The backing file is registered under INTERNAL_DATASET_NAME, as is one created on the
            // other branch. Every later populate, call or store that reads or saves the backing
            // file looks it up under that key.
            _datasetFiles.put(INTERNAL_DATASET_NAME, datasetFile);
        } else {
            // create it
            backingDatasetFile.create();
            try {
                // The new file gets an empty dataset root so later reads parse it as a dataset
                // with zero rows.
                createEmptyDatasetFile(backingDatasetFile);
            } catch (DataBrokerException e) {
                String path = backingDatasetFile.getPath().getName();
                compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, path, null, "cannot create empty backing dataset file: " + path, true));
            }
            // Registered even when writing failed, so later reads report that file's own errors
            // rather than an unregistered file.
            _datasetFiles.put(INTERNAL_DATASET_NAME, new DatasetFile(backingDatasetFile));
            
        }

        // Assigned last, so the contract stays null if initialize throws before this point.
        _contract = brokerContract;
    }
    
    /**
     * Writes only if the file exists, and initialize creates it just before calling. The result is
     * a dataset element named backing-dataset holding only a newline, which makeFrom reads as zero
     * rows.
     */
    private void createEmptyDatasetFile(ResourceFile file) throws DataBrokerException {
        if (file.exists()) {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            OutputStream outputStream = null;
            XMLStreamWriter streamWriter = null;
            try {
                outputStream = file.getOutputStream();
                streamWriter = factory.createXMLStreamWriter(outputStream);
                streamWriter.writeStartElement("dataset");
                streamWriter.writeAttribute("name", "backing-dataset");
                streamWriter.writeCharacters("\n");
                streamWriter.writeEndElement();
                streamWriter.flush();
            } catch (XMLStreamException e) {
                throw new DataBrokerException("Error writing empty dataset XML to " + file.getPath(), e);
            } finally {
                try {
                    if (streamWriter != null) streamWriter.close();
                } catch (XMLStreamException ignored) {
                }
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Creates the executor on first use and returns that same instance afterwards.
     */
    private WorkflowExecutor getWorkflowExecutor() {
        if (_workflowExecutor == null) {
            _workflowExecutor = new WorkflowExecutor(_dorbelia, _application, _classLoader);
        }
        return _workflowExecutor;
    }
    
    /**
     * Binds the definition's rules file to each newly bound dataset, using the binding context's
     * state, parameters and binding ID. A null or empty rules file name means no rules are bound;
     * a rule failure becomes a DataBrokerException naming the dataset.
     */
    public void onDatasetBound(final Dataset dataset,final DatasetBindingContext context) throws DataBrokerException {
        // Attempt to bind rules to dataset
        final String rules = _definition.getRulesFile();
        if (null != rules && rules.length() > 0) {
            ResourceFile rulesFile = _fileManager.getFile(rules);
            
            try {
                DataRuleUtil.bindDataRules(dataset, context.getCurrentState(), context.getParameters(), rulesFile, context.getBindingID());
            } catch (DataRuleUtil.DataRuleException e) {
                throw new DataBrokerException("Unable to bind rules to Dataset: '"+dataset.getName()+"'", e);
            }
        }
    }
    
    /**
     * Shows the class name and the file manager path, such as DatasetFileDataBrokerImpl [path].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()+" [");
        builder.append(_fileManager.getPath());
        builder.append("]");
        return builder.toString();
    }
}
