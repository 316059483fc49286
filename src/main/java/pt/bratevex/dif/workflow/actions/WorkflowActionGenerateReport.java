/*
 * Builds a PDF report from the template path parameter, using the action's parsed parameters as
 * report parameters. The report is filled through the repository session's connection and then
 * stored in the document repository. The stored entry goes into the result's generated context
 * under GENERATED_DOC. A transaction is opened only when none is active, and only that one is
 * committed or rolled back. Any exception becomes a FAILURE result instead of being thrown.
 */
package pt.bratevex.dif.workflow.actions;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.documents.DocumentResponseReportImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.ioc.modules.IoCBindingID;
import pt.bratevex.utils.reporting.ReportExportFormat;

@IoCBindingID("generateReport")
public class WorkflowActionGenerateReport extends AbstractWorkflowAction {


    /**
     * This is the key for the stored repository entry in the result's generated context.
     */
    public static final String GENERATED_DOC = "generated_doc";

    /**
     * Path to the report template location
     */
    @WorkflowParameter(name = "Report template Path")
    protected String reportTemplatePath;

    @Override
    public String getDescription() {
        return "Will generate a report from the given template and make it available for the next ActionItems (i.e. can be used to attach to a message or email, or a state change action).";
    }

    @Override
    public String getName() {
        return "Generate a report";
    }

    @Override
    protected WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws WorkflowException, DataSetException {

        WorkflowActionResult result;
        // True until this action opens a transaction of its own.
        boolean wasActive = true;

        // Template compilation, filling, rendering and storage all run inside this try, so a
        // failure in any of them produces FAILURE.
        try {
            /*
             * The name of the document is:
             *  workflow state name _ business id
             */
            String name = workflowInstance.getState().getStateRecord().getName() + "_" + workflowInstance.getWorkflowInstanceRecord().getBusinessId();

            // The name joins the state name and business ID: for example, state "Approved" and
            // business ID "17" give "Approved_17". It serves as the name and description, and with
            // the PDF extension as the file name.
            DocumentResponseReportImpl documentResponse = new DocumentResponseReportImpl(name, ReportExportFormat.PDF);

            documentResponse.getReport().setTemplatePath(reportTemplatePath);

            // These are the values already resolved by applyParameters in the base class's
            // execute.
            documentResponse.getReport().setParameters(params);

            // The transaction is opened before compiling and filling, so the report reads through
            // a session with a transaction in progress.
            wasActive = DIFRepositoryFactory.openTransaction();

            documentResponse.getReport().compileReport();
            documentResponse.getReport().fillReportFromConnection(DIFRepositoryFactory.getSession().connection());

            // An outer transaction that was already active is left for its owner to commit.
            if (! wasActive) {
                DIFRepositoryFactory.getSession().getTransaction().commit();
            }

            // The PDF is rendered into memory only after the data has been filled and committed.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            documentResponse.writeData(outputStream);

            DocumentRepositoryEntry document = new DocumentRepositoryEntry();
            document.setBytes(outputStream.toByteArray());
            document.setCreatorID(null);
            document.setDescription(name);
            document.setMimeType(ReportExportFormat.PDF.toString());
            document.setName(name);
            document.setFileName(name + ReportExportFormat.PDF.getFileExtension());

            IDocumentRepositoryManager documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);

            // The result holds the entry returned by the repository, not the local object built
            // above.
            DocumentRepositoryEntry doc = documentRepositoryManager.addDocument(document, workflowContext.getContext());

            result = new WorkflowActionResult(WorkflowActionResultState.SUCCESS);
            result.addGeneratedContext(GENERATED_DOC, doc);

        }
        catch (Exception e) {
            e.printStackTrace();
            // A transaction opened here and not yet committed is rolled back.
            if (!wasActive && DIFRepositoryFactory.getSession().getTransaction().isActive()) {
                // An exception raised before the transaction opens leaves wasActive true, so no
                // rollback happens. The isActive check skips the rollback when the failure came
                // after the commit.
                DIFRepositoryFactory.getSession().getTransaction().rollback();
            }
            // The exception is kept in the result after being printed, and is not rethrown.
            result = new WorkflowActionResult(WorkflowActionResultState.FAILURE, e);
        }


        return result;
    }

}
