/*
 * Declares the operations on input definitions and on the sample data sources they are parsed
 * against. Inputs are referenced by NameId, and each operation reports failure as an
 * ImagingException. The section-set arguments select which parts of an Input are read or modified.
 */
package oracle.imaging;

import java.util.List;

import javax.activation.DataHandler;

/**
 * Manages input definitions and samples of their data sources.
 */
public interface InputService {
	NameId createInput(Input input) throws ImagingException;

	NameId createInput(Input input, boolean ignoreSecurity) throws ImagingException;

	void deleteInput(NameId nameId) throws ImagingException;

	Input getInput(NameId nameId, Input.SectionSet sectionSet) throws ImagingException;

	List<Input> getInputs(List<NameId> nameIds, Input.SectionSet sectionSet) throws ImagingException;

	List<Input> getOnlineInputs() throws ImagingException;

	List<NameId> listInputs(Input.Ability ability) throws ImagingException;

	void modifyInput(Input input, Input.SectionSet sectionSet) throws ImagingException;

	void modifyState(NameId input, Input.StateUpdate update) throws ImagingException;

	/**
	 * Takes an array of state updates for one input, where modifyState takes a single update.
	 */
	void modifyStates(NameId id, Input.StateUpdate[] updates) throws ImagingException;

	List<String> listSampleDataSources(String inputSourceName) throws ImagingException;

	List<String> getDataSourceContent(Input parsingInput, String dataSource, int startPosition, int sampleRange)
			throws ImagingException;

	List<String> getInputSectionsForDataSource(Input inputInfo, boolean useSampleSource, int startPosition,
			int endPosition) throws ImagingException;

	void saveSampleDataSource(String inputSource, DataHandler sampleData, String sampleName) throws ImagingException;
}
