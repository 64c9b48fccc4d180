package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The definitions handed to an import: applications, searches and inputs. Each list is empty
 * until set, also when read back from XML that has none.
 */
@XmlRootElement(name = "importData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each entry is a repeated application element with no wrapper; searches and inputs follow the
	 * same pattern.
	 */
	@XmlElement(name = "application")
	private List<Application> applications = new ArrayList<Application>();

	@XmlElement(name = "search")
	private List<Search> searches = new ArrayList<Search>();

	@XmlElement(name = "input")
	private List<Input> inputs = new ArrayList<Input>();

	public List<Application> getApplications() {
		return applications;
	}

	/**
	 * Takes the list as given, null included, so the empty start holds only until a setter runs.
	 */
	public void setApplications(List<Application> applications) {
		this.applications = applications;
	}

	public List<Search> getSearches() {
		return searches;
	}

	public void setSearches(List<Search> searches) {
		this.searches = searches;
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public void setInputs(List<Input> inputs) {
		this.inputs = inputs;
	}
}
