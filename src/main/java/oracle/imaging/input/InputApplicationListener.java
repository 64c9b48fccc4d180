/*
 * Checks an application change against the inputs that reference that application and returns any
 * conflicts as a list of validation errors instead of throwing. On update, each input found by
 * application id is checked mapping by mapping: a mapping to a deleted field yields VM-08016, and
 * a mapping set to use a default whose changed field now has no default yields VM-08023. On
 * delete, each referencing input yields one VM-08015. Each call opens its own entity manager and
 * closes it in a finally block.
 */
package oracle.imaging.input;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import oracle.imaging.Application;
import oracle.imaging.Input;
import oracle.imaging.ValidationError;
import oracle.imaging.application.ApplicationChangeListener;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator;

public class InputApplicationListener extends IpmEntityManager implements ApplicationChangeListener
{

  public InputApplicationListener()
  {
    // Binds openEntityManager to the IPMDB persistence unit.
    super(PersistenceUnit.IPMDB);
  }

  @Override
  public List<ValidationError> applicationUpdate(Application modifiedApplication,
                                                 List<Application.FieldDefinition> deletedFields,
                                                 List<Application.FieldDefinition> changedFields)
  {
    ArrayList<ValidationError> errors = new ArrayList<ValidationError>();
    EntityManager em = openEntityManager();
    try
    {
    Query inputQuery = em.createNamedQuery("Input.findInputsByAppId");
    inputQuery.setParameter("appId", modifiedApplication.getId());
    List<Input> inputs = inputQuery.getResultList();
    for (Input inp : inputs)
    {
      for (Input.FieldMap map : inp.getMappings().getPrimaryMappings())
      {
        for (Application.FieldDefinition field : deletedFields)
        {
          // The break stops at the first matching deleted field, so each mapping adds at most one
          // VM-08016.
          if (map.getApplicationField().equals(field.toNameId()))
          {
            errors.add(Validator.newValidationError("VM-08016", SessionContext.getUserLocale(), 
                                                    field.getName(), inp.getName()));
            break;
          }
        }
        if (map.getUseDefault())
        {
          for (Application.FieldDefinition field : changedFields)
          {
            // Matches by numeric id rather than by NameId equality; the break limits this to one
            // VM-08023 per mapping.
            if (map.getApplicationField().getId() == field.getId() && field.getDefaultValue() == null)
            {
              errors.add(Validator.newValidationError("VM-08023", SessionContext.getUserLocale(), 
                                                      field.getName(), inp.getName()));
              break;
            }
          }
        }
      }
    }
    }
    finally
    {
      em.close();
    }
    // Empty when no input references the application or nothing conflicts.
    return errors;
  }

  @Override
  public List<ValidationError> applicationDelete(long applicationID)
  {

    ArrayList<ValidationError> errors = new ArrayList<>();
    ValidationError err;
    EntityManager em = openEntityManager();
    try
    {
    Query query = em.createNamedQuery("Input.findInputsByAppId");
    query.setParameter("appId", applicationID);
    List<Input> inputs = query.getResultList();

    for (Input input : inputs)
    {
      // The application id is passed as a string message argument; with no inputs the list stays
      // empty and nothing blocks the delete.
      err = Validator.newValidationError("VM-08015", SessionContext.getUserLocale(),
        String.valueOf(applicationID), input.getName());
      errors.add(err);
    }
    }
    finally
    {
      em.close();
    }
    return errors;
  }


}
