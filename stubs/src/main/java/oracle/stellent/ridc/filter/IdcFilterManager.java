// Stand-in for the content server client library (RIDC): the filters registered with a client manager.
package oracle.stellent.ridc.filter;

import java.util.Map;
import java.util.TreeMap;

import oracle.stellent.ridc.filter.adapters.BeforeJaxwsServiceFilter;

/**
 * Keeps registered filters by order. The web service filters are only run by a web service
 * client, which this library does not offer, so they are kept but never called.
 */
public class IdcFilterManager {

    private final Map<Integer, BeforeJaxwsServiceFilter> filters = new TreeMap<Integer, BeforeJaxwsServiceFilter>();

    public synchronized void registerFilter(int order, BeforeJaxwsServiceFilter filter) throws IdcFilterException {
        filters.put(order, filter);
    }
}
