package pt.bratevex.comquest.business.utils;

import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * Stand-in for ComQuest's helpers.
 */
public class ComQuestUtils {

	/**
	 * The ID of the form with this business UID, or null.
	 */
	public static Long getFormIDFromBusinessUID(String businessUID, IDIFContext context) throws DataSetException {
		Form form = Form.getDataSetInstance().query().equals("businessUid", businessUID).singleValue();
		return form == null ? null : form.getId();
	}
}
