package com.dorbelia.framework.databroker.datasetfile.definition;

/**
 * Container for a store operation's name and workflow file.
 */
public class StoreOperation {
	private final String _name;
	private final String _workflowFilename;
	/**
	 * Both values are fixed at construction. Nothing here checks them for null or empty.
	 */
	public StoreOperation(String name, String workflowFilename) {
		_name = name;
		_workflowFilename = workflowFilename;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getWorkflowFilename() {
		return _workflowFilename;
	}
}
