// Stand-in for the JMX framework's portable MBean factory.
package oracle.as.jmx.framework;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import oracle.as.jmx.framework.annotations.Name;

/**
 * Registers MBeans on the JVM's platform MBean server. An MBean made here is a standard MBean of
 * its interface whose operation parameters carry the names given by @Name.
 */
public class PortableMBeanFactory
{
  public MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }

  public <T> Object createMBean(T impl, Class<T> intf) throws NotCompliantMBeanException
  {
    // Only @Name is applied here; descriptions and visibility from the other annotations never
    // reach the MBean info.
    return new StandardMBean(impl, intf)
    {
      @Override
      protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence)
      {
        for (Method method : intf.getMethods())
        {
          if (!method.getName().equals(op.getName()) || method.getParameterCount() != op.getSignature().length)
            continue;
          Class<?>[] types = method.getParameterTypes();
          boolean same = true;
          for (int i = 0; i < types.length; i++)
            same &= types[i].getName().equals(op.getSignature()[i].getType());
          if (same)
            for (Annotation annotation : method.getParameterAnnotations()[sequence])
              if (annotation instanceof Name)
                return ((Name)annotation).value();
        }
        return param.getName();
      }
    };
  }
}
