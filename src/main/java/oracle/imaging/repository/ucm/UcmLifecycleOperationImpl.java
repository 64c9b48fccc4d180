/*
 * Turns the storage rules returned by the IPM_GET_LIFECYCLE_DATA admin service into Volume
 * objects: getStorageRules makes the call, listVolumes converts each row, and getDefaultVolume
 * hands the whole rule set to a helper. listVolumes and getDefaultVolume each issue their own
 * request, and nothing is kept between calls.
 */
package oracle.imaging.repository.ucm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.Volume;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmLifecycleOperationImpl extends UcmRepositoryOperationImpl
{
	public UcmLifecycleOperationImpl(Connection.Details connectionDetails)
	{
		super(connectionDetails);
	}

	List<Volume> listVolumes(Locale locale) throws ImagingException
	{
		List<Volume> volumes = new ArrayList<Volume>();
		
		// A null or row-less result yields an empty list, not an error.
		DataResultSet rules = getStorageRules();

		if (rules != null &&
			rules.getRows().size() > 0)
		{
			for (DataObject row : rules.getRows())
			{
				Volume volume = UcmFileStoreProviderUtils.createVolume(locale, row);
				volumes.add(volume);
			}
		}
		return volumes;
	}

	/**
	 * Retrieves the storage rules from the lifecycle data.
	 */
	private DataResultSet getStorageRules() throws ImagingException
	{
		DataResultSet rules = null;

		try
		{
			UcmRequest request = getLifecycleRequest();

			UcmResponse response = request.makeServiceCall();

			rules = response.getDataResultSet("StorageRules");
		}
		catch (ServiceException e)
		{
			// Service failures surface as ImagingException, so callers handle only that type.
			throw UcmErrors.convertRepositoryError(e);
		}
		return rules;
	}

	/**
	 * @return the admin request for the lifecycle data
	 * @throws ImagingException
	 */
	private UcmRequest getLifecycleRequest() throws ImagingException
	{
		// Built as an admin request rather than from the session user's name.
		UcmRequest request = UcmRequest.createRequestForAdmin(
										connectionDetails,
										"IPM_GET_LIFECYCLE_DATA");
		return request;
	}

	Volume getDefaultVolume(Locale locale) throws ImagingException
	{
		DataResultSet rules = getStorageRules();
		return UcmFileStoreProviderUtils.getDefaultVolume(locale, rules);
	}
	
	List<String> listRetentionPolicies()
	{
		// Retention policies are not supported; the list is always empty.
		return Collections.emptyList();
	}
	
}
