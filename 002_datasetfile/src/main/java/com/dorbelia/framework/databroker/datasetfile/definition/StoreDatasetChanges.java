/*
 * Builds the store-dataset-changes block of a data definition. makeFrom walks the element's
 * children with LocalHandler, which collects parameters from parameters elements and one store
 * operation each for create, update and delete elements. Each store operation pairs the lowercased
 * element name with its workflow attribute value. Both maps keep document order. Problems are
 * recorded as diagnostics instead of stopping the parse, and the object is returned together with
 * them.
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

public class StoreDatasetChanges {
	/**
	 * Keyed by parameter name; later duplicates are rejected by the handler.
	 */
	private LinkedHashMap<String, Parameter> _parameters;
	/**
	 * Keyed by lowercased element name, so it holds at most three entries: create, update and
	 * delete.
	 */
	private LinkedHashMap<String, StoreOperation> _storeOperations;
	
	public StoreDatasetChanges() {
	    _parameters = new LinkedHashMap<String, Parameter>();
	    _storeOperations = new LinkedHashMap<String, StoreOperation>();
	}
	
	public Map<String, Parameter> getAllParameters() {
	    return Collections.unmodifiableMap(_parameters);
	}
	
	public Map<String, StoreOperation> getStoreOperations() {
	    // A read-only view of the live map, not a copy.
	    return Collections.unmodifiableMap(_storeOperations);
	}
	
	/**
     * Given the properly initialized reader, returns the StoreDatasetChanges defined there.
     * @param reader the reader positioned on the store-dataset-changes element
     * @return the store-dataset-changes and the diagnostics collected while reading it
     */
	public static ResourceCompilationResult<StoreDatasetChanges> makeFrom(XMLStreamReader reader) {
	    ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
	    StoreDatasetChanges result = new StoreDatasetChanges();
	    LocalHandler handler = new LocalHandler(compileInfo, result);
	    
	    // A stream error becomes a diagnostic, and whatever was read before it is still returned.
	    try {
	        Utils.processChildElements(reader, handler);
	    }
	    catch (XMLStreamException e) {
	        compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, null, "Unexpected error reading StoreDatasetChanges: " + e.getMessage(), true));
	    }
	    
	    return new ResourceCompilationResult<StoreDatasetChanges>(result, compileInfo);
	}
	
	public static class LocalHandler implements Utils.ElementHandler {
        private ResourceCompilationInfo _compileInfo;
        private StoreDatasetChanges _storeDatasetChanges;
        private static final String WORKFLOW_ATTRIBUTE = "workflow";

        /**
         * Constructs a local handler.
         *
         * @param compileInfo collects the diagnostics
         * @param storeDatasetChanges - the store-dataset-changes being built
         */
        public LocalHandler(ResourceCompilationInfo compileInfo,
                            StoreDatasetChanges storeDatasetChanges) {
            _compileInfo = compileInfo;
            _storeDatasetChanges = storeDatasetChanges;
        }

        private void recordError(Location location, String message) {
            _compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, String.format("Line %s, column %s", location.getLineNumber(), location.getColumnNumber()), message, true));
        }
        

        public void handleElement(XMLStreamReader reader) throws XMLStreamException {
            // Lowercased, so <Create> is accepted and stored under the key "create".
            String tagName = reader.getLocalName().toLowerCase();

            if ("parameters".equals(tagName)) {
                readParameters(reader);
            }
            else if ("create".equals(tagName) || "update".equals(tagName) || "delete".equals(tagName)) {
                // Read with the same literal as WORKFLOW_ATTRIBUTE, which here only feeds the
                // error message.
                String workflow = reader.getAttributeValue(null, "workflow");
                // Only an absent or exactly empty value is rejected. The value is not trimmed, so
                // workflow=" x " is stored with its spaces.
                if (null == workflow || "".equals(workflow)) {
                	recordError(reader.getLocation(), tagName + " store operation has no '" + WORKFLOW_ATTRIBUTE + "' attribute");
                }else {
                	// The name passed in is the lowercased tag, so getName() matches the map key
                	// used below.
                	StoreOperation storeOp = new StoreOperation(tagName, workflow);
                	// A second create, update or delete is reported and dropped, and the first
                	// keeps its workflow.
                	if (_storeDatasetChanges._storeOperations.containsKey(storeOp.getName())) {
	                    recordError(reader.getLocation(), "Duplicate store opertation with name '" + tagName + "'");
	                }
	                else {
	                    _storeDatasetChanges._storeOperations.put(tagName, storeOp);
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
                        // Parsed before the duplicate check, so a duplicate is read fully and then
                        // discarded.
                        ParameterImpl p = ParameterImpl.makeFrom(reader);
                        if (_storeDatasetChanges._parameters.containsKey(p.getName())) {
                            recordError(reader.getLocation(), "Duplicate parameter with name '" + p.getName() + "'");
                        }
                        else {
                            _storeDatasetChanges._parameters.put(p.getName(), p);
                        }
                    }
                    else {
                        recordError(reader.getLocation(), "Unrecognized element '" + tagName + "'");
                    }
                }
            };

            // Runs the anonymous handler over the children of the current parameters element.
            // Several parameters elements add to the same map.
            Utils.processChildElements(reader, parameterHandler);
        }
    }
}
