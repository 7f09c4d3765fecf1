/*
 * Builds an in-memory populate operation from its XML element. makeFrom reads the name attribute
 * and passes each child element to LocalHandler through Utils.processChildElements. The handler
 * fills the parameter map from parameters elements and records at most one dataset-result file and
 * one workflow-result workflow. Each of those attributes is checked for presence and for a
 * non-blank value. Every problem, stream errors included, becomes a diagnostic in one
 * ResourceCompilationInfo, and the operation is returned alongside them however far parsing got.
 */
package com.dorbelia.framework.databroker.datasetfile.definition;

import com.dorbelia.component.databroker.Parameter;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nz.co.dorbelia.component.databroker.ParameterImpl;
import nz.co.dorbelia.component.parsing.Utils;

/**
 * In-memory representation of a populate-operation as defined in a DataDefinition file.
 *
 */
public class PopulateOperation {
    private String _name;
    /**
     * Ordered by first appearance in the document. Names are unique because the handler rejects
     * later duplicates.
     */
    private LinkedHashMap<String, Parameter> _parameters;
    /**
     * Trimmed value of the first valid dataset-result element's file attribute.
     */
    private String _datasetFile;
    /**
     * Trimmed value of the first valid workflow-result element's workflow attribute.
     */
    private String _workflowFile;

    public PopulateOperation (String name) {
        _name = name;
        _parameters = new LinkedHashMap<String, Parameter> ();
    }

    public String getName () {
        return _name;
    }

    public Map<String, Parameter> getAllParameters()
    {
        // A read-only view, not a copy, so it stays in step with later additions. CallOperation's
        // getAllParameters copies instead.
        return Collections.unmodifiableMap(_parameters);
    }

    /**
     * Dataset result and workflow result may each be set; with both, the workflow reads the
     * file's rows. Both stay null when the file gives neither.
     */
    private void setDatasetResultFile(String datasetFile) {
        _datasetFile = datasetFile;
    }

    public String getDatasetResultFile() {
        return _datasetFile;
    }

    private void setWorkflowResultWorkflow(String workflowFile) {
        _workflowFile = workflowFile;
    }

    public String getWorkflowResultWorkflow() {
        return _workflowFile;
    }

    /**
     * Given the properly initialized reader, it processes and returns the populate operation found there.
     */
    public static ResourceCompilationResult<PopulateOperation> makeFrom (XMLStreamReader reader) {
        ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();

        // A missing name is reported but the operation is still built with a null name. This
        // diagnostic's location is Location.toString(), not the line and column format that
        // recordError uses.
        String name = reader.getAttributeValue(null, "name");
        if (name == null) {
            compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, reader.getLocation().toString(), "No 'name' attribute supplied to populate operation", true));
        }

        PopulateOperation result = new PopulateOperation(name);
        LocalHandler handler = new LocalHandler(compileInfo, result);

        // Stream errors while reading children become a diagnostic. The partly filled operation is
        // still returned.
        try {
            Utils.processChildElements(reader, handler);
        }
        catch (XMLStreamException e) {
            compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, null, "Unexpected error reading PopulateOperation: " + e.getMessage(), true));
        }

        return new ResourceCompilationResult<PopulateOperation>(result, compileInfo);
    }

    public static class LocalHandler implements Utils.ElementHandler {
        private ResourceCompilationInfo _compileInfo;
        private PopulateOperation _populateOperation;
        private static final String FILE_ATTRIBUTE = "file";
        private static final String WORKFLOW_ATTRIBUTE = "workflow";

        /**
         * Construct a Local handler
         *
         * @param compileInfo collects the diagnostics
         * @param populateOperation - the populate operation being built
         */
        public LocalHandler(ResourceCompilationInfo compileInfo,
                            PopulateOperation populateOperation) {
            _compileInfo = compileInfo;
            _populateOperation = populateOperation;
        }

        private void recordError(Location location, String message) {
            _compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, String.format("Line %s, column %s", location.getLineNumber(), location.getColumnNumber()), message, true));
        }

        public void handleElement(XMLStreamReader reader) throws XMLStreamException {
            // Lowercased, so matching is case-insensitive; for example, <Dataset-Result> is
            // handled like dataset-result.
            String tagName = reader.getLocalName().toLowerCase();

            if ("parameters".equals(tagName)) {
                // Several parameters elements add to the same map, because it is never cleared.
                readParameters(reader);
            }
            else if ("dataset-result".equals(tagName)) {
                // The first dataset-result is kept. A repeat is reported and ignored.
                if (_populateOperation.getDatasetResultFile() != null) {
                    recordError(reader.getLocation(), "Multiple 'dataset-result' elements.  Ignoring this one.");
                }
                else {
                    // The path comes from the file attribute, not from the element's text.
                    String filePath = reader.getAttributeValue(null, FILE_ATTRIBUTE);
                    if (filePath == null) {
                        recordError(reader.getLocation(), "'dataset-result' must have a 'file' attribute");
                    }
                    else {
                        // For example, file=" rows.csv " is stored as "rows.csv", while a value of
                        // only spaces trims to "" and is reported.
                        filePath = filePath.trim();
                        if ("".equals(filePath)) {
                            recordError(reader.getLocation(), "'dataset-result' must have a value for the 'file' attribute");
                        }
                        else {
                            _populateOperation.setDatasetResultFile(filePath);
                        }
                    }
                }
            }
            else if ("workflow-result".equals(tagName)) {
                // Tracked separately from dataset-result, so one of each is accepted. Only a
                // second workflow-result is reported.
                if (_populateOperation.getWorkflowResultWorkflow() != null) {
                    recordError(reader.getLocation(), "Multiple 'workflow-result' elements.  Ignoring this one.");
                }
                else {
                    // The workflow path is read from an attribute named workflow on the
                    // workflow-result element.
                    String filePath = reader.getAttributeValue(null, WORKFLOW_ATTRIBUTE);
                    if (filePath == null) {
                        recordError(reader.getLocation(), "'workflow-result' must have a 'workflow' attribute");
                    }
                    else {
                        // Trimmed the same way as the dataset-result file, so blank values are
                        // reported rather than stored.
                        filePath = filePath.trim();
                        if ("".equals(filePath)) {
                            recordError(reader.getLocation(), "'workflow-result' must have a value for the 'workflow' attribute");
                        }
                        else {
                            _populateOperation.setWorkflowResultWorkflow(filePath);
                        }
                    }
                }
            }
            else {
                // Any other child, including a misspelled result element, is reported and skipped.
                recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
            }
        }

        private void readParameters(XMLStreamReader reader) throws XMLStreamException {
            Utils.ElementHandler parameterHandler = new Utils.ElementHandler() {
                public void handleElement(XMLStreamReader reader) throws XMLStreamException {
                    String tagName = reader.getLocalName();
                    if (tagName.equals("parameter")) {
                        // Parsed before the duplicate check, so a duplicate is read fully and then
                        // discarded.
                        ParameterImpl p = ParameterImpl.makeFrom(reader);
                        if (_populateOperation._parameters.containsKey(p.getName())) {
                            recordError(reader.getLocation(), "Duplicate parameter with name '" + p.getName() + "'");
                        }
                        else {
                            _populateOperation._parameters.put(p.getName(), p);
                        }
                    }
                    else {
                        recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
                    }
                }
            };

            // Runs the anonymous handler over the children of the current parameters element,
            // writing into the operation through the outer handler's reference.
            Utils.processChildElements(reader, parameterHandler);
        }
    }
}
