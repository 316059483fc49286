package pt.bratevex.dif.model.utils;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Stand-in for the framework's bean that belongs to a data set and takes its attributes as text.
 */
public interface IBeanAttributesDataSet extends IBeanAttributes {

	@SuppressWarnings("rawtypes")
	IDataSet getDataSet();

	/**
	 * Sets the attribute from its text, converted to the attribute's type.
	 */
	void setAttributeFromString(String attribute, String value);
}
