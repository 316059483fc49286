package pt.bratevex.dif.workflow.actions;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.dif.workflow.WorkflowAPIInstance;
import pt.bratevex.dif.workflow.WorkflowExecutionContext;
import pt.bratevex.dif.workflow.annotations.WorkflowParameter;
import pt.bratevex.dif.workflow.definition.ActionListItemDefinition;
import pt.bratevex.dif.workflow.definition.WorkflowParameterDefinition;
import pt.bratevex.dif.workflow.exceptions.WorkflowException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public abstract class AbstractWorkflowAction implements IWorkflowAction {

    /**
     * Annotated parameter fields for each concrete action class, built once per class by
     * getWorkflowParameterDefinition. Keys compare case-insensitively.
     */
    private static Map<Class<?>, CaseInsensitiveHashMap<WorkflowParameterDefinition>> declaredWorkflowActionParameters = new ConcurrentHashMap<>();

    /**
     * Applies the parameter value to its field in this object instance
     * @param parameterID the parameter identifier
     * @param value the value to set
     */
    private void applyParameterValue(String parameterID, Object value) {

        // IDs with no matching annotated field are ignored here, but callers still keep the value
        // in the returned map.
        if (getWorkflowParameterDefinition().containsKey(parameterID)) {

            try {
                // If the field cannot be accessed, the stack trace is printed and the field keeps
                // its previous value.
                getWorkflowParameterDefinition().get(parameterID).getField().set(this, value);
            }
            catch(IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the parameters of this action.
     * <p>
     * The algorithm first applies the parameter values that have no Freemarker variables, so that they can be referenced by
     * other parameters, and sets aside the values with Freemarker variables such as <code>${xxx}</code>.
     * <p>
     * Then resolves the set aside values: the business object variable is replaced by the business object itself, a single
     * <code>${xxx}</code> reference is replaced by the referenced parameter object, and all other values are parsed as templates.
     *
     * @param params Workflow state context parameters
     * @param workflowInstance Instance of the workflow, which has the business object
     *
     * @return the parsed parameters
     * @throws DataSetException
     * @throws WorkflowException
     */
    protected CaseInsensitiveHashMap<Object> applyParameters(Map<String, Object> params, WorkflowAPIInstance workflowInstance) throws DataSetException,
                                                                                                                     WorkflowException {

        /*
         * Parsed parameters and the parameters to be parsed in the second round (the ones that have Freemarker variables)
         */
        CaseInsensitiveHashMap<Object> parsedParams            = new CaseInsensitiveHashMap<>();
        // Deferred values are keyed case-insensitively, like the parsed ones.
        CaseInsensitiveHashMap<Object> substitutionParams      = new CaseInsensitiveHashMap<>();

        /*
         * Apply the initial values in order to reference other parameters
         */
        for(Map.Entry<String, Object> entry : params.entrySet()) {

            // Non-string values are tested by their string form, so any object whose text contains
            // "${" is deferred too. Null values are never deferred.
            String entryValueAsString = StringUtils.toStringOrNull(entry.getValue());
            Object value              = entry.getValue();

            /*
             * Check for Freemarker variables
             */
            if (StringUtils.isNotBlank(entryValueAsString) && entryValueAsString.contains("${")) {
                // A deferred value that references another deferred value resolves only if that
                // one was handled earlier in the second loop. Otherwise the lookup finds nothing.
                substitutionParams.put(entry.getKey(), entry.getValue());

            } else {
                //if parameter hasn't macros apply the value
                parsedParams.put(entry.getKey(), entry.getValue());
                applyParameterValue(entry.getKey(), value);
            }
        }
        
        /*
         * Apply the macros from the workflow instance and the already parsed parameters
         */
        for(Map.Entry<String, Object> entry : substitutionParams.entrySet()) {

            // Never null here, because only non-blank values were deferred.
            String entryValueAsString = StringUtils.toStringOrNull(entry.getValue());
            boolean parameterParsed = false;

            /*
             * If the entry is the business object variable use the very object instead of the string equivalent
             */
            if (entryValueAsString.equalsIgnoreCase("${" + ActionContextParameters.WORKFLOW_INSTANCE_BUSINESS_OBJECT + "}")) {

                /*
                 * Apply the business object
                 */
                parsedParams.put(entry.getKey(), workflowInstance.getBusinessObject());
                parameterParsed = true;

            } else {
                /*
                 * A single ${} variable references another parameter: use its object
                 */
                if (entryValueAsString.startsWith("${") && entryValueAsString.endsWith("}")) {

                    // Strips the "${" prefix and "}" suffix, for example "${reportName}" becomes
                    // "reportName".
                    String paramName = entryValueAsString.substring(2, entryValueAsString.length() - 1);

                    /*
                     * Only if it has no nested variables
                     */
                    if (! paramName.contains("$")) {

                        // The referenced object keeps its own type. An unknown name sets the field
                        // and the map entry to null.
                        applyParameterValue(entry.getKey(), parsedParams.get(paramName));
                        parsedParams.put(entry.getKey(), parsedParams.get(paramName));
                        parameterParsed = true;
                    }
                }
            }

            if (! parameterParsed) {

                // Template output is always a String, so the field receives a String even if the
                // referenced values were not strings.
                entryValueAsString = TemplateUtils.parseTemplateLineWithStringFromObjects(entryValueAsString, parsedParams, true);
                applyParameterValue(entry.getKey(), entryValueAsString);
                parsedParams.put(entry.getKey(), entryValueAsString);
            }
        }

        // The result holds every input key, with "${...}" values resolved.
        return parsedParams;
    }

    @Override
    public WorkflowActionResult execute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Throwable {

        // Parameter fields are set on this instance before internalExecute runs, and they keep
        // those values after it returns.
        Map<String, Object> parsedParams = applyParameters(params, workflowInstance);

        return internalExecute(workflowInstance, workflowActionListItem, workflowContext, parsedParams);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public synchronized CaseInsensitiveHashMap<WorkflowParameterDefinition> getWorkflowParameterDefinition() {

        // Only fields declared directly by the concrete class are scanned. getDeclaredFields does
        // not return inherited fields.
        if(declaredWorkflowActionParameters.get(getClass()) == null) {

            CaseInsensitiveHashMap<WorkflowParameterDefinition> workFlowActionParameters = new CaseInsensitiveHashMap<>();

            for(Field field : getClass().getDeclaredFields()) {

                WorkflowParameter parameterAnnotation = field.getAnnotation(WorkflowParameter.class);

                if (parameterAnnotation != null) {

                    String parameterID= parameterAnnotation.id();

                    // When the annotation id equals this marker text, the field name becomes the
                    // parameter ID.
                    if ("CGID:Must generate ID from lower-case class name".equalsIgnoreCase(parameterID)) {
                        parameterID = field.getName();
                    }
                    // This lets applyParameterValue write non-public fields through reflection.
                    field.setAccessible(true);

                    workFlowActionParameters.put(parameterID, new WorkflowParameterDefinition(parameterID, parameterAnnotation.name(), field));
                }
            }

            declaredWorkflowActionParameters.put(getClass(), workFlowActionParameters);
        }

        return declaredWorkflowActionParameters.get(getClass());
    }

    protected abstract WorkflowActionResult internalExecute(WorkflowAPIInstance workflowInstance, ActionListItemDefinition workflowActionListItem, WorkflowExecutionContext workflowContext, Map<String, Object> params) throws Throwable;

}
