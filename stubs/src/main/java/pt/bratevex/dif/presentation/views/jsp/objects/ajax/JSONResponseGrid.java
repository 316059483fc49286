package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;

/**
 * Stand-in for the framework's grid AJAX response: {"total": n, "records": [{"id": key, field:
 * value, ...}]}, a calculated field replacing the record's property of the same name.
 */
public class JSONResponseGrid implements IJSONResponse {

	private final Map<String, ICalcField> calculatedFields = new HashMap<String, ICalcField>();

	private final JSONArray records = new JSONArray();

	public JSONResponseGrid(IDIFContext context) {
	}

	public void addCalculatedField(String field, ICalcField calcField) {
		calculatedFields.put(field, calcField);
	}

	public void setRecords(List<?> beans, String keyField, String[] fields) {
		records.clear();
		try {
			for (Object bean : beans) {
				JSONObject record = new JSONObject();
				record.put("id", PropertyUtils.getProperty(bean, keyField));
				for (String field : fields) {
					ICalcField calcField = calculatedFields.get(field);
					record.put(field, calcField != null ? calcField.getValue(bean) : PropertyUtils.getProperty(bean, field));
				}
				records.put(record);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toJSONString() {
		return new JSONObject().put("total", records.length()).put("records", records).toString();
	}
}
