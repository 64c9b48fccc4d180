package oracle.imaging.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.common.DMSActvityCounters;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.search.data.CompiledSearch;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

public class SearchExecuteManager
{
  /** The common logger.
   */
  protected Logger logger;
  private DefinitionManager<Application> appsDefinitionManager;

  /**
   * Creates a search execute manager.
   *
   * @param appsDefinitionManager The definition manager that manages the applications
   */
  public SearchExecuteManager(DefinitionManager<Application> appsDefinitionManager)
  {
    this.appsDefinitionManager = appsDefinitionManager;
    logger = Logger.getLogger("oracle.imaging.service");
  }
  
  /**
   * Executes a search.
   *
   *All the "@.Search.SearchExpressions" are looped through, in case there is
   *more than one.  This also sets the name id in the document property of
   *the "Search.resultSet".
   *
   * @param search - All the saved criteria used to run the search.
   * @param searchArguments - The user specified values for search field fields.
   * @return Search.ResultSet
   *
   * @throws ImagingException  if an error is encountered
   */
  Search.ResultSet executeSearch(PersistedSearch search,
                                         List<SearchArgument> searchArguments)
    throws ImagingException
  {
    final String methodName = "executeSearch";

    logger.log(Level.FINEST, "Entering {0}", methodName);

    try
    {
      // Runs before the null check, so this validation receives the search even when it is null.
      Validation.validateSearchArguments(search, searchArguments);
      if (search == null)
      {
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-05007", new String[]{});
      }
      try
      {
        // A non-positive row limit is replaced with the system maximum. This writes to the search
        // object passed in.
        if (search.getProperties().getMaxRows() <= 0)
        {
            IpmSystemConfig sysConfig = new IpmSystemConfig();
            search.getProperties().setMaxRows(sysConfig.getMaxSearchResults());
        }
        DocumentServiceImpl docServiceImpl = new DocumentServiceImpl(DefinitionManager.Ability.SYSTEM_VIEW);
        boolean multiAppDefaultSearch = true;
        HashMap<Search.ApplicationExpression,CompiledSearch> precompiledSearches =
                           new HashMap<Search.ApplicationExpression,CompiledSearch>();
        HashMap<Long,Application> loadedApplications = new HashMap<Long, Application>();
        // First, do all the appropriate error and sanity checking of the
        // search and proactively figure out if we have a multi-applicatin 
        // default search
        for (Search.ApplicationExpression applicationTree:search.getSearchExpressions())
        {
            ApplicationContext contextData = appsDefinitionManager.getApplicationContextData(applicationTree.getApplicationId());
            RepositoryManager repoMan = RepositoryManagerFactory.getInstance(contextData);
            Application searchedApp =
                docServiceImpl.getTargetApplicationInternal(applicationTree.getApplicationId());
            loadedApplications.put(searchedApp.getId(), searchedApp);
            CompiledSearch nextPrecompiledSearch =
                repoMan.compileSearchExpression(search, searchArguments,
                                                searchedApp, applicationTree);
            precompiledSearches.put(applicationTree, nextPrecompiledSearch);
            // A single non-default expression is enough to mark the whole search as not a
            // multi-application default search.
            if (!nextPrecompiledSearch.isDefaultSearch()) multiAppDefaultSearch = false;
        }
        // Secondly, trigger each compiled search off in a separate thread and
        // finally use the synchronized queue to figure out when each search is done and
        // collect the results into a list that can be combined together
        // Each thread will
        //  1) add results into a private list.  Once completed and before exiting
        //  2) wait on a synchronized queue as long as it takes to add to the results to a queue
        int threadCount = 0;
        Queue<SearchExecutionRunnable> finishedQueue = new LinkedList<SearchExecutionRunnable>();
        for (Search.ApplicationExpression applicationTree : search.getSearchExpressions())
        {
            CompiledSearch nextPrecompiledSearch = precompiledSearches.get(applicationTree);
            // Default searches are skipped unless every application's search is a default one
            if (!nextPrecompiledSearch.isDefaultSearch() || multiAppDefaultSearch)
            {
                ApplicationContext contextData = appsDefinitionManager.getApplicationContextData(applicationTree.getApplicationId());
                RepositoryManager repoMan = RepositoryManagerFactory.getInstance(contextData);
                // Session data is taken on the calling thread and handed to the worker, which
                // installs it in its own thread-local.
                SessionData sessionData = SessionContext.getSessionData();
                SearchExecutionRunnable ser =
                    new SearchExecutionRunnable(finishedQueue,sessionData, repoMan, nextPrecompiledSearch, applicationTree.getApplicationId());
                // One unpooled thread per application expression; threadCount counts how many
                // results must be collected.
                Thread thread = new Thread(ser);
                thread.start();
                ++threadCount;
            }
        }
        ArrayList<SearchExecutionRunnable> completedSearches = new ArrayList<SearchExecutionRunnable>();
        // Collects exactly threadCount finished runnables. Each worker queues itself even when it
        // fails, so this loop does not wait on a worker that threw.
        while(threadCount > 0)
        {
            SearchExecutionRunnable nextRunnable = null;
            synchronized(finishedQueue)
            {
                nextRunnable = finishedQueue.poll();
                // The loop guards against spurious wakeups and against notifications that arrive
                // before this thread waits.
                while(nextRunnable == null)
                {
                    // Wait until a finished search has been queued
                    finishedQueue.wait();
                    nextRunnable = finishedQueue.poll();
                }
            }
            completedSearches.add(nextRunnable);
            --threadCount;
        }
        List<Search.Result> results = new ArrayList<Search.Result>();
        boolean resultsTruncated = false;
        // Results are merged in completion order, not expression order. getResultingRows rethrows
        // the first worker error it meets, which ends the whole search.
        for (SearchExecutionRunnable nextRunnable : completedSearches)
        {
            Application searchedApp = loadedApplications.get(nextRunnable.getAppNameId().getId());
            Document.Permissions appDocPerms = new Document.Permissions(false);
            // When the application was not loaded, documents get Permissions(false).
            if(searchedApp != null)appDocPerms = searchedApp.getDocumentPermissions();
            Search.ResultSet resultSet = nextRunnable.getResultingRows();
            for (Search.Result nextResult: resultSet.getResults())
            {
               Document.Properties props = nextResult.getDocument().getProperties();
               props.setApplicationId(nextRunnable.getAppNameId().getId());
               // The expression's reference holds only the id once the search is prepared; the
               // loaded application gives the name.
               props.setApplicationName(searchedApp != null ? searchedApp.getName() : nextRunnable.getAppNameId().getName());
               nextResult.getDocument().setPermissions(appDocPerms);
               results.add(nextResult);
            }
            // The combined set counts as truncated when any single application's set was
            // truncated.
            resultsTruncated = resultsTruncated || resultSet.areResultsTruncated();
        }
        Search.ResultSet returnValue = new Search.ResultSet(results, search.getResultColumnTitles());
        returnValue.setAreResultsTruncated(resultsTruncated);
        //DMS: Increment the SEARCH_EXECUTIONS counter
        DMSActvityCounters.occurred(DMSActvityCounters.Counter.SEARCH_EXECUTIONS);
        return returnValue;
      }
      catch (ImagingException e)
      {
        // ImagingException is rethrown unchanged so it is not wrapped by the generic handler
        // below.
        throw e;
      }
      catch (Exception e)
      {
          // Other checked exceptions, including an InterruptedException from wait, are wrapped in
          // ImagingException.
          throw new ImagingException(SessionContext.getUserLocale(), e);
      }
    } finally
    {
      logger.log(Level.FINEST, "Exiting {0}", methodName);
    }
  }
  /**
   * Runs one compiled search on a worker thread and then queues itself on finishedQueue, which
   * also serves as the lock.
   */
  private static class SearchExecutionRunnable implements Runnable 
  {
    private SessionData sessionData;
    private RepositoryManager repositoryManager;
    private CompiledSearch compiledSearch;
    private Queue finishedQueue;
    private Search.ResultSet resultSet;
    private Throwable finishError;
    private NameId appNameId;

    SearchExecutionRunnable(
        Queue finishedQueue, SessionData sessionData, RepositoryManager repositoryManager, CompiledSearch compiledSearch, NameId appNameId)
    {
      this.sessionData = sessionData;
      this.finishedQueue = finishedQueue;
      this.repositoryManager = repositoryManager;
      this.compiledSearch = compiledSearch;
      this.appNameId = appNameId;
    }

    public NameId getAppNameId()
    {
      return appNameId;
    }

    /**
     * Call only after the runnable has been taken from the queue; the lock on the queue makes the
     * worker's writes visible here. A stored error is rethrown in place of results.
     */
    public Search.ResultSet getResultingRows() throws ImagingException
    {
      if(finishError != null)
      {
        if(finishError instanceof ImagingException)
            throw (ImagingException)finishError;
        else if (finishError instanceof RuntimeException)
            throw (RuntimeException)finishError;
        else
            throw new ImagingException(SessionContext.getUserLocale(), finishError);
      }
      return this.resultSet;
    }

    /**
     * Every Throwable is caught so the queue add below always happens; without it the collecting
     * loop would wait forever.
     */
    public void run()
    {
      try
      {
        SessionContext.getThreadLocal().set(sessionData);
        resultSet = repositoryManager.executeCompiledSearch(compiledSearch);
      }
      catch (ImagingException e)
      {
        finishError = e;
      }
      catch (Throwable t)
      {
        finishError = t;
      }
      // Even if there is an error add the result to the queue 
      synchronized(finishedQueue)
      {
        finishedQueue.add(this);
        // notify is enough because only the thread running executeSearch waits on this queue.
        finishedQueue.notify();
      }
    }
}
}
