package oracle.imaging.render;

import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;

/**
 * The common interface for the RenderAgent stateless session bean. It's
 * the interface a RenderAgent user would program against.
 */
public interface RenderAgent {

  /**
   * Get the total pages for the session.
   * 
   * @return  The total number of pages for the current session.
   */	
  public int getTotalPages();

  /**
   * Get the page count for a document without doing a transformation.
   *
   * @param documentPath  The path to the document including the document
   *                      name to be converted.
   * @return  The page count of the document.
   * 
   * @throws ImagingException 
   */
  public int getTotalPages(String documentPath) throws ImagingException;
  
  /**
   * Translates a single page in a source document into a single page TIFF file.
   * 
   * @param documentPath   The path to the source document file.
   * @param pageNum        The page number to be translated. The page number is one based.
   * @return  The path to the resulting TIFF file. The unique name is fixed
   *          up in the path name.
   * @throws ImagingException 
   */
  public String performTranslation(String documentPath, int pageNum) 
  throws ImagingException;

  /**
   * Converts a document to a TIFF file.
   * Converts the entire document or a subset of pages.
   *
   * @param documentPath Source document name.
   * @param pages        The pages within the file to be converted or NULL or
   *                     empty if all pages are to be converted. Pages
   *                     are given as a 1 based page number.
   * @param withColor    TRUE if the TIFF file is to be in color format.
   * @return  The path to the resulting TIFF file. The unique names for the
   *          output pages are fixed up in the path name.
   * 
   * @throws ImagingException 
   * @throws RenderingException 
   */
  public String performTranslation(String documentPath, int[] pages, boolean withColor)
  throws ImagingException, RenderingException;
  
}
