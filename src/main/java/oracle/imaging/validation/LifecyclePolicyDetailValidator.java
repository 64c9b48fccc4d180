/*
 * Checks that every volume named by a lifecycle policy exists in the repository. It lists the
 * repository's volumes once and matches each storage stage's volume, then the supporting content
 * volume, against that list by case-insensitive name. It gathers one VM-03003 error per unmatched
 * name and throws them together in a single ValidationException.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Application.LifecyclePolicy;
import oracle.imaging.Application.StorageStage;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.Volume;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator.ContextValidator;

public class LifecyclePolicyDetailValidator extends ContextValidator<LifecyclePolicy, LifecyclePolicyDetailValidator.Context>
{
    /**
     * Holds the repository manager used to list volumes; when it is null, validate skips every
     * check.
     */
    public static class Context
    {
        RepositoryManager repositoryManager;
        
        public Context(RepositoryManager aRepositoryManager)
        {
            repositoryManager = aRepositoryManager;
        }
    }
    
    @Override
    public void validate(LifecyclePolicy value, Context context) throws ValidationException, ImagingException
    {
        // A null policy or a null repository manager lets validation pass with no errors.
        if(value != null && context.repositoryManager != null)
        {
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();
            
            // Get a list of volumes
            List<Volume> volumes = context.repositoryManager.listVolumes();
            
            // Validate all storage stages volumes
            if(value.getStoragePolicy() != null)
            {
                for(StorageStage stage : value.getStoragePolicy())
                {
                    String volumeName = stage.getVolume();
                    // Each stage is checked on its own, so two stages naming the same missing
                    // volume add two errors; with only Vol1 present, stages on Vol1 and Missing
                    // add one error naming Missing.
                    Volume foundVolume = findVolume(volumes, volumeName);
                    
                    if(foundVolume == null)
                    {
                        validationErrors.add(newValidationError("VM-03003", SessionContext.getUserLocale(), volumeName));
                    }
                }
            }
            
            // Validate the supporting content volume
            String scVolumeName = value.getSupportingContentVolume();
            // This check runs even when the storage policy is null, and a null name never matches
            // because equalsIgnoreCase(null) is false, so it adds an error.
            Volume foundSCVolume = findVolume(volumes, scVolumeName);
            
            if(foundSCVolume == null)
            {
                validationErrors.add(newValidationError("VM-03003", SessionContext.getUserLocale(), scVolumeName));
            }
            
            if(validationErrors.size() > 0)
            {
                throw new ValidationException(validationErrors);
            }
        }
    }
    
    /**
     * Linear search that returns the first volume whose name equals volumeName ignoring case, or
     * null when none does; "ARCHIVE" matches a volume named "archive".
     */
    private Volume findVolume(List<Volume> volumes, String volumeName)
    {
        for(Volume volume : volumes)
        {
            if(volume.getName().equalsIgnoreCase(volumeName))
            {
                return volume;
            }
        }
        
        return null;
    }
}
