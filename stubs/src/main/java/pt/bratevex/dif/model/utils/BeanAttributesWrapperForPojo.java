package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's wrapper that gives any object the bean attributes type.
 */
public class BeanAttributesWrapperForPojo implements IBeanAttributes {

	private final Object pojo;

	public BeanAttributesWrapperForPojo(Object pojo) {
		this.pojo = pojo;
	}

	public Object getPojo() {
		return pojo;
	}
}
