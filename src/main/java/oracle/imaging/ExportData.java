package oracle.imaging;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of an export: the definitions asked for, the applications the
 * exported inputs depend on, and when and why the export was made.
 */
@XmlRootElement(name = "exportData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportData extends ImportData {
	/**
	 * Kept at 1 so serialized exports stay readable while the fields stay compatible; change it
	 * when they no longer are.
	 */
	private static final long serialVersionUID = 1L;

	private String exportComments;

	private Date exportFileDate;

	/**
	 * Written as repeated dependentApplication elements with no wrapper. Unlike the lists of
	 * ImportData this one starts as null, so check it before use until it is set.
	 */
	@XmlElement(name = "dependentApplication")
	private List<Application> dependentApplications;

	public String getExportComments() {
		return exportComments;
	}

	public void setExportComments(String exportComments) {
		this.exportComments = exportComments;
	}

	public Date getExportFileDate() {
		return exportFileDate;
	}

	public void setExportFileDate(Date exportFileDate) {
		this.exportFileDate = exportFileDate;
	}

	public List<Application> getDependentApplications() {
		return dependentApplications;
	}

	public void setDependentApplications(List<Application> dependentApplications) {
		this.dependentApplications = dependentApplications;
	}
}
