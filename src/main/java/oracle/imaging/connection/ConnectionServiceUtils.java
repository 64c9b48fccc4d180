/*
 * Helpers for the connection service that check which sections a request names, trim a loaded
 * connection to the requested sections, and build the merged connection for a modify. A modify
 * calls validateSectionSet with forModify true before mergeSections combines the caller's sections
 * with the stored connection. A read validates with forModify false and then runs copySections on
 * the retrieved connection.
 */
package oracle.imaging.connection;

import java.util.EnumSet;
import java.util.Set;

import oracle.imaging.Connection;
import oracle.imaging.Connection.SectionFlag;
import oracle.imaging.Connection.SectionSet;
import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

public class ConnectionServiceUtils
{
  /**
   * Sections a caller may read but not send in a modify request.
   */
  public static final EnumSet<Connection.SectionFlag> READONLY_SECTIONS = 
                              EnumSet.of( SectionFlag.HISTORY, SectionFlag.PERMISSIONS );

  /**
   * Verify the section set.  
   *  - Ensure the set is not empty
   *  - If the operation is modify - all sections need to be modifiable 
   *    
   * @param sectionSet
   * @param forModify - indicating whether the sectionSet is used to modify
   * or extract a connection.
   * @throws ImagingException
   */
  public void validateSectionSet( SectionSet sectionSet, boolean forModify ) 
                throws ImagingException
  {
    // A null or empty set is rejected for both reads and modifies with TCM-00008.
    if( sectionSet == null || sectionSet.size() == 0 )
      throw new ImagingException( SessionContext.getUserLocale(), "TCM-00008" );
  
    //if being used to modify the connection, check if trying to modify a read-only
    //section.
    if( forModify && sectionSet.size() < EnumSet.allOf( SectionFlag.class ).size() )
    {
      // The read-only check runs only when the set lacks at least one flag, so a set naming every
      // flag passes. For example, {NAME, HISTORY} for a modify fails here on HISTORY.
      for( SectionFlag section : READONLY_SECTIONS )
        if( sectionSet.contains( section ))
        {
          // The offending section's name is passed as the message argument.
          throw new ImagingException( SessionContext.getUserLocale(), 
                      "TCM-00029", new String[]{ section.toString() } );
        }
    }
  }

  /**
   * NAME and DESCRIPTION are never cleared; every other section not in the set is nulled so the
   * caller gets only what it asked for.
   */
  protected void copySections( Connection conn, SectionSet sectionSet ) throws ImagingException
  {
    if( !sectionSet.contains( SectionFlag.PROPERTIES ))
      conn.setProperties( null );
    if( !sectionSet.contains( SectionFlag.DETAILS ))
      conn.setDetails( null );
    if( !sectionSet.contains( SectionFlag.PERMISSIONS ))
      conn.setPermissions( null );
    if( !sectionSet.contains( SectionFlag.SECURITY ))
      conn.setSecurity( null );
    if( !sectionSet.contains( SectionFlag.HISTORY ))
      conn.setHistory( null );
  }

  protected Connection mergeSections( Connection newConn, 
          Connection existingConn, SectionSet sectionSet )
  {
    // The merged connection always keeps the stored ID, whatever ID the caller sent.
    Connection mergedConn = new Connection( existingConn.getId() );
    if( sectionSet.contains( SectionFlag.NAME ))
      mergedConn.setName( newConn.getName() );
    else
      mergedConn.setName( existingConn.getName() );
    
    if( sectionSet.contains( SectionFlag.DESCRIPTION ))
      mergedConn.setDescription( newConn.getDescription() );
    else
      mergedConn.setDescription( existingConn.getDescription() );
    
    if( sectionSet.contains( SectionFlag.PROPERTIES ))
      mergedConn.setProperties( newConn.getProperties() );
    else
      mergedConn.setProperties( existingConn.getProperties() );

    if( sectionSet.contains( SectionFlag.DETAILS ))
      mergedConn.setDetails( newConn.getDetails() );
    else
      mergedConn.setDetails( existingConn.getDetails() );
    
    //remove possible value that should only be part of the persisted object
    if (mergedConn.getDetails() != null) {
      // The key match is case-insensitive, so "repository.ucm.version" is removed too.
      final String CONNECTION_REPOSITORY_UCM_VERSION_KEY = "repository.UCM.version";
      Connection.Details details = mergedConn.getDetails();
      Set<String> detailKeys = details.keySet();
      for (String detailKey : detailKeys) {
        if (detailKey.compareToIgnoreCase(CONNECTION_REPOSITORY_UCM_VERSION_KEY) == 0) {
          detailKeys.remove(detailKey);
          // Only the first match is removed, and the loop stops right after removing from the set
          // it is iterating.
          break;
        }
      }
    }
    
    if( sectionSet.contains( SectionFlag.SECURITY ))
      mergedConn.setSecurity( newConn.getSecurity() );
    else
      mergedConn.setSecurity( existingConn.getSecurity() );
    
    if( sectionSet.contains( SectionFlag.HISTORY ))
      mergedConn.setHistory( newConn.getHistory() );
    else
      mergedConn.setHistory( existingConn.getHistory() );

    return mergedConn;
  }
}
