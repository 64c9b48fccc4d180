package oracle.imaging.importexport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import oracle.imaging.Connection;

/**
 * A connection definition read from an XML file (the JAXB form of a Connection), as the
 * connection commands take it.
 */
public class ConnectionFile
{
    private Connection connection;

    private ConnectionFile(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Reads the connection file.
     *
     * @param fileName path of the file
     * @throws IOException when the file cannot be read
     * @throws JAXBException when the file holds no connection
     */
    public static ConnectionFile getInstance(String fileName) throws IOException, JAXBException
    {
        File file = new File(fileName);
        // A directory and a missing path both fail here, as FileNotFoundException, which is an
        // IOException.
        if (!file.isFile())
        {
            throw new FileNotFoundException(fileName);
        }
        JAXBContext jaxbContext = JAXBContext.newInstance(Connection.class);
        // Giving the declared type binds the root element to Connection whatever its name;
        // getValue unwraps the JAXBElement.
        Connection connection = jaxbContext.createUnmarshaller().unmarshal(new StreamSource(file), Connection.class).getValue();
        return new ConnectionFile(connection);
    }

    public Connection getConnection()
    {
        return connection;
    }
}
