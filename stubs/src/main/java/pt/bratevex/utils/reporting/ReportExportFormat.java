package pt.bratevex.utils.reporting;

/**
 * Stand-in for the utility library's report export formats.
 */
public enum ReportExportFormat {

	PDF(".pdf");

	private final String fileExtension;

	ReportExportFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileExtension() {
		return fileExtension;
	}
}
