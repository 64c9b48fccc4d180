/*
 * Helper operations for input definitions, most of them driven by a section set that says which
 * parts of an Input a call may touch. validateSectionSet checks a requested set before use.
 * copySections trims an Input in place down to the requested sections and resolves its mapping
 * references against the target application, while mergeSections builds a new Input section by
 * section from a new and an existing one. syncInputToApplication fills incomplete application and
 * field references using the definition manager given at construction, and loadInputSource finds a
 * plug-in by name through a fresh InputSourceLoader.
 */
package oracle.imaging.input;

import java.util.EnumSet;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Input.FieldMap;
import oracle.imaging.Input.Mappings;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.NameId;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.session.SessionContext;

public class InputServiceUtils {

  /**
   * Supplied by the constructor and used only by syncInputToApplication.
   */
  private DefinitionManager<Application> appDefinitionManager;

  /**
   * Sections that a modify request may not name, unless the set holds as many entries as there are
   * flags.
   */
  public static final EnumSet<SectionFlag> READONLY_SECTIONS =
    EnumSet.of(SectionFlag.HISTORY, SectionFlag.PERMISSIONS);


  public InputServiceUtils(DefinitionManager<Application> appDefMgr){
    appDefinitionManager = appDefMgr;

  }

  /**
   * A null or empty set throws TCM-00008. For a modify, a set smaller than the full flag set that
   * names HISTORY or PERMISSIONS throws TCM-00029 with that flag's name. For example, forModify
   * with {NAME, HISTORY} fails on HISTORY, while a set holding every flag passes even though it
   * includes both.
   */
  public void validateSectionSet(SectionSet sectionSet, boolean forModify)
    throws ImagingException {
    if (sectionSet == null || sectionSet.size() == 0) {
      throw new ImagingException(SessionContext.getUserLocale(),
        "TCM-00008", new String[] { });
    }
    if (forModify && sectionSet.size() < EnumSet.allOf(SectionFlag.class).size()) {
      for (SectionFlag section : InputServiceUtils.READONLY_SECTIONS) {
        if (sectionSet.contains(section)) {
          throw new ImagingException(SessionContext.getUserLocale(),
            "TCM-00029", new String[] { section.toString() });
        }
      }
    }
  }

  /**
   * Each call builds a new loader, which rescans the classpath, so instances cached by one call
   * are not reused by the next. The name check raises TCM-04021 before any class is instantiated.
   */
  public InputSource loadInputSource(String inputSourceName) throws ImagingException {
    InputSourceLoader loader = new InputSourceLoader();
    if (!loader.containsInputSource(inputSourceName)) {
      throw new ImagingException(SessionContext.getUserLocale(),
                "TCM-04021", new String[] { inputSourceName });
    }
    InputSource src = loader.loadInputSource(inputSourceName);
    return src;
  }

  /**
   * Returns true only when the whole pass finishes without an ImagingException. Such errors are
   * logged and not rethrown, and the input may already be partly updated when one occurs.
   */
  public boolean syncInputToApplication(Input syncInput) {
    boolean updated = false;

    try {

      // The application is looked up by the reference as it stands, which may be incomplete.
      Application targetApp =  appDefinitionManager.retrieveDefinition(syncInput.getMappings().getApplication(), false);

      NameId syncItem = syncInput.getMappings().getApplication();
      // A reference counts as incomplete when its name is null or blank after trimming, or its id
      // is 0. It is then replaced whole by the resolved application's NameId.
      if (syncItem.getName() == null || syncItem.getName().trim().length() == 0 || syncItem.getId() == 0) {
        syncInput.getMappings().setApplication(targetApp.toNameId());
      }

      for (FieldMap map : syncInput.getMappings().getPrimaryMappings()) {
        syncItem = map.getApplicationField();
        // Field references use the same incompleteness rule as the application reference above.
        if (syncItem.getName() == null || syncItem.getName().trim().length() == 0 || syncItem.getId() == 0) {
          // find the app field
          for (FieldDefinition appField : targetApp.getFieldDefinitions()) {
            // Matching relies on NameId.equals against the incomplete reference. The search stops
            // at the first equal definition, but the mapping is replaced only if that definition
            // has a non-empty name and a positive id.
            if (appField.toNameId().equals(syncItem)) {
              if (appField.getName() != null && appField.getName().length() > 0 && appField.getId() > 0) {
                map.setApplicationField(appField.toNameId());
              }
              break;
            }
          }
        }
      }

      // Set only after every primary mapping has been visited.
      updated = true;
    } catch (ImagingException e) {
      ExceptionHandler.logException(e);
    }

    return updated;
  }

  /**
   * Mutates the input in place: each section missing from the set is nulled, while NAME and
   * DESCRIPTION are never cleared here. When MAPPINGS is requested, the mapped application is
   * fetched with only its name and field definitions, and every field reference is completed from
   * them.
   */
  protected void copySections(Input input, SectionSet sectionSet) throws ImagingException {

    if (!sectionSet.contains(SectionFlag.PROPERTIES)) {
      input.setProperties(null);
    }

    if (sectionSet.contains(SectionFlag.MAPPINGS)) {
      Mappings map = input.getMappings();
      ApplicationServiceImpl appSrv = new ApplicationServiceImpl();
      Application targetApp = null;
      try {
        targetApp = appSrv.getApplication(map.getApplication(),
          Application.SectionSet.of(Application.SectionFlag.NAME, Application.SectionFlag.FIELDDEFINITIONS));
      } catch (ImagingException e) {
        // A TCM-00026 failure from the lookup becomes TCM-04038, which carries the mapped
        // application's name. Any other code is rethrown unchanged.
        if ("TCM-00026".equals(e.getExceptionCode())) {
          throw new ImagingException(SessionContext.getUserLocale(),
                                     "TCM-04038", new String[] {
                                     map.getApplication().getName()
                                     });
        } else {
          throw e;
        }
      }
      // Replaces the caller's application reference with the resolved one.
      map.setApplication(targetApp.toNameId());

      List<FieldDefinition> appFields = targetApp.getFieldDefinitions();

      for (FieldMap fieldSet : map.getPrimaryMappings()) {

        for (FieldDefinition appField : appFields) {
          // A mapping with an id above 0 is matched by id and gets its name filled in. A mapping
          // with id 0 is matched by case-insensitive name and gets its id filled in. For example,
          // {id 0, name "invoice"} against a definition "INVOICE" with id 12 gets id 12. A mapping
          // with a negative id, or with no match, is left as it was.
          long mappedFieldId = fieldSet.getApplicationField().getId();
          String mappedFieldName = fieldSet.getApplicationField().getName();

          if (mappedFieldId > 0 && mappedFieldId == appField.getId()) {
            fieldSet.getApplicationField().setName(appField.getName());
            break;
          } else if (mappedFieldId == 0 && mappedFieldName.equalsIgnoreCase(appField.getName())) {
            fieldSet.getApplicationField().setId(appField.getId());
            break;
          }
        }
      }

    } else {
      input.setMappings(null);
    }

    if (!sectionSet.contains(SectionFlag.SOURCE_PROPERTIES)) {
      input.setSourceProperties(null);
    }

    if (!sectionSet.contains(SectionFlag.PERMISSIONS)) {
      input.setPermissions(null);
    }

    if (!sectionSet.contains(SectionFlag.SECURITY)) {
      input.setSecurity(null);
    }

    if (!sectionSet.contains(SectionFlag.HISTORY)) {
      input.setHistory(null);
    }
  }

  /**
   * Returns a new Input carrying the existing input's id. Each section comes from newInput when
   * flagged and from existingInput otherwise. Section values are passed through the setters as
   * returned by the getters. PERMISSIONS is not among the sections handled here.
   */
  protected Input mergeSections(Input newInput, Input existingInput, SectionSet sectionSet) {
    Input mergedInput = new Input(existingInput.getId());

    if (sectionSet.contains(SectionFlag.NAME)) {
      mergedInput.setName(newInput.getName());
    } else {
      mergedInput.setName(existingInput.getName());
    }

    if (sectionSet.contains(SectionFlag.DESCRIPTION)) {
      mergedInput.setDescription(newInput.getDescription());
    } else {
      mergedInput.setDescription(existingInput.getDescription());
    }

    if (sectionSet.contains(SectionFlag.PROPERTIES)) {
      mergedInput.setProperties(newInput.getProperties());
    } else {
      mergedInput.setProperties(existingInput.getProperties());
    }

    if (sectionSet.contains(SectionFlag.MAPPINGS)) {
      mergedInput.setMappings(newInput.getMappings());
    } else {
      mergedInput.setMappings(existingInput.getMappings());
    }

    if (sectionSet.contains(SectionFlag.SOURCE_PROPERTIES)) {
      mergedInput.setSourceProperties(newInput.getSourceProperties());
    } else {
      mergedInput.setSourceProperties(existingInput.getSourceProperties());
    }

    if (sectionSet.contains(SectionFlag.SECURITY)) {
      mergedInput.setSecurity(newInput.getSecurity());
    } else {
      mergedInput.setSecurity(existingInput.getSecurity());
    }

    if (sectionSet.contains(SectionFlag.HISTORY)) {
      mergedInput.setHistory(newInput.getHistory());
    } else {
      mergedInput.setHistory(existingInput.getHistory());
    }

    return mergedInput;
  }
}
