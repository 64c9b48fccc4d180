/*
 * Manages connection definitions, each referred to by a NameId. A SectionSet limits which parts of
 * a connection are read or written.
 */
package oracle.imaging;

import java.util.List;

/**
 * Manages repository and workflow connection definitions.
 */
public interface ConnectionService {
	NameId createConnection(Connection connection) throws ImagingException;

	void modifyConnection(Connection connection, Connection.SectionSet sectionSet) throws ImagingException;

	/**
	 * Lists only the connections that allow the given Ability.
	 */
	List<NameId> listConnections(Connection.Ability ability) throws ImagingException;

	Connection getConnection(NameId connNameId, Connection.SectionSet sectionSet) throws ImagingException;

	List<Connection> getConnections(List<NameId> connNameIds, Connection.SectionSet sectionSet)
			throws ImagingException;

	void deleteConnection(NameId connNameId) throws ImagingException;
}
