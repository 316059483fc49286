package pt.bratevex.dif.rules.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of a contribution class (rule group or flow): the class to instantiate, its context
 * parameters and its child methods.
 */
public abstract class AbstractClassDescriptor extends AbstractDescriptor {

	private Class<?> clazz;

	/**
	 * Filled by the class enhancer; empty until then.
	 */
	private List<String> contextParameters = new ArrayList<String>();

	public abstract List<String> getChildIDs();

	public abstract List<? extends AbstractMethodDescriptor> getChilds();

	public Class<?> getClazz() {
		return clazz;
	}

	public List<String> getContextParameters() {
		return contextParameters;
	}

	public abstract Class<? extends AbstractContribution> getInstanceBaseImplementationClass();

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public void setContextParameters(List<String> contextParameters) {
		this.contextParameters = contextParameters;
	}
}
