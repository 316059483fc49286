/*
 * Registers the rules and workflow implementations with the IoC binder through one configure
 * method, mapping each interface to the class that serves it. It covers the rules and flow
 * managers, the rule registrator, the workflow actions, the document repository triggers, an API,
 * a conversation renderer, controller interceptors, and conversation and file interceptors. No
 * state is kept; every effect goes through calls on the supplied binder.
 */
package pt.bratevex.dif.rules.ioc;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.controller.interceptors.IDIFInterceptorFormSubmit;
import pt.bratevex.dif.conversation.IConversationInterceptor;
import pt.bratevex.dif.conversation.IConversationRender;
import pt.bratevex.dif.dem.interfaces.IDIFAPI;
import pt.bratevex.dif.documents.repository.IDocumentRepositoryDBImplTriggers;
import pt.bratevex.dif.filebundle.IFileBundleInterceptor;
import pt.bratevex.dif.rules.DIFWorkflowRuleRegistrator;
import pt.bratevex.dif.rules.DIFRulesAPI;
import pt.bratevex.dif.rules.FlowManager;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.RulesManager;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.dif.workflow.WorkflowConversationInterceptor;
import pt.bratevex.dif.workflow.WorkflowFilesInterceptor;
import pt.bratevex.dif.workflow.WorkflowMessages;
import pt.bratevex.dif.workflow.actions.IWorkflowAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeState;
import pt.bratevex.dif.workflow.actions.WorkflowActionChangeStateAndExecuteStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionClearExecutedStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionClearStateActionExecutionLog;
import pt.bratevex.dif.workflow.actions.WorkflowActionExecuteRule;
import pt.bratevex.dif.workflow.actions.WorkflowActionExecuteRuleForEachProfileInstance;
import pt.bratevex.dif.workflow.actions.WorkflowActionFillBusinessFieldWithJustification;
import pt.bratevex.dif.workflow.actions.WorkflowActionFillBusinessFieldWithValue;
import pt.bratevex.dif.workflow.actions.WorkflowActionGenerateReport;
import pt.bratevex.dif.workflow.actions.WorkflowActionLinkStateAction;
import pt.bratevex.dif.workflow.actions.WorkflowActionNewMessage;
import pt.bratevex.dif.workflow.actions.WorkflowActionPreventFlow;
import pt.bratevex.dif.workflow.actions.WorkflowActionSendEmail;
import pt.bratevex.dif.workflow.actions.WorkflowActionTriggerEvent;
import pt.bratevex.dif.workflow.actions.WorkflowActionTriggerFlow;
import pt.bratevex.dif.workflow.actions.WorkflowGrantDocumentActionAccess;
import pt.bratevex.dif.workflow.actions.WorkflowSignDocumentAction;
import pt.bratevex.dif.workflow.actions.WorkflowUpdateDocumentActionCreationDate;
import pt.bratevex.dif.workflow.controller.DocumentRepositoryDBImplTriggersWorkflowImpl;
import pt.bratevex.dif.workflow.controller.WorkflowDIFInterceptorAfterFormSubmit;
import pt.bratevex.dif.workflow.controller.WorkflowDIFInterceptorBeforeDispatch;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Implements IIoCModule so that its bindings are handed to whatever IoCBinder is passed in, rather
 * than being built here.
 */
public class RulesModule implements IIoCModule {

    /**
     * All bindings happen in this one method. Beyond the binder's own calls, there are no
     * conditions or branches, so every binding below is always applied.
     */
    public void configure(IoCBinder binder) {
        // The rules and flow managers are marked as singletons, as are the workflow's conversation
        // and file interceptors at the end. The other bindings are not.
        binder.bind(IRulesManager.class, RulesManager.class).asSingleton();
        // asSingleton on these two managers means one shared instance per binder, so any state
        // they keep is seen by every consumer that asks for the interface.
        binder.bind(IFlowManager.class, FlowManager.class).asSingleton();
        // A plain binding with neither an ID nor singleton scope, unlike the two lines above.
        binder.bind(IRulesRegistrator.class, DIFWorkflowRuleRegistrator.class);
        // The eighteen bindings from here to the WorkflowUpdateDocumentActionCreationDate line all
        // target IWorkflowAction. Each uses bindWithAnnotationID rather than an explicit withId
        // call, so no ID string for them is written in this module.
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionChangeState.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionChangeStateAndExecuteStateAction.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionClearExecutedStateAction.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionClearStateActionExecutionLog.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionExecuteRuleForEachProfileInstance.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionFillBusinessFieldWithJustification.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionFillBusinessFieldWithValue.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionLinkStateAction.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionPreventFlow.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionSendEmail.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionTriggerEvent.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionTriggerFlow.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionExecuteRule.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionGenerateReport.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowActionNewMessage.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowGrantDocumentActionAccess.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowSignDocumentAction.class);
        binder.bindWithAnnotationID(IWorkflowAction.class, WorkflowUpdateDocumentActionCreationDate.class);
        // Binds a workflow implementation of the repository trigger interface, again leaving the
        // ID to bindWithAnnotationID.
        binder.bindWithAnnotationID(IDocumentRepositoryDBImplTriggers.class,DocumentRepositoryDBImplTriggersWorkflowImpl.class);
        // The ID is the class's simple name without its package, here "DIFRulesAPI". Renaming the
        // class therefore changes the ID that lookups must use.
        binder.bind(IDIFAPI.class, DIFRulesAPI.class).withId(DIFRulesAPI.class.getSimpleName());
        // Binds WorkflowMessages as an IConversationRender, with the ID coming from
        // bindWithAnnotationID.
        binder.bindWithAnnotationID(IConversationRender.class, WorkflowMessages.class);
        // Binds the two workflow controller interceptors, one before dispatch and one on form
        // submit, each under its own interface.
        binder.bindWithAnnotationID(IDIFInterceptorBeforeDispatch.class, WorkflowDIFInterceptorBeforeDispatch.class);
        binder.bindWithAnnotationID(IDIFInterceptorFormSubmit.class, WorkflowDIFInterceptorAfterFormSubmit.class);
        // The ID is the simple class name "WorkflowConversationInterceptor", and the binding is
        // also marked singleton. A rename would change this ID as well.
        binder.bind(IConversationInterceptor.class, WorkflowConversationInterceptor.class).withId(WorkflowConversationInterceptor.class.getSimpleName()).asSingleton();
        // The ID is the simple class name "WorkflowFilesInterceptor", marked singleton like the
        // line above, so one instance is shared by every request for it.
        binder.bind(IFileBundleInterceptor.class, WorkflowFilesInterceptor.class).withId(WorkflowFilesInterceptor.class.getSimpleName()).asSingleton();
    }

}
