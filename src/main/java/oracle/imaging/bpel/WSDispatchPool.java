/*
 * Keeps reusable JAX-WS Dispatch objects in per-endpoint FIFO queues shared by all threads. poll
 * and push both lock the static map, so a dispatch taken by one caller is not handed to another.
 */
package oracle.imaging.bpel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

public class WSDispatchPool {
	
    static Map <String, Queue<Dispatch<Source> >> map = new HashMap <String, Queue<Dispatch<Source> >>();

    /**
     * A null part becomes the text null when concatenated, so a missing client policy still forms
     * its own key.
     */
    private static String getKey(String wsdlUrl, String portName, String clientPolicy) {
        return wsdlUrl + "," + portName + "," + clientPolicy;
    }
    /**
     * Returns null when the key has no queue yet or its queue is empty.
     */
    public static Dispatch<Source> poll(String wsdlUrl, String portName, String clientPolicy){
    	
        Dispatch<Source> dispatch = null;
    	synchronized (map) {     		
            String key = getKey(wsdlUrl, portName, clientPolicy);
    		if (map.containsKey(key)){
                Queue <Dispatch <Source> > queue = map.get(key);
                dispatch = queue.poll();
    		}
		}

        return dispatch;		
	}

    public static void push(Dispatch<Source> dispatch, String wsdlUrl, String portName, String clientPolicy){
    	
    	synchronized (map) {
            Queue <Dispatch <Source> > queue = null;
        	String key = getKey(wsdlUrl, portName, clientPolicy); 
    		if (map.containsKey(key)){
                queue = map.get(key);
    		}else{
    			// Since we don't need priority, a plain FIFO LinkedList will do
                queue = new LinkedList <Dispatch <Source> >();
                map.put(key, queue);
    		}
    		queue.add(dispatch);
		}
	}	

}
