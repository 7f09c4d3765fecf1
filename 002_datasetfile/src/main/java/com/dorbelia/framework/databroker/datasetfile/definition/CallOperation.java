/*
 * Builds an in-memory call operation from its XML element. makeFrom reads the name attribute, then
 * passes each child element to LocalHandler through Utils.processChildElements, and the handler
 * fills in the operation's parameters and workflow path. No problem stops the parse: each one
 * becomes a diagnostic in a single ResourceCompilationInfo. The operation is returned with those
 * diagnostics however far reading got. The handler writes straight into the operation's private
 * fields, so the operation is complete only once makeFrom returns.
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
 * In-memory representation of a call-operation as defined in a DataDefinition file.
 */
public class CallOperation {
    private String _name;
    /**
     * Keyed by parameter name in document order. The first parameter with a given name is kept,
     * and later ones are reported as duplicates.
     */
    private LinkedHashMap<String, ParameterImpl> _parameters;
    /**
     * Stays null until a valid workflow element is read. The handler relies on null to tell
     * whether one has already been accepted.
     */
    private String _workflowFile;

    public CallOperation (String name) {
        _name = name;
        _parameters = new LinkedHashMap<String, ParameterImpl> ();
    }

    public String getName () {
        return _name;
    }

    /**
     * Returns the field itself, so changes made through this map change the operation.
     * getAllParameters gives a read-only copy instead.
     */
    public Map<String, ParameterImpl> getParameters () {
        return _parameters;
    }

    public Map<String, Parameter> getAllParameters()
    {
        // Copying into a new map widens the value type from ParameterImpl to Parameter and keeps
        // document order. The copy is taken at call time, so parameters added later are not seen
        // in it.
        Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();
        for (String param : _parameters.keySet())
        {
            parameters.put(param, _parameters.get(param));
        }

        return Collections.unmodifiableMap(parameters);
    }

    private void setWorkflow(String workflowFile) {
        _workflowFile = workflowFile;
    }

    public String getWorkflow() {
        return _workflowFile;
    }

    /**
     * Given the properly initialized reader, it processes and returns the call operation found there.
     */
    public static ResourceCompilationResult<CallOperation> makeFrom (XMLStreamReader reader) {
        ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();

        // A missing name is reported but parsing goes on, so the returned operation may have a
        // null name.
        String name = reader.getAttributeValue(null, "name");
        if (name == null) {
            compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, reader.getLocation().toString(), "No 'name' attribute supplied to populate operation", true));
        }

        CallOperation result = new CallOperation(name);
        LocalHandler handler = new LocalHandler(compileInfo, result);

        // A stream error is turned into a diagnostic rather than thrown. The operation is still
        // returned with whatever children were read before the failure.
        try {
            Utils.processChildElements(reader, handler);
        }
        catch (XMLStreamException e) {
            compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, null, "Unexpected error reading CallOperation: " + e.getMessage(), true));
        }

        return new ResourceCompilationResult<CallOperation>(result, compileInfo);
    }

    public static class LocalHandler implements Utils.ElementHandler {
        private ResourceCompilationInfo _compileInfo;
        private CallOperation _callOperation;
        private static final String WORKFLOW_ATTRIBUTE = "workflow";

        /**
         * Construct a Local handler
         *
         * @param compileInfo collects the diagnostics
         * @param callOperation the call operation being built
         */
        public LocalHandler(ResourceCompilationInfo compileInfo,
                            CallOperation callOperation) {
            _compileInfo = compileInfo;
            _callOperation = callOperation;
        }

        private void recordError(Location location, String message) {
            _compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, String.format("Line %s, column %s", location.getLineNumber(), location.getColumnNumber()), message, true));
        }

        public void handleElement(XMLStreamReader reader) throws XMLStreamException {
            // Lowercasing makes the match case-insensitive, so <Workflow> is handled like
            // <workflow>. The lowercased name is also what the unrecognized-element message shows.
            String tagName = reader.getLocalName().toLowerCase();

            if ("parameters".equals(tagName)) {
                readParameters(reader);
            }
            else if ("workflow".equals(tagName)) {
                // Only the first accepted workflow is kept; any later workflow element is reported
                // and skipped.
                if (_callOperation.getWorkflow() != null) {
                    recordError(reader.getLocation(), "Multiple 'workflow-' elements.  Ignoring this one.");
                }
                else {
                    String filePath = reader.getAttributeValue(null, WORKFLOW_ATTRIBUTE);
                    if (filePath == null) {
                        recordError(reader.getLocation(), "'workflow' must have a 'workflow' attribute");
                    }
                    else {
                        // Surrounding spaces are removed before storing. For example, workflow="
                        // calc.xml " is stored as "calc.xml", while a value of only spaces trims
                        // to "" and is reported.
                        filePath = filePath.trim();
                        if ("".equals(filePath)) {
                            recordError(reader.getLocation(), "'workflow' must have a value for the 'workflow' attribute");
                        }
                        else {
                            _callOperation.setWorkflow(filePath);
                        }
                    }
                }
            }
            else {
                recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
            }
        }

        private void readParameters(XMLStreamReader reader) throws XMLStreamException {
            Utils.ElementHandler parameterHandler = new Utils.ElementHandler() {
                public void handleElement(XMLStreamReader reader) throws XMLStreamException {
                    String tagName = reader.getLocalName();
                    if (tagName.equals("parameter")) {
                        // The parameter is fully parsed before the duplicate check, so a duplicate
                        // is read and then dropped.
                        ParameterImpl p = ParameterImpl.makeFrom(reader);
                        if (_callOperation._parameters.containsKey(p.getName())) {
                            recordError(reader.getLocation(), "Duplicate parameter with name '" + p.getName() + "'");
                        }
                        else {
                            _callOperation._parameters.put(p.getName(), p);
                        }
                    }
                    else {
                        recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
                    }
                }
            };

            // Runs the anonymous handler over the children of the current parameters element.
            // Several parameters elements add to the same map, because it is never cleared.
            Utils.processChildElements(reader, parameterHandler);
        }
    }
}
