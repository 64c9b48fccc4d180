// Stand-in for the security platform's factory that tells whether it runs in a JEE container.
package oracle.security.jps.ee;

import oracle.security.jps.JpsException;

/**
 * Here the program runs outside any JEE container, so subjects are built from the session data.
 */
public class JpsPlatformFactory
{
    private static final JpsPlatformFactory factory = new JpsPlatformFactory();

    private JpsPlatformFactory()
    {
    }

    public static JpsPlatformFactory getPlatformFactory() throws JpsException
    {
        return factory;
    }

    public static boolean inJEEContainer()
    {
        // Always false in this stub, unlike the platform's factory, which checks where it runs.
        return false;
    }
}
