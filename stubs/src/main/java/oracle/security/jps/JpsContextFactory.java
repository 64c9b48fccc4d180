// Stand-in for the security platform's context factory.
package oracle.security.jps;

public class JpsContextFactory
{
    private static final JpsContextFactory factory = new JpsContextFactory();
    private final JpsContext context = new JpsContext();

    private JpsContextFactory()
    {
    }

    public static JpsContextFactory getContextFactory() throws JpsException
    {
        return factory;
    }

    /**
     * Never throws in this stub, unlike the real factory, which can fail on a missing or bad
     * security configuration.
     */
    public JpsContext getContext() throws JpsException
    {
        return context;
    }
}
