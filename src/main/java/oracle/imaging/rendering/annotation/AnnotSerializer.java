package oracle.imaging.rendering.annotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import oracle.external.annots.AnnotValidateException;
import oracle.imaging.RenderingException;

/**
 * Converts an annotation set to and from its XML form.
 */
public class AnnotSerializer {

    /**
     * Created on first use and shared by all instances. A JAXB context may be shared across
     * threads, but marshallers and unmarshallers may not, so those are made anew for each call.
     */
    private static JAXBContext context;

    /**
     * Synchronized so that concurrent first calls build only one context.
     */
    private static synchronized JAXBContext getContext() throws JAXBException {
        if (null == context) {
            context = JAXBContext.newInstance(AnnotationSet.class);
        }
        return context;
    }

    public InputStream serializeAnnotations(AnnotationSet annotations) throws RenderingException {
        try {
            Marshaller marshaller = getContext().createMarshaller();
            // The returned bytes are UTF-8, and whoever reads the stream must decode them as such.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(annotations, out);
            // The whole document is held in memory, so closing the returned stream releases
            // nothing.
            return new ByteArrayInputStream(out.toByteArray());
        } catch (JAXBException e) {
            throw new RenderingException("Annotations cannot be serialized: " + e.getMessage(), e);
        }
    }

    /**
     * Reads an annotation set; the stream is closed afterwards.
     *
     * @throws RenderingException whose cause is an AnnotValidateException when the stream holds no
     *         annotation set
     */
    public AnnotationSet deserializeAnnotationStream(InputStream annotStream) throws RenderingException {
        try {
            // DTDs and external entities are refused
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Reading through the factory set up above, rather than straight from the stream, is
            // what puts those two settings into effect. Unmarshalling to a declared type accepts
            // any root element name.
            return getContext().createUnmarshaller()
                               .unmarshal(factory.createXMLStreamReader(annotStream), AnnotationSet.class).getValue();
        } catch (JAXBException | XMLStreamException e) {
            // a document that is no annotation set fails validation
            AnnotValidateException invalid = new AnnotValidateException("Annotations cannot be read: " + e);
            // The validation exception becomes the cause, as the method's contract promises
            // callers.
            invalid.initCause(e);
            throw new RenderingException(invalid.getMessage(), invalid);
        } finally {
            try {
                annotStream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
