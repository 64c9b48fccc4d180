package oracle.imaging.common;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Base of the classes that work on the imaging database. One EntityManagerFactory is kept per
 * persistence unit for the whole process: the first instance creates it (with the override
 * properties given, if any) and every later instance shares it, until it is closed through
 * closeEntityManagerFactory; the next use then creates it again.
 */
public class IpmEntityManager {
    public enum PersistenceUnit {
        IPMDB
    }

    /**
     * The map itself is not thread-safe; every access holds its lock, so two threads never create
     * two factories for one unit.
     */
    private static final Map<PersistenceUnit, EntityManagerFactory> factories =
        new EnumMap<PersistenceUnit, EntityManagerFactory>(PersistenceUnit.class);

    private final PersistenceUnit persistenceUnit;

    private final Map<String, String> emfProperties;

    public IpmEntityManager(PersistenceUnit persistenceUnit) {
        this(persistenceUnit, null);
    }

    /**
     * @param emfProperties properties overriding those of persistence.xml; used only when this
     *        creates the factory
     */
    public IpmEntityManager(PersistenceUnit persistenceUnit, Map<String, String> emfProperties) {
        this.persistenceUnit = persistenceUnit;
        this.emfProperties = emfProperties;
        // Creating the factory here makes a bad persistence unit or property fail at construction,
        // not at first use.
        getFactory(persistenceUnit, emfProperties);
    }

    private static EntityManagerFactory getFactory(PersistenceUnit unit, Map<String, String> emfProperties) {
        synchronized (factories) {
            EntityManagerFactory emf = factories.get(unit);
            // A factory closed elsewhere is replaced just as a missing one is.
            if (emf == null || !emf.isOpen()) {
                Map<String, Object> properties = new HashMap<String, Object>();
                if (emfProperties != null) {
                    // The entries are copied, so the caller's map is never changed.
                    properties.putAll(emfProperties);
                    // a JDBC connection given here replaces the data source of persistence.xml
                    if (emfProperties.containsKey("javax.persistence.jdbc.url"))
                        properties.put("javax.persistence.nonJtaDataSource", "");
                }
                emf = javax.persistence.Persistence.createEntityManagerFactory(unit.name(), properties);
                factories.put(unit, emf);
            }
            return emf;
        }
    }

    /** @return a new EntityManager of this unit; close it with closeEntityManager */
    public EntityManager openEntityManager() {
        // Passes this instance's properties again; they take effect only if the factory was closed
        // since.
        return getFactory(persistenceUnit, emfProperties).createEntityManager();
    }

    /** Closes the EntityManager (null is allowed), rolling back a transaction left open. */
    public void closeEntityManager(EntityManager em) {
        if (em == null || !em.isOpen())
            return;
        try {
            // The rollback sits inside try so that close runs even when the rollback throws.
            if (em.getTransaction().isActive())
                em.getTransaction().rollback();
        } finally {
            em.close();
        }
    }

    /** Closes the shared factory of this unit; the next use creates a new one. */
    protected void closeEntityManagerFactory() {
        synchronized (factories) {
            // Removed before closing, so the next getFactory finds no entry and builds a new
            // factory.
            EntityManagerFactory emf = factories.remove(persistenceUnit);
            if (emf != null && emf.isOpen())
                emf.close();
        }
    }

    /**
     * @return the EclipseLink log level matching the java.util.logging level set for the
     *         persistence provider ("org.eclipse.persistence"), or for its nearest configured parent
     */
    public static String getLoggerLevel(PersistenceUnit persistenceUnit) {
        Logger logger = Logger.getLogger("org.eclipse.persistence");
        // Walks up to the first logger with an explicit level set.
        while (logger != null && logger.getLevel() == null)
            logger = logger.getParent();
        // INFO only when no logger in the chain sets a level; the name is returned as is, e.g.
        // "FINE".
        Level level = logger == null ? Level.INFO : logger.getLevel();
        return level.getName();
    }
}
