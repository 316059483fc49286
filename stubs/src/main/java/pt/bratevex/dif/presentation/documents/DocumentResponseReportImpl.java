package pt.bratevex.dif.presentation.documents;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.pdf.JRPdfExporter;

import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.reporting.ReportExportFormat;

/**
 * Stand-in for the framework's report document, handing on to JasperReports: the report template (a
 * JRXML class path resource) is compiled, filled from a JDBC connection and written as PDF.
 */
public class DocumentResponseReportImpl {

	/**
	 * The report: its template, parameters and filled result.
	 */
	public static class Report {

		private JasperReport compiled;

		private final Map<String, Object> parameters = new CaseInsensitiveHashMap<Object>();

		private JasperPrint print;

		private String templatePath;

		public void compileReport() throws JRException {
			String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
			InputStream template = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			if (template == null) {
				throw new JRException("Report template not found: " + templatePath);
			}
			compiled = JasperCompileManager.compileReport(template);
		}

		public void fillReportFromConnection(Connection connection) throws JRException {
			// Each parameter is handed on under the name that the template declares
			Map<String, Object> values = new HashMap<String, Object>();
			for (JRParameter parameter : compiled.getParameters()) {
				if (parameters.containsKey(parameter.getName())) {
					values.put(parameter.getName(), parameters.get(parameter.getName()));
				}
			}
			print = JasperFillManager.fillReport(compiled, values, connection);
		}

		public void setParameters(Map<String, Object> parameters) {
			this.parameters.putAll(parameters);
		}

		public void setTemplatePath(String templatePath) {
			this.templatePath = templatePath;
		}
	}

	private final Report report = new Report();

	/**
	 * PDF is the one format written.
	 */
	public DocumentResponseReportImpl(String name, ReportExportFormat format) {
	}

	public Report getReport() {
		return report;
	}

	public void writeData(OutputStream outputStream) throws JRException {
		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setExporterInput(new SimpleExporterInput(report.print));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
		exporter.exportReport();
	}
}
