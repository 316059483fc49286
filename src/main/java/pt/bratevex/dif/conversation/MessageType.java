/*
 * Maps single-character ids to message severity levels and their icon file names, where each
 * constant's id is the first letter of its name.
 */
package pt.bratevex.dif.conversation;

public enum MessageType {
	
	ERROR,
	HINT,
	INFO,
	OK,
	WARN;

	/**
	 * Unmatched characters return null; a null id throws NullPointerException when the switch
	 * unboxes it.
	 */
	public static MessageType fromId(Character id) {
		switch (id) {
		case 'E':
			return ERROR;
		case 'H':
			return HINT;
		case 'I':
			return INFO;
		case 'O':
			return OK;
		case 'W':
			return WARN;
		}
		return null;
	}

	/**
	 * Matches through getId, so 'W' yields "icon_coloryellow.png"; unknown or null ids return
	 * null.
	 */
	public static String getImage(Character id) {

		String img = null;

		if (ERROR.getId().equals(id)) {
			img = "icon_colored.png";
		} else if (HINT.getId().equals(id)) {
			img = "icon_colorgray.png";
		} else if (INFO.getId().equals(id)) {
			img = "icon_colorblue.png";
		} else if (OK.getId().equals(id)) {
			img = "icon_colorgreen.png";
		} else if (WARN.getId().equals(id)) {
			img = "icon_coloryellow.png";
		}

		return img;
	}

	/**
	 * Constant names must keep distinct first letters, or ids would collide.
	 */
	public Character getId() {
		return name().charAt(0);
	}
	
	
}
