/*
 * Parses a data definition XML document into a Definition. The Definition holds populate
 * operations, call operations, an optional store-dataset-changes block, a rules file name and a
 * backing dataset path. The InputStream overload creates a StAX reader, moves to the root element
 * and calls the reader overload. That overload reads the datarules attribute and hands each child
 * element to LocalHandler. The handler delegates populate-operation, call-operation and
 * store-dataset-changes elements to those classes' own makeFrom methods and gathers all
 * diagnostics into one ResourceCompilationInfo. Most problems are recorded and skipped, but a
 * stream failure ends parsing and yields a null definition.
 */
package com.dorbelia.framework.databroker.datasetfile.definition;

import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nz.co.dorbelia.component.parsing.Utils;

/**
 * In-memory representation of a data definition file.  It stores the populate operations, call operations,
 * the store-dataset-changes definition, the rules file and the backing dataset path.
 */
public class Definition {

    /**
     * Keyed by operation name. These are HashMaps, so the maps returned by the getters have no
     * defined iteration order, unlike the LinkedHashMaps inside each operation.
     */
    private HashMap<String, PopulateOperation> _populateOperations;
    private HashMap<String, CallOperation> _callOperations;
    /**
     * Null until a store-dataset-changes element is accepted. A later such element replaces an
     * earlier one without any diagnostic.
     */
    private StoreDatasetChanges _storeDatasetChanges;
    /**
     * Stays null when the root element has no datarules attribute or an empty one.
     */
    private String _rulesFile = null;
    /**
     * Null unless a backing-dataset element supplies a path attribute.
     */
    private String _backingDatasetPath = null;

    /**
     * Construct an empty definition.
     */
    public Definition() {
        _populateOperations = new HashMap<>();
        _callOperations = new HashMap<>();
    }

    public String getBackingDatasetPath() {
        return _backingDatasetPath;
    }

    private void setBackingDatasetPath(String path) {
        _backingDatasetPath = path;
    }

    public String getRulesFile() {
        return _rulesFile;
    }

    private void setRulesFile(String name) {
        _rulesFile = name;
    }

    /**
     *  Get a map of all populate operations.
     */
    public Map<String, PopulateOperation> getAllPopulateOperations() {
        // A read-only view over the live map: callers cannot change it, but it reflects the map's
        // current contents.
        return Collections.unmodifiableMap(_populateOperations);
    }

    /**
     * Get a map of all call operations.
     */
    public Map<String, CallOperation> getAllCallOperations() {
        // Same view behaviour as the populate operations map, with keys being call operation
        // names.
        return Collections.unmodifiableMap(_callOperations);
    }

    public StoreDatasetChanges getStoreDatasetChanges() {
        return _storeDatasetChanges;
    }

    /**
     * Reads a definitions XML resource and generates a DataDefinition model.
     */
    public static ResourceCompilationResult<Definition> makeFrom(InputStream inStream) {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are switched off on the factory before the reader is created, so the
        // parser does not resolve entity references to outside resources.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
        XMLStreamReader streamReader = null;

        try {
            streamReader = factory.createXMLStreamReader(inStream);
            // Skips prolog events such as the declaration and comments, so the reader sits on the
            // root element as the reader overload expects. The root's tag name itself is never
            // checked.
            while (!streamReader.isStartElement()) {
                streamReader.next();
            }

            Definition result = makeFrom(streamReader).addToAndIgnoreErrors(compileInfo);
            return new ResourceCompilationResult<Definition>(result, compileInfo);
        }
        catch (XMLStreamException e) {
            // Any stream error ends up here, whether it happens while creating the reader, moving
            // to the root or parsing children. The result is a null definition plus one error
            // diagnostic.
            compileInfo.add(new SimpleResourceDiagnostic (ResourceDiagnostic.ResourceType.DATABROKER, null, null, "Error processing XML file: " + e.getMessage(), true));
        }

        return new ResourceCompilationResult<Definition>(null, compileInfo);
    }

    /**
     * Given the properly initialized reader, it processes it and returns a definitions element (and children) representing the definitions element in the reader.
     * @param reader The reader to read the xml element from
     * @return the definitions element and children.
     * @throws XMLStreamException if there is an error in the data.
     */
    public static ResourceCompilationResult<Definition> makeFrom(XMLStreamReader reader) throws XMLStreamException {
        ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
        Definition result = new Definition();
        LocalHandler handler = new LocalHandler(result, compileInfo);

        // The attribute is stored as given, without trimming. Only a missing or exactly empty
        // value leaves the rules file null.
        String rulesFile = reader.getAttributeValue(null, "datarules");
        if (null != rulesFile && !"".equals(rulesFile)) {
            result.setRulesFile(rulesFile);
        }

        // Returns once the root's children are consumed. Every child, known or not, passes through
        // LocalHandler.handleElement.
        Utils.processChildElements(reader, handler);

        return new ResourceCompilationResult<Definition>(result, compileInfo);
    }

    private static class LocalHandler implements Utils.ElementHandler {
        private Definition _result;
        private ResourceCompilationInfo _compileInfo;

        public LocalHandler(Definition result, ResourceCompilationInfo compileInfo) {
            _result = result;
            _compileInfo = compileInfo;
        }

        public void handleElement(XMLStreamReader reader) throws XMLStreamException {

            // Lowercased, so element names match case-insensitively; for example, <Call-Operation>
            // is treated as call-operation.
            String tagName = reader.getLocalName().toLowerCase();

            if ("populate-operation".equals(tagName)) {
               try {
                   // addTo receives this handler's diagnostic collection. When it throws
                   // ResourceCompilationInfoHasErrors, the catch below skips registration, so that
                   // operation is left out of the definition.
                   PopulateOperation operation = PopulateOperation.makeFrom(reader).addTo(_compileInfo);
                    // The first operation with a name wins. For example, with two
                    // populate-operation elements named "load", only the first is kept and the
                    // second is reported.
                    if (_result._populateOperations.containsKey(operation.getName())) {
                        recordError(reader.getLocation(), "Duplicate populate operation with name '" + operation.getName() + "'");
                    }
                    else {
                        _result._populateOperations.put(operation.getName(), operation);
                    }
               }
               catch (ResourceCompilationResult.ResourceCompilationInfoHasErrors e) {
                   // swallow exception as already handled;
               }
            }
            else if ("store-dataset-changes".equals(tagName)) {
                try {
                    StoreDatasetChanges storeDatasetChanges = StoreDatasetChanges.makeFrom(reader).addTo(_compileInfo);
                    _result._storeDatasetChanges = storeDatasetChanges;
                }
                catch (ResourceCompilationResult.ResourceCompilationInfoHasErrors e) {
                    // swallow exception as already handled;
                }
            }
            else if ("backing-dataset".equals(tagName)) {
                String backingDatasetPath = reader.getAttributeValue(null, "path");
                // The first non-null path wins, and repeats get no diagnostic. A backing-dataset
                // with no path attribute leaves the field null, so a later one can still set it:
                // <backing-dataset/> followed by <backing-dataset path="a"/> gives "a".
                if (_result.getBackingDatasetPath() == null) {
                    _result.setBackingDatasetPath(backingDatasetPath);
                }
            }
            else if ("call-operation".equals(tagName)) {
               try {
                   CallOperation operation = CallOperation.makeFrom(reader).addTo(_compileInfo);
                   // Call operations are checked only against their own map, so a call operation
                   // may share a name with a populate operation.
                   if (_result._callOperations.containsKey(operation.getName())) {
                       recordError(reader.getLocation(), "Duplicate call operation with name '" + operation.getName() + "'");
                   }
                   else {
                       _result._callOperations.put(operation.getName(), operation);
                   }
               }
               catch (ResourceCompilationResult.ResourceCompilationInfoHasErrors e) {
                   // swallow exception as already handled;
               }
            }

            else {
                // Unknown elements are reported by their lowercased name and otherwise ignored.
                recordError(reader.getLocation(), "Unrecognized element '" +  tagName +"'");
            }
        }

        private void recordError(Location location, String message) {
            // The position is formatted as "Line n, column m" from the reader's current location,
            // which is the element being handled.
            _compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, null, String.format("Line %s, column %s", location.getLineNumber(), location.getColumnNumber()), message, true));
        }
    }
}
