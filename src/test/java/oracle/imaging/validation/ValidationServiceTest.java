/*
 * Calls the ValidationService directly on parts of application definitions: names, field
 * definitions, a lifecycle policy and security lists. Definitions builds each application from XML
 * fragments. Each test pulls out the part under check and alters it where needed. It then compares
 * the first error code, or the full error list when sub-codes matter. LOCAL is the storage against
 * which fields and policies are checked.
 */
package oracle.imaging.validation;

import static oracle.imaging.application.Definitions.application;
import static oracle.imaging.application.Definitions.code;
import static oracle.imaging.application.Definitions.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Definition;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.application.Definitions;
import oracle.imaging.factory.InProcessServicesFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ValidationServiceTest
{
  private static final NameId LOCAL = new NameId("Local");
  /**
   * Set once in login and shared by both tests.
   */
  private static ValidationService validation;

  @BeforeAll
  public static void login() throws Exception
  {
    // The cast is needed because getValidationService is reached through InProcessServicesFactory.
    validation = ((InProcessServicesFactory)Definitions.admin()).getValidationService();
  }

  /**
   * Builds an application with one field named Checked and returns the last field definition,
   * which the tests take to be that field.
   */
  private static Application.FieldDefinition checked(String type, String more) throws Exception
  {
    List<Application.FieldDefinition> fields = application("A", field("Checked", type, more)).getFieldDefinitions();
    return fields.get(fields.size() - 1);
  }

  /** Names, fields of each type (defaults and pick lists), a storage policy and security that pass. */
  @Test
  public void acceptsValidDefinitionParts() throws Exception
  {
    // Spaces and digits pass in an application name.
    validation.validateApplicationName("Invoices 2024");
    validation.validateInputName("Invoice scans");
    // Each field of the application is validated, including any the helper adds. The text default
    // lies inside its pick list, the decimal default 1.125 has exactly the declared scale of 3,
    // and the date default is in UTC.
    for (Application.FieldDefinition field : application("Valid", field("Kind", "TEXT", "<length>10</length><defaultValue>Bill</defaultValue>"
        + "<pickList type='TEXT'><text>Bill</text></pickList><pickList type='TEXT'><text>Credit</text></pickList>")
        + field("Pages", "NUMBER", "<defaultValue>1</defaultValue>") + field("Rate", "DECIMAL", "<scale>3</scale><defaultValue>1.125</defaultValue>")
        + field("Due", "DATE", "<defaultValue>2024-12-31T00:00:00Z</defaultValue>")).getFieldDefinitions())
      validation.validateFieldDefinition(field, LOCAL);
    // Empty extra content gives the helper's default policy and security, which must pass as they
    // are.
    Application application = application("Valid", "");
    validation.validateLifecyclePolicy(application.getLifecyclePolicy(), LOCAL);
    validation.validateSecurity(application.getSecurity());
  }

  /** Each fault is reported with its own code. */
  @Test
  public void reportsFaultsWithTheirCodes() throws Exception
  {
    // An empty application name.
    assertEquals("VM-07002", code(() -> validation.validateApplicationName("")));
    // A tab inside an input name.
    assertEquals("VM-07001", code(() -> validation.validateInputName("Invoice\tscans")));
    // A name of 201 characters.
    assertEquals("VM-07003", code(() -> validation.validateInputName("x".repeat(201))));

    // A text length of 1001.
    assertEquals("VM-01003", code(() -> validation.validateFieldDefinition(checked("TEXT", "<length>1001</length>"), LOCAL)));
    // A DECIMAL field with scale 0.
    assertEquals("VM-01004", code(() -> validation.validateFieldDefinition(checked("DECIMAL", "<scale>0</scale>"), LOCAL)));
    // A field named RESERVED_2, taken from index 4 of the application's fields.
    assertEquals("VM-01014", code(() -> validation.validateFieldDefinition(application("A", field("RESERVED_2", "DATE", ""))
                                                                              .getFieldDefinitions().get(4), LOCAL)));
    // a default of another type, or one the pick list lacks; a pick list holding a value twice
    ValidationException number = assertThrows(ValidationException.class, () ->
      validation.validateFieldDefinition(checked("NUMBER", "<defaultValue>many</defaultValue>"), LOCAL));
    // VM-01005 is the main code for a bad default; the sub-code VM-01009 marks that "many" is not
    // a number.
    assertEquals("VM-01005", number.getValidationErrors().get(0).getCode());
    assertEquals("VM-01009", number.getValidationErrors().get(0).getSubCode());
    // A default missing from the pick list gets the same main code, VM-01005.
    assertEquals("VM-01005", code(() -> validation.validateFieldDefinition(checked("TEXT", "<length>9</length><defaultValue>Other</defaultValue>"
      + "<pickList type='TEXT'><text>Bill</text></pickList>"), LOCAL)));
    // The value Bill is listed twice in a row.
    assertEquals("VM-01006", code(() -> validation.validateFieldDefinition(checked("TEXT", "<length>9</length><pickList type='TEXT'>"
      + "<text>Bill</text></pickList><pickList type='TEXT'><text>Bill</text></pickList>"), LOCAL)));
    ValidationException twice = assertThrows(ValidationException.class, () -> validation.validateFieldDefinition(checked("TEXT",
      "<length>9</length><pickList type='TEXT'><text>Bill</text></pickList><pickList type='TEXT'><text>Credit</text></pickList>"
      + "<pickList type='TEXT'><text>Bill</text></pickList>"), LOCAL));
    // With Credit between the two Bill entries, exactly one error comes back, with sub-code
    // VM-01016.
    assertEquals(List.of("VM-01016"), twice.getValidationErrors().stream().map(ValidationError::getSubCode).toList());

    Application.LifecyclePolicy policy = application("A", "").getLifecyclePolicy();
    // Sets a volume on the first storage policy entry, which Local refuses.
    policy.getStoragePolicy().get(0).setVolume("Tape:1");
    assertEquals("VM-03003", code(() -> validation.validateLifecyclePolicy(policy, LOCAL)));
    // Against a storage name that does not exist, a TCM code comes back instead of the volume
    // code.
    assertEquals("TCM-00026", code(() -> validation.validateLifecyclePolicy(policy, new NameId("Elsewhere"))));

    List<Definition.Security> security = application("A", "").getSecurity();
    // An empty security list.
    assertEquals("VM-04001", code(() -> validation.validateSecurity(new ArrayList<Definition.Security>())));
    // Only the second entry of the default list, on its own.
    assertEquals("VM-04009", code(() -> validation.validateSecurity(security.subList(1, 2))));
    // The same entry listed twice.
    assertEquals("VM-04002", code(() -> validation.validateSecurity(List.of(security.get(0), security.get(0)))));
    // The unknown user nobody is refused with VM-04014, the code InternalSecurityTest gets for a
    // role member.
    assertEquals("VM-04014", code(() -> validation.validateSecurity(List.of(security.get(0),
      new Definition.Security(new SecurityMember("nobody", SecurityMember.Type.USER), true)))));
  }
}
