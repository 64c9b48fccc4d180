/*
 * Declares lookups of a repository's volumes, its default volume and its retention policy names;
 * the repository is given by NameId.
 */
package oracle.imaging;

import java.util.List;

/**
 * Storage information of a repository connection.
 */
public interface LifecycleService {
	List<Volume> listVolumes(NameId repositoryNameId) throws ImagingException;

	Volume getDefaultVolume(NameId repositoryNameId) throws ImagingException;

	List<String> listRetentionPolicies(NameId repositoryNameId) throws ImagingException;
}
