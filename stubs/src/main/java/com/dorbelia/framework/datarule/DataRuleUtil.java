/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.datarule;

import com.dorbelia.core.application.Application;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.state.State;
import com.dorbelia.framework.datarule.xml.XMLDataRule;
import com.dorbelia.framework.dataset.unbound.UnboundDatasetImpl;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;
import com.dorbelia.framework.xml.compilation.DorbeliaXMLResourceCompilationException;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rules files: &lt;datarules&gt;&lt;default field="f" value="v"/&gt;...&lt;/datarules&gt;.
 */
public final class DataRuleUtil {
    private DataRuleUtil() {
    }

    /**
     * A file that is not well-formed throws; any element but default is an error diagnostic.
     */
    public static ResourceCompilationResult<XMLDataRule> getDataRules(Application application, Map<String, String> parameters, ResourceFile rulesFile)
            throws DorbeliaXMLResourceCompilationException {
        Element root;
        try (InputStream in = rulesFile.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new DorbeliaXMLResourceCompilationException(e.getMessage(), e);
        }
        ResourceCompilationInfo info = new ResourceCompilationInfo();
        Map<String, String> defaults = new LinkedHashMap<String, String>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if ("default".equals(e.getNodeName()) && e.hasAttribute("field")) {
                defaults.put(e.getAttribute("field"), e.getAttribute("value"));
            } else {
                info.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATARULE, rulesFile.getName(), null,
                        "Unknown rule '" + e.getNodeName() + "'", true));
            }
        }
        return new ResourceCompilationResult<XMLDataRule>(new XMLDataRule(defaults), info);
    }

    /**
     * Every row created in the dataset afterwards starts with the rules' defaults.
     */
    public static void bindDataRules(Dataset dataset, State state, Map<String, String> parameters, ResourceFile rulesFile, String bindingID)
            throws DataRuleException {
        try {
            XMLDataRule rule = getDataRules(null, parameters, rulesFile).addTo(new ResourceCompilationInfo());
            ((UnboundDatasetImpl) dataset.getUnboundDataset()).addFieldDefaults(rule.getDefaults());
        } catch (DorbeliaXMLResourceCompilationException | ResourceCompilationResult.ResourceCompilationInfoHasErrors | RuntimeException e) {
            throw new DataRuleException("Cannot bind rules '" + rulesFile.getName() + "'", e);
        }
    }

    public static class DataRuleException extends Exception {
        private static final long serialVersionUID = 0L;

        public DataRuleException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
