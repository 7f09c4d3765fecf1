/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.framework.workflow;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.command.Command;
import com.dorbelia.core.dataset.CommitAwareDatasetRow;
import com.dorbelia.core.dataset.Dataset;
import com.dorbelia.core.dataset.DatasetRow;
import com.dorbelia.core.dataset.DatasetStack;
import com.dorbelia.core.dataset.Field;
import com.dorbelia.core.dataset.NoSuchDatasetException;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.exceptions.CommandException;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.core.state.State;
import com.dorbelia.core.workflow.Workflow;
import com.dorbelia.core.workflow.WorkflowCreationRecord;
import com.dorbelia.framework.dataset.DatasetOperations;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compiles the stand-in's workflow language:
 * <pre>
 * &lt;workflow&gt;
 *   &lt;copy-rows from="A" to="B" [field="f" value="V"]/&gt;  appends copies of A's rows (all, or those whose f = V) to B
 *   &lt;set-field dataset="A" field="f" value="V"/&gt;        sets f to V on every row of A
 *   &lt;delete-rows dataset="A" field="f" value="V"/&gt;      deletes A's rows whose f = V
 *   &lt;fail message="V"/&gt;                                 throws
 * &lt;/workflow&gt;
 * </pre>
 * A dataset name that is a field of the current row of the "context" dataset stands for that
 * field's value. V is a literal or {dataset:field}, that dataset's current-row field.
 */
public class WorkflowCreator {

    public WorkflowCreator(Dorbelia dorbelia, Application application, ClassLoader classLoader) {
    }

    public WorkflowCreationRecord createWorkflow(ResourceFile file) {
        ResourceCompilationInfo info = new ResourceCompilationInfo();
        String name = file.getName().replaceFirst("\\.xml$", "");
        Element root;
        try (InputStream in = file.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            info.add(SimpleResourceDiagnostic.newError(ResourceDiagnostic.ResourceType.WORKFLOW, name, null, "Cannot read workflow", e));
            return new WorkflowCreationRecord(null, info);
        }
        List<Command> steps = new ArrayList<Command>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Command step = makeStep((Element) n, name, info);
                if (step != null) {
                    steps.add(step);
                }
            }
        }
        Command command = state -> {
            for (Command step : steps) {
                step.execute(state);
            }
        };
        return new WorkflowCreationRecord(info.hasErrors() ? null : new Workflow(name, command), info);
    }

    private static Command makeStep(Element e, String workflowName, ResourceCompilationInfo info) {
        switch (e.getNodeName()) {
            case "copy-rows":
                if (required(e, workflowName, info, "from", "to")) {
                    String field = e.hasAttribute("field") ? e.getAttribute("field") : null;
                    return state -> copyRows(state, dataset(state, e.getAttribute("from")), dataset(state, e.getAttribute("to")),
                            field, field == null ? null : value(state, e.getAttribute("value")));
                }
                return null;
            case "set-field":
                if (required(e, workflowName, info, "dataset", "field", "value")) {
                    return state -> {
                        String value = value(state, e.getAttribute("value"));
                        for (DatasetRow row : dataset(state, e.getAttribute("dataset")).getAllRows()) {
                            row.setField(e.getAttribute("field"), value);
                        }
                    };
                }
                return null;
            case "delete-rows":
                if (required(e, workflowName, info, "dataset", "field", "value")) {
                    return state -> {
                        Dataset dataset = dataset(state, e.getAttribute("dataset"));
                        String value = value(state, e.getAttribute("value"));
                        for (DatasetRow row : dataset.getAllRows()) {
                            if (Objects.equals(value, row.getField(e.getAttribute("field")))) {
                                dataset.deleteRow(row.getDatasetRowIndex());
                            }
                        }
                    };
                }
                return null;
            case "fail":
                if (required(e, workflowName, info, "message")) {
                    return state -> {
                        throw new CommandException(value(state, e.getAttribute("message")));
                    };
                }
                return null;
            default:
                info.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.WORKFLOW, workflowName, null,
                        "Unknown element '" + e.getNodeName() + "'", true));
                return null;
        }
    }

    private static boolean required(Element e, String workflowName, ResourceCompilationInfo info, String... attributes) {
        boolean present = true;
        for (String attribute : attributes) {
            if (!e.hasAttribute(attribute)) {
                info.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.WORKFLOW, workflowName, null,
                        "'" + e.getNodeName() + "' needs a '" + attribute + "' attribute", true));
                present = false;
            }
        }
        return present;
    }

    private static Dataset dataset(State state, String name) {
        DatasetStack stack = state.getApplicationState().getDatasetStack();
        try {
            DatasetRow context = stack.findDataset("context").getCurrentRow();
            if (context != null && context.getField(name) != null) {
                name = context.getField(name);
            }
        } catch (NoSuchDatasetException e) {
            // no context dataset: names stand for themselves
        }
        return stack.findDataset(name);
    }

    private static String value(State state, String value) {
        int colon = value.indexOf(':');
        if (value.startsWith("{") && value.endsWith("}") && colon > 0) {
            DatasetRow row = dataset(state, value.substring(1, colon)).getCurrentRow();
            return row == null ? null : row.getField(value.substring(colon + 1, value.length() - 1));
        }
        return value;
    }

    /**
     * Copies fields, commit actions and child rows; the source's current row is kept.
     */
    private static void copyRows(State state, Dataset source, Dataset target, String field, String value) {
        int current = source.getCurrentRowIndex();
        for (DatasetRow row : source.getAllRows()) {
            if (field != null && !Objects.equals(value, row.getField(field))) {
                continue;
            }
            DatasetRow copy = target.createRow();
            for (Field f : row) {
                copy.setField(f.getName(), f.getValue());
            }
            ((CommitAwareDatasetRow) copy).setCommitAction(((CommitAwareDatasetRow) row).getCommitAction());
            row.makeCurrentRow();
            for (String key : source.getAllChildViewDatasetKeys()) {
                if (!target.getAllChildViewDatasetKeys().contains(key)) {
                    DatasetOperations.createChildDatasetAndView(state, target, key);
                }
                copyRows(state, source.getChildDatasetView(key), target.getChildDatasetView(key), null, null);
            }
        }
        if (current >= 0) {
            source.setCurrentRowIndex(current);
        }
    }
}
