/*
 * Turns public model objects into XML and back. objToStream and objToXml go through marshal, while
 * streamToObj and xmlToObj wrap their input in a StreamSource and go through unmarshal. Both paths
 * take their JAXBContext from one cache, keyed by class and shared by all threads, and every
 * JAXBException leaves as an ImagingException in the session user's locale.
 */
package oracle.imaging.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

/**
 * Writes objects of the public model (Application, Document, Search ...) to XML with JAXB and
 * reads them back. A class without a root element is written under an element named after it.
 */
public class Persistence {
    /**
     * A context is built once per class and reused for the life of the process; marshallers and
     * unmarshallers are made anew on each call.
     */
    private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private Persistence() {
    }

    private static JAXBContext getContext(Class<?> cls) throws JAXBException {
        // Two threads missing the same class may both build a context; the later put replaces the
        // earlier, and either one works.
        JAXBContext context = contexts.get(cls);
        if (context == null) {
            context = JAXBContext.newInstance(cls);
            contexts.put(cls, context);
        }
        return context;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void marshal(Object obj, Object out) throws ImagingException {
        try {
            Class cls = obj.getClass();
            Marshaller marshaller = getContext(cls).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            Object element = obj;
            if (!cls.isAnnotationPresent(XmlRootElement.class)) {
                String name = cls.getSimpleName();
                element = new JAXBElement(new QName(Character.toLowerCase(name.charAt(0)) + name.substring(1)), cls, obj);
            }
            // out must be a Writer or an OutputStream; any other type fails the cast.
            if (out instanceof Writer)
                marshaller.marshal(element, (Writer)out);
            else
                marshaller.marshal(element, (OutputStream)out);
        } catch (JAXBException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    private static Object unmarshal(StreamSource source, Class<?> cls) throws ImagingException {
        try {
            // Unmarshalling with a declared type accepts any root element name, which lets the
            // wrapped elements written above be read back; getValue unwraps the JAXBElement.
            return getContext(cls).createUnmarshaller().unmarshal(source, cls).getValue();
        } catch (JAXBException e) {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /** @return the object as UTF-8 XML */
    public static InputStream objToStream(Object obj) throws ImagingException {
        // The whole document is built in memory before the caller can read any of it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshal(obj, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** @return the object of the given class read from the XML stream (the stream is not closed) */
    public static Object streamToObj(InputStream in, Class<?> cls) throws ImagingException {
        return unmarshal(new StreamSource(in), cls);
    }

    public static String objToXml(Object obj) throws ImagingException {
        StringWriter out = new StringWriter();
        marshal(obj, out);
        return out.toString();
    }

    public static Object xmlToObj(String xml, Class<?> cls) throws ImagingException {
        return unmarshal(new StreamSource(new StringReader(xml)), cls);
    }
}
