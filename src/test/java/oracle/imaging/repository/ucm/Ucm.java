package oracle.imaging.repository.ucm;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TestHost;
import oracle.imaging.UserToken;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.Persistence;

import weblogic.security.Security;

/**
 * What the content-server tests share: connections to the host's content server, applications
 * with fields of several types, sign-in, refusal codes.
 */
public class Ucm
{
  /**
   * A body for codes() that may throw any exception.
   */
  public interface Call
  {
    void run() throws Exception;
  }

  /** A repository connection to the content server on localhost:port. */
  public static Connection connection(String name, String port)
  {
    Connection connection = new Connection(name);
    connection.setProperties(new Connection.Properties(Connection.ConnectionType.REPOSITORY));
    Connection.Details details = new Connection.Details();
    details.put("repository.type", "UCM");
    details.put("repository.machine", "localhost");
    details.put("repository.port", port);
    connection.setDetails(details);
    connection.setSecurity(new ArrayList<>(List.of(new Definition.Security(member("admin"), true))));
    return connection;
  }

  /** A field definition as a caller sends it (the model has no setters for it). */
  public static Application.FieldDefinition field(String name, FieldType type, int scale) throws ImagingException
  {
    // Name, type and scale are pasted into the XML unescaped, so they must not contain markup
    // characters. The length is always 40.
    return (Application.FieldDefinition)Persistence.xmlToObj("<f><name>" + name + "</name><type>" + type
        + "</type><length>40</length><scale>" + scale + "</scale></f>", Application.FieldDefinition.class);
  }

  /**
   * An application on the repository with the given fields, stored on the given volume: admin
   * manages it, Readers see it; its documents are the Administrators' and readable by Readers.
   */
  public static Application application(String name, NameId repository, String volume, Application.FieldDefinition... fields)
    throws ImagingException
  {
    Application application = new Application(name);
    Application.Properties properties = new Application.Properties();
    properties.setRepository(repository);
    application.setProperties(properties);
    application.setFieldDefinitions(new ArrayList<>(List.of(fields)));
    // One volume serves both storage and supporting content, so a volume the server lacks is
    // reported once for each.
    application.setLifecyclePolicy((Application.LifecyclePolicy)Persistence.xmlToObj(
      "<l><storagePolicy><volume>" + volume + "</volume></storagePolicy><supportingContentVolume>" + volume
        + "</supportingContentVolume></l>", Application.LifecyclePolicy.class));
    Definition.Permissions view = new Definition.Permissions();
    view.setView(true);
    application.setSecurity(new ArrayList<>(List.of(new Definition.Security(member("admin"), true),
                                                    new Definition.Security(group("Readers"), view))));
    // Readers may view documents but not write them.
    application.setDocumentSecurity(new ArrayList<>(List.of(
      new Application.DocumentSecurity(group("Administrators"), true),
      new Application.DocumentSecurity(group("Readers"), permissions(true, false)))));
    return application;
  }

  public static Document.Permissions permissions(boolean view, boolean write)
  {
    Document.Permissions permissions = new Document.Permissions();
    permissions.setView(view);
    permissions.setWrite(write);
    return permissions;
  }

  public static SecurityMember member(String user)
  {
    return new SecurityMember(user, SecurityMember.Type.USER);
  }

  public static SecurityMember group(String group)
  {
    return new SecurityMember(group, SecurityMember.Type.GROUP);
  }

  /** Signs a user of TestHost.USERS in to the running program, as TestHost.login does. */
  public static ServicesFactory login(String name) throws Exception
  {
    // ServicesFactory.login takes the user from the subject it runs under. The locale is always
    // US.
    return Security.runAs(TestHost.subject(name),
                          (PrivilegedExceptionAction<ServicesFactory>)() -> ServicesFactory.login(new UserToken(), Locale.US));
  }

  /** The codes of the refusal: the validation errors' codes, or the exception's code. */
  public static List<String> codes(Call call)
  {
    // A call that returns normally fails with "not refused". Any other exception is wrapped, so a
    // refusal without a code cannot pass as one.
    try
    {
      call.run();
    }
    catch (ValidationException e)
    {
      // Codes keep the order of the validation errors, duplicates included.
      return e.getValidationErrors().stream().map(ValidationError::getCode).collect(Collectors.toList());
    }
    catch (ImagingException e)
    {
      return List.of(e.getExceptionCode());
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
    throw new AssertionError("not refused");
  }

  public static List<String> names(List<NameId> nameIds)
  {
    // Names come back in the list's order.
    return nameIds.stream().map(NameId::getName).collect(Collectors.toList());
  }
}
