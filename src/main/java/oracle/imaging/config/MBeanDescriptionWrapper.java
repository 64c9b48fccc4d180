package oracle.imaging.config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import oracle.imaging.common.ExceptionHandler;

/**
 * A {@link StandardMBean} that takes operation and attribute descriptions from
 * a resource bundle and parameter names from {@link MBParam} annotations on
 * the MBean interface. Since {@link StandardMBean} doesn't look at the
 * interface for parameter annotations, this class resolves a {@link Method}
 * from the {@link MBeanOperationInfo} and reads the annotations from it.
 * 
 */
public class MBeanDescriptionWrapper extends StandardMBean
{
  /**
   * Holds the reference to <code>ResourceBundle</code> which is used to fetch
   * description for MBean operations and attributes.
   */
  private ResourceBundle descResBundle;

  /**
   * Constructor.
   */
  public <T> MBeanDescriptionWrapper(T impl, Class<T> mbeanInterface)
      throws NotCompliantMBeanException
  {
    super(impl, mbeanInterface);
    // Loaded once per instance with the JVM default locale. A missing bundle throws
    // MissingResourceException out of this constructor.
    descResBundle =
        ResourceBundle.getBundle("ipmWlstResourceBundle", Locale.getDefault());
  }

  /**
   * Returns the description of the operation. This is an overridden method
   * from {@link StandardMBean} class. This implementation gets the description
   * of the operation from the resource bundle.
   */
  @Override
  protected String getDescription(MBeanOperationInfo op)
  {
    String descKey = op.getName() + "_shortDescription";
    // The key is the operation name plus "_shortDescription", for example "listApps" becomes
    // "listApps_shortDescription". A missing key throws MissingResourceException instead of
    // falling back to a default.
    String desc = descResBundle.getString(descKey);
    return desc;
  }

  /**
   * Returns the description of the attribute. This is an overridden method
   * from {@link StandardMBean} class. This implementation gets the description
   * of the attribute from the resource bundle.
   */
  @Override
  protected String getDescription(MBeanAttributeInfo attr)
  {
    String descKey = attr.getName() + "_shortDescription";
    // Same key scheme as operations, so an attribute and an operation with the same name share one
    // description.
    String desc = descResBundle.getString(descKey);
    return desc;
  }

  /**
   * Returns the name of the parameter. This is an overridden method from
   * {@link StandardMBean} class. This implementation gets the name of the
   * parameter from the {@link MBParam} annotation.
   */
  @Override
  protected String getParameterName(MBeanOperationInfo op, 
      MBeanParameterInfo param, int paramNo)
  {
    String name = param.getName();
    // on a per call basis we retrieve a Method and then retrieve the annotation
    // from it. If the method or annotation is not found we keep the default
    // name.
    Method m = getMethod(getMBeanInterface(), op);
    if (m != null)
    {
      MBParam pname = null;
      for (Annotation a : m.getParameterAnnotations()[paramNo])
      {
        // If several MBParam annotations are present, the last one seen wins.
        if (MBParam.class.isInstance(a))
          pname = MBParam.class.cast(a);
      }
      if (pname != null) name = pname.value();
    }
    return name;
  }

  /**
   * Primitive type mapping
   */
  private static final Map<String, Class<?>> PRIMATIVES =
      new HashMap<String, Class<?>>();
  static
  {
    Class<?>[] primatives =
    {byte.class, short.class, int.class, long.class, float.class,
        double.class, char.class, boolean.class};
    for (Class<?> cls : primatives)
      PRIMATIVES.put(cls.getName(), cls);
  }

  /**
   * Resolves the interface method that matches the given operation.
   * 
   * @param mbeanInterface - the interface that the mbean implements
   * @param op - the operation to look up
   * @return the method, or null if it could not be resolved
   */
  private static Method getMethod(Class<?> mbeanInterface, MBeanOperationInfo op)
  {
    String name = op.getName();
    MBeanParameterInfo[] params = op.getSignature();
    String[] paramTypes = new String[params.length];
    for (int i = 0; i < params.length; ++i)
      paramTypes[i] = params[i].getType();
    try
    {
      ClassLoader loader = mbeanInterface.getClassLoader();
      Class<?>[] paramClasses = new Class[paramTypes.length];
      for (int i = 0; i < paramTypes.length; i++)
      {
        // primitives can't be loaded by name, so map them first
        Class<?> cls = PRIMATIVES.get(paramTypes[i]);
        if (cls == null)
          cls = Class.forName(paramTypes[i], false, loader);
        paramClasses[i] = cls;
      }
      return mbeanInterface.getMethod(name, paramClasses);
    } catch (RuntimeException e)
    {
      // Runtime exceptions are rethrown and never swallowed. Only checked failures, such as
      // ClassNotFoundException or NoSuchMethodException, are logged and give null.
      throw e;
    } catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);
    }
    return null;
  }
}
