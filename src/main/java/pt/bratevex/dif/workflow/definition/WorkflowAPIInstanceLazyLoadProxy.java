/*
 * Defers loading the workflow API instance behind a workflow instance record until
 * getWorkflowAPIInstance is first called, and caches the result. A proxy is built either from a
 * record plus a context, where the one-argument form takes the current thread's context, or from
 * an API instance that is already loaded. After a load the record reference is dropped, and
 * getWorkflowInstance then reads the record from the loaded API instance.
 */
package pt.bratevex.dif.workflow.definition;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.dem.managers.impl.model.data.WorkflowInstance;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowManager;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Proxy that loads the workflow API instance of a workflow instance record only when first requested
 * 
 */
public class WorkflowAPIInstanceLazyLoadProxy {
	
	private IDIFContext 			context 				= null;
	private WorkflowAPIInstance 	workflowAPIInstance 	= null;
	private WorkflowInstance		workflowInstance		= null;
	
	
	/**
	 * Construct the proxy, automatically obtaining the DIF context of the current thread.
	 * 
	 * @param workflowInstance
	 */
	public WorkflowAPIInstanceLazyLoadProxy(WorkflowInstance workflowInstance) {
		
		this(workflowInstance, DIFContext.getContextforCurrentThread());
	}
	
	/**
	 * Construct the proxy 
	 * 
	 * @param workflowInstance
	 * @param context
	 */
	public WorkflowAPIInstanceLazyLoadProxy(WorkflowInstance workflowInstance, IDIFContext context) {
		
		this.workflowInstance 	= workflowInstance;
		this.context 			= context;
	}

	/**
	 * No record or context is kept; because the API instance is already set,
	 * getWorkflowAPIInstance returns it without loading.
	 */
	public WorkflowAPIInstanceLazyLoadProxy(WorkflowAPIInstance workflowAPIInstance) {
		
		this.workflowAPIInstance = workflowAPIInstance;
	}

	public WorkflowAPIInstance getWorkflowAPIInstance() throws DataSetException, ConfigurationException, WorkflowException {
		
		if (workflowAPIInstance == null) {
			
			// A null context is taken from the thread that performs the load rather than the
			// thread that built the proxy.
			if (context == null) {
						
				context = DIFContext.getContextforCurrentThread();
			}
			
			// If the lookup throws, the cache stays null and the record is kept, so a later call
			// tries the load again.
			workflowAPIInstance = WorkflowManager.getInstance().getWorkflowInstance(workflowInstance.getId(), context);
			// Clearing the record switches getWorkflowInstance over to the loaded instance's own
			// record.
			workflowInstance	= null;
		}
		
		return workflowAPIInstance;
	}

	public WorkflowInstance getWorkflowInstance() {
	
		return workflowInstance == null ? workflowAPIInstance.getWorkflowInstanceRecord() : workflowInstance;
	}

}
