/*
 * Carries a document plus the annotation security flags and page number for a cache lookup;
 * AnnotCacheLoader uses the flags when building the annotation cache id. Constructors that omit
 * the flags or page number leave them at 0, and the no-argument constructor leaves the document
 * null until setDocObject is called.
 */
package oracle.imaging.pagecache;

import oracle.imaging.Document;

public class PageCacheRequest {
  
  private Document docObject;
  private long annotationSecurityFlags;
  private int pageNumber;
  
  public PageCacheRequest() {}
  
  public PageCacheRequest(Document docObject) {
    this.docObject = docObject;
  }
  public PageCacheRequest(Document docObject, long securityFlags) {
    this.docObject = docObject;
    this.annotationSecurityFlags = securityFlags;
  }
  public PageCacheRequest(Document docObject, long securityFlags, int pageNumber){
    this.docObject = docObject;
    this.annotationSecurityFlags = securityFlags;
    this.pageNumber = pageNumber;
    
  }
  public void setDocObject(Document docObject) {
    this.docObject = docObject;
  }

  public Document getDocObject() {
    return docObject;
  }

  public void setAnnotationSecurityFlags(long annotationSecurityFlags) {
    this.annotationSecurityFlags = annotationSecurityFlags;
  }

  public long getAnnotationSecurityFlags() {
    return annotationSecurityFlags;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public int getPageNumber() {
    return pageNumber;
  }
}
