/*
 * Discovers input source plug-ins at construction by reading every
 * META-INF/input-agent-config.properties visible to this class's loader, recording each source
 * name against its class name. Sources are then instantiated lazily by name and cached per loader
 * instance. A cached instance is reused only while hasValidConnection reports true; otherwise it
 * is recreated. close() closes and clears the cache. The iterator walks the registered names in
 * discovery order, loading each through the same cache and skipping any source that fails to load.
 */
package oracle.imaging.input.inputsources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.ImagingException;
import oracle.imaging.InputAgentException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.session.SessionContext;

/**
 * The <code>InputSourceLoader</code> holds and manages available InputSource
 * implementations.
 * 
 */
public class InputSourceLoader implements Iterable<InputSource> {
  /**
   * Key whose value is a semicolon-separated list of source names. Each listed name must also be a
   * key whose value is the class name. For example, INPUT_SOURCE_LIST=A;B with only A=some.Class
   * registers A and skips B.
   */
  public static final String INPUT_SOURCE_LIST = "INPUT_SOURCE_LIST";

  private Logger logger = Logger.getLogger("oracle.imaging.service");

  /**
   * Maps each name to its class name in discovery order. A name found again in a later file
   * replaces the class name but keeps its original position.
   */
  private LinkedHashMap<String, String> inputSourceList = new LinkedHashMap<String, String>();
  /**
   * Instances created by this loader, keyed by source name.
   */
  private LinkedHashMap<String, InputSource> loadedSources = new LinkedHashMap<String, InputSource>();

  /**
   * Constructor
   * 
   * @throws ImagingException
   *           Thrown when a fatal error occurs attempting to find available
   *           input sources.
   */
  public InputSourceLoader() throws ImagingException {
    FindAvailableInputSources();
  }

  /**
   * Method scans the classpath for all input source properties
   * 
   * @throws ImagingException
   */
  private void FindAvailableInputSources() throws ImagingException {
    // list all the input-agent-config.properties files
    Enumeration<URL> urlsConfigs = null;
    ClassLoader cl = getClass().getClassLoader();  
    try {
      logger.finest("Beginning search for Input Sources");
      // Returns every matching resource across the class loader's classpath, so each plug-in jar
      // can contribute its own file.
      urlsConfigs = cl.getResources("META-INF/input-agent-config.properties");
      logger.finest("Starting processing of properties files");
      while (urlsConfigs.hasMoreElements()) {
        URL currentUrl = urlsConfigs.nextElement();

        logger.finest("Examining properties file " + currentUrl.getPath());
        InputStream urlIn = null;
        try {
          logger.finest("Loading file");
          urlIn = currentUrl.openStream();
          Properties inputSourceProps = new Properties();
          // The files are parsed in the XML properties format, not as key=value text.
          inputSourceProps.loadFromXML(urlIn);
          // grab all our sources out of the ";"-separated list
          if (inputSourceProps.containsKey(InputSourceLoader.INPUT_SOURCE_LIST)) {
            String[] pluginList =
              inputSourceProps.getProperty(InputSourceLoader.INPUT_SOURCE_LIST).split(";");
            logger.finest("found " + pluginList.length + " sources");
            for (String pluginName : pluginList) {
              String pluginClassName = inputSourceProps.getProperty(pluginName);
              logger.finest("Adding source " + pluginName + " -> " + pluginClassName);
              // The class name is read and logged before this check, so a listed name with no key
              // is logged with null.
              if (inputSourceProps.containsKey(pluginName)) {
                // remember the implementing class name for later loading
                inputSourceList.put(pluginName, pluginClassName);
              }
            }
          } else {
            logger.fine("file does not contain any keys for input sources, skipping");
          }
        } catch (IOException ioe) {
          logger.log(Level.WARNING, "Error reading input source properties", ioe);
        } finally {
          if (urlIn != null) {
            try {
              urlIn.close();
            } catch (RuntimeException e) {
              throw e;
            } catch (Exception e) {
              ExceptionHandler.logAndIgnoreException(e);
            }
          }
        }
      }
    } catch (IOException e) {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-04019", new String[] { });
    }
  }

  /**
   * Returns the live map, so changes to it alter which names loadInputSource accepts.
   */
  public LinkedHashMap<String, String> getInputSourceList() {
    return inputSourceList;
  }

  public boolean containsInputSource(String sourceName) {
    boolean hasSource;
    hasSource = this.inputSourceList.containsKey(sourceName);
    return hasSource;
  }

  /**
   * An unregistered name throws TCM-04021. A class that cannot be found, instantiated or accessed
   * throws TCM-04022. Instantiation goes through the class's public no-argument constructor.
   */
  public InputSource loadInputSource(String sourceName) throws ImagingException {

    if (!this.containsInputSource(sourceName)) {
      throw new InputAgentException(SessionContext.getUserLocale(),
                                    "TCM-04021", new String[] { sourceName });
    }

    // already loaded: reuse the instance while its connection is still valid
    if (this.loadedSources.containsKey(sourceName)) {
      InputSource source = loadedSources.get(sourceName);
      // The connection is checked on every call, and a cached instance that fails the check is
      // dropped from the cache before a replacement is built.
      if (source.hasValidConnection()) {
        return loadedSources.get(sourceName);
      } else {
        loadedSources.remove(sourceName);
      }
    }

    InputSource plugin = null;

    try {
      plugin = (InputSource)Class.forName(inputSourceList.get(sourceName)).newInstance();
      // Cached only after successful instantiation, so a failed name is tried again on the next
      // call.
      loadedSources.put(sourceName, plugin);
    } catch (ClassNotFoundException e) {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04022", e);
    } catch (InstantiationException e) {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04022", e);
    } catch (IllegalAccessException e) {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-04022", e);
    }


    return plugin;
  }

  /**
   * List names of all input sources found on the system
   * 
   * @return the list of source names
   */
  public List<String> listInputSources() {
    // Returns a copy of the keys in discovery order, so caller changes do not reach the registry.
    ArrayList<String> sourceList = new ArrayList<String>(inputSourceList.size());
    sourceList.addAll(inputSourceList.keySet());

    return sourceList;
  }

  /**
   * Close input sources
   */
  public void close() {
    // Covers only instances still in the cache; instances dropped after a failed connection check
    // are not included.
    for (InputSource source : loadedSources.values()) {
      source.close();
    }

    loadedSources.clear();
  }


  @Override
  public Iterator<InputSource> iterator() {
    return new InputSourceIterator(this);
  }

  /**
   * Handles walking through the loadable input sources
   */
  private class InputSourceIterator implements Iterator<InputSource> {
    private Logger logger = Logger.getLogger("oracle.imaging.service");
    private List<String> sourceNames;
    private Iterator<String> nextSourceName;
    private InputSource nextSource;
    private InputSourceLoader loader;

    public InputSourceIterator(InputSourceLoader sourceManager) {
      loader = sourceManager;

      sourceNames = new ArrayList<String>(loader.listInputSources());
      nextSourceName = sourceNames.iterator();

      // seed the location data
      loadNextSource();
    }


    private void loadNextSource() {
      nextSource = null;

      // Loading failures are logged at SEVERE and skipped. For example, names [A, B, C] with B
      // failing yield A and then C.
      while ((nextSource == null) && nextSourceName.hasNext()) {
        try {
          nextSource = loader.loadInputSource(nextSourceName.next());
        } catch (ImagingException e) {
          logger.log(Level.SEVERE, "", e);
        }
      }
    }

    @Override
    public boolean hasNext() {
      return nextSource != null;
    }

    @Override
    public InputSource next() {
      if (nextSource == null) {
        throw new NoSuchElementException();
      }

      InputSource currentSource = nextSource;
      // Moves on before returning, so the following source is already loaded when the current one
      // is handed out.
      loadNextSource();

      return currentSource;
    }

    @Override
    public void remove() {
      // Removal is not supported because sources come from a fixed name snapshot.
      throw new UnsupportedOperationException();
    }
  }
}
