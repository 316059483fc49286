package pt.bratevex.dif.rules.objects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.rules.RuleDescriptor;

/**
 * Abstract descriptor of a method.
 */
public abstract class AbstractMethodDescriptor
        extends AbstractDescriptor {

    /** The condition rule name. */
    private String conditionRuleName;

    /** The declaring method. */
    private Method declaringMethod;

    /** The method to implement. */
    private Method methodToImplementation;

    /** The parameters. */
    private List<String> parameters = new ArrayList<String>();
    
    /**
     * Package-private and false by default. It is also written through setBooleanResult.
     */
    boolean isBooleanResult;

    /**
     * Gets the condition rule.
     * 
     * @return the condition rule
     */
    public RuleDescriptor getConditionRule() {
        // Resolved through the IoC registry on every call instead of being stored. The name is
        // null until setConditionRuleName is called.
        return DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class).getRule(getConditionRuleName());
    }

    /**
     * Gets the condition rule name.
     * 
     * @return the conditionRuleName
     */
    public String getConditionRuleName() {

        return this.conditionRuleName;
    }

    /**
     * Sets the condition rule name.
     * 
     * @param conditionRuleName the conditionRuleName to set
     */
    public void setConditionRuleName(String conditionRuleName) {

        this.conditionRuleName = conditionRuleName;
    }

    /**
     * Gets the declaring method.
     * 
     * @return the declaringMethod
     */
    public Method getDeclaringMethod() {

        return this.declaringMethod;
    }

    /**
     * Sets the declaring method.
     * 
     * @param declaringMethod the declaringMethod to set
     */
    public void setDeclaringMethod(Method declaringMethod) {

        this.declaringMethod = declaringMethod;
    }

    /**
     * Gets the method to implementation.
     * 
     * @return the methodToImplementation
     */
    public Method getMethodToImplementation() {

        return this.methodToImplementation;
    }

    /**
     * Sets the method to implementation.
     * 
     * @param methodToImplementation the methodToImplementation to set
     */
    public void setMethodToImplementation(Method methodToImplementation) {

        this.methodToImplementation = methodToImplementation;
    }

    /**
     * Gets the parameters.
     * 
     * @return the parameters
     */
    public List<String> getParameters() {

        // Returns the live list, so callers that change it change this descriptor. It starts
        // empty, not null.
        return this.parameters;
    }

    /**
     * Sets the parameters.
     * 
     * @param parameters the parameters to set
     */
    public void setParameters(List<String> parameters) {

        // Stores the given list itself. Passing null makes getParameters() return null.
        this.parameters = parameters;
    }

	public boolean isBooleanResult() {
		return isBooleanResult;
	}

	public void setBooleanResult(boolean isBooleanResult) {
		this.isBooleanResult = isBooleanResult;
	}
}
