package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions;
import oracle.imaging.BaseSecurity;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.security.opss.PolicyManagerEnsureException;
import oracle.imaging.session.SessionContext;

/**
 * Validates the list of security items. Requirements checked are;
 * <br/>
 * SecurityItem: there must be at least one security item, and each item must be
 *               accepted by the policy manager.
 * <br/>
 * View: each non system security item must have view flag set.
 * <br/>
 * Create: each system security item must have create flag set.
 * <br/>
 * Administrator: for system security at least one must have administrator flag set,
 *                otherwise at least one must have grant access flag set.
 * <br/>
 * SecurityItem Type: User type is not allowed for document security.
 * <br/>
 * Duplicates: the name and type combination of each security item must be unique.
 *
 */
public class SecurityValidator extends Validator.SimpleValidator<List<? extends BaseSecurity>>
{
    public SecurityValidator()
    {
        super();
    }
    
    /**
     * Iterating each security list item performing basic validation.  The name and type
     * combination of each item is collected into validSecurityItems to detect duplicates.
     * The last step is to ensure at least one administrator exists, based on whether the
     * first item is system or application security.  All errors found are thrown together.
     * @param securityList
     * @throws ImagingException
     * @throws ValidationException
     */
    @Override
    public void validate(List<? extends BaseSecurity> securityList) throws ImagingException, ValidationException
    {
        // A null or empty list fails at once with a single error, because the admin check at the
        // end reads the first item and would fail without this guard.
        if (securityList == null || securityList.size() == 0)
            throw newValidationException("VM-04001", SessionContext.getUserLocale());
        
        // Errors are collected here instead of being thrown as they are found, so one call reports
        // every problem in the list together.
        List<ValidationError> validationErrors = new ArrayList<ValidationError>(); 
        Vector<String> validSecurityItems = new Vector<String>();
        
        boolean foundAdmin = false;
        
        // validate each security item in list and collect the name and type combinations
        for (BaseSecurity security : securityList)
        {
            // A policy manager failure only adds an error here. The item still goes through the
            // duplicate and permission checks below.
            validateSecurityItem(security, validationErrors);
            
            // the item type name combination cannot be duplicated
            
            String securityName = security.getName() + security.getType();  
            // The key is name and type joined together. For example a name "Ann" with type USER
            // gives "AnnUSER", so the same name under two types counts as two distinct items.
            if (validSecurityItems.contains(securityName))
                validationErrors.add(newValidationError("VM-04002", SessionContext.getUserLocale(), 
                                                             security.getType().toString(), security.getName()));
            else
                if (securityName != null)
                    validSecurityItems.add(securityName);
            
            // check existence and at least one admin 
            BasePermissions sp = security.getPermissions();
            
            // system security items
            if(SystemSecurity.class.isInstance(security))
            {
                // System items need CREATE and count ADMINISTRATOR toward the admin check.
                // GRANTACCESS plays no part for them.
                if (!sp.getPermission(BasePermissions.Permission.CREATE))
                    validationErrors.add(newValidationError("VM-04017", SessionContext.getUserLocale(), 
                                         security.getType().toString(), security.getName()));
                if(sp.getPermission(BasePermissions.Permission.ADMINISTRATOR))
                    foundAdmin = true;
            }
            else
            {
                // The USER type is rejected only for document security. Other application security
                // types may hold user members.
                if (Application.DocumentSecurity.class.isInstance(security))
                {
                    if (security.getType().equals(SecurityMember.Type.USER))
                    {
                        // check: security type: user type is not allowed
                        validationErrors.add(newValidationError("VM-04013", SessionContext.getUserLocale()));
                    }
                }
                
                // Non-system items need VIEW, and any of them with GRANTACCESS satisfies the admin
                // check.
                if (!sp.getPermission(BasePermissions.Permission.VIEW))
                    validationErrors.add(newValidationError("VM-04016", SessionContext.getUserLocale(),
                                         security.getType().toString(), security.getName()));
                
                if (sp.getPermission(BasePermissions.Permission.GRANTACCESS))
                    foundAdmin = true;
            }
        }
        
        // checks at least one administrator (administrator flag for system security, grant access otherwise)
        if (!foundAdmin)
        {
            // The error chosen depends only on the first item's class. A mixed list is judged as
            // system or application security by that item alone.
            if (SystemSecurity.class.isInstance(securityList.get(0)))
                validationErrors.add(newValidationError("VM-04011", SessionContext.getUserLocale()));
            
            else
                validationErrors.add(newValidationError("VM-04009", SessionContext.getUserLocale()));
        }

        // Nothing is thrown while the list of errors stays empty, so a valid list returns
        // normally.
        if (validationErrors.size() > 0)
            throw new ValidationException(validationErrors);

    }
    
    /**
     * Ensures the securityItem with the policy manager; any failure is added
     * to the list of validation errors.
     * 
     * @param securityItem securityItem to be validated
     * @param validationErrors list for ValidationExceptions
     */
    public void validateSecurityItem(BaseSecurity securityItem, List<ValidationError> validationErrors) 
                    throws ImagingException
    {
        try
        {
            // ensureSecurityItem reports rejection through PolicyManagerEnsureException. Any other
            // ImagingException from the policy manager passes through to the caller uncaught.
            PolicyManager pm = PolicyManager.getInstance();
            pm.ensureSecurityItem(securityItem);
        }
        catch(PolicyManagerEnsureException pmee)
        {
            // The error code and arguments come from the exception, so this message is built in
            // the caller's locale rather than the policy manager's.
            ValidationError validationError = newValidationError(pmee.getValidationCode(), 
                                                                 SessionContext.getUserLocale(), pmee.getMsgArgs());
            validationErrors.add(validationError);
        }
    }
    
    
}
