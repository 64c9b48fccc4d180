// Stand-in for the application server's JNDI: one in-memory naming tree shared by the whole JVM.
package weblogic.jndi;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Binding;
import javax.naming.spi.InitialContextFactory;

/**
 * Hands out contexts on the server's naming tree. Names are kept whole ("jms/ipm/InputFilingQueue",
 * "ejb.InputAgent#oracle.imaging.input.inputagent.InputAgent"); a name under "java:comp/env/" that
 * is not bound as such resolves to the same name without that prefix, as a resource reference
 * would. The provider URL of the environment is not used: every context is this server's.
 */
public class WLInitialContextFactory implements InitialContextFactory
{
  private static final String ENV_PREFIX = "java:comp/env/";
  private static final ConcurrentMap<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

  /**
   * Credentials in the environment are copied into the context but never checked in this stub,
   * unlike WebLogic, which authenticates them when the initial context is created.
   */
  public Context getInitialContext(Hashtable<?, ?> environment)
  {
    return new ServerContext(environment);
  }

  private static class ServerContext implements Context
  {
    private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

    ServerContext(Hashtable<?, ?> environment)
    {
      if (environment != null)
        this.environment.putAll(environment);
    }

    public Object lookup(String name) throws NamingException
    {
      if (name.isEmpty())
        return new ServerContext(environment);
      Object value = BINDINGS.get(name);
      if (value == null && name.startsWith(ENV_PREFIX))
        value = BINDINGS.get(name.substring(ENV_PREFIX.length()));
      if (value == null)
        throw new NameNotFoundException(name);
      return value;
    }

    public Object lookup(Name name) throws NamingException
    {
      return lookup(name.toString());
    }

    public void bind(String name, Object obj) throws NamingException
    {
      if (BINDINGS.putIfAbsent(checked(name), obj) != null)
        throw new NameAlreadyBoundException(name);
    }

    public void bind(Name name, Object obj) throws NamingException
    {
      bind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException
    {
      BINDINGS.put(checked(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
      rebind(name.toString(), obj);
    }

    public void unbind(String name) throws NamingException
    {
      BINDINGS.remove(checked(name));
    }

    public void unbind(Name name) throws NamingException
    {
      unbind(name.toString());
    }

    private static String checked(String name) throws NamingException
    {
      if (name.isEmpty())
        throw new NamingException("empty name");
      return name;
    }

    public void rename(String oldName, String newName) throws NamingException
    {
      throw new OperationNotSupportedException("rename");
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
      throw new OperationNotSupportedException("rename");
    }

    /**
     * Listing always throws in this stub, whereas WebLogic's JNDI returns the names bound under
     * the given context.
     */
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
      throw new OperationNotSupportedException("list");
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
      throw new OperationNotSupportedException("list");
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
      throw new OperationNotSupportedException("listBindings");
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
      throw new OperationNotSupportedException("listBindings");
    }

    public void destroySubcontext(String name) throws NamingException
    {
      throw new OperationNotSupportedException("destroySubcontext");
    }

    public void destroySubcontext(Name name) throws NamingException
    {
      throw new OperationNotSupportedException("destroySubcontext");
    }

    /**
     * Subcontexts can't be created in this stub, while WebLogic's JNDI creates them.
     */
    public Context createSubcontext(String name) throws NamingException
    {
      throw new OperationNotSupportedException("createSubcontext");
    }

    public Context createSubcontext(Name name) throws NamingException
    {
      throw new OperationNotSupportedException("createSubcontext");
    }

    public Object lookupLink(String name) throws NamingException
    {
      return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
      return lookup(name);
    }

    public NameParser getNameParser(String name)
    {
      return CompositeName::new;
    }

    public NameParser getNameParser(Name name)
    {
      return CompositeName::new;
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
      return ((Name)prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix)
    {
      return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    public Object addToEnvironment(String propName, Object propVal)
    {
      return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName)
    {
      return environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment()
    {
      return (Hashtable<?, ?>)environment.clone();
    }

    public void close()
    {
    }

    public String getNameInNamespace()
    {
      return "";
    }
  }
}
