package pt.bratevex.dif.presentation.views.jsp.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's text measure: the text wrapped to a width, at 7 pixels a character
 * and 14 pixels a line.
 */
public class HTMLTextSize {

	private static final int CHAR_WIDTH = 7;

	private static final int LINE_HEIGHT = 14;

	/**
	 * The text wrapped at word boundaries to the given width in pixels, its lines joined with
	 * "&lt;br/&gt;" when asked, else with spaces.
	 */
	public static HTMLTextSize calculateSize(String text, boolean withLineBreaks, int width, int minimumWidth) {
		int maxChars = Math.max(1, width / CHAR_WIDTH);
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		return new HTMLTextSize(String.join(withLineBreaks ? "<br/>" : " ", lines), lines.size() * LINE_HEIGHT);
	}

	private final String text;

	private final int textHeight;

	private HTMLTextSize(String text, int textHeight) {
		this.text = text;
		this.textHeight = textHeight;
	}

	public String getText() {
		return text;
	}

	public int getTextHeight() {
		return textHeight;
	}
}
