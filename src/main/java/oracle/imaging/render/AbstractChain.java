package oracle.imaging.render;

import oracle.imaging.ImagingException;

/**
 * The abstract class for all chain components. A chain component processes a stream of data and does some transformation.
 * A chain has to be linked with another component to be useful.
 */
public abstract class AbstractChain
{
  /**
   * This records whether addToChain was ever called, not whether link is non-null. Passing null to
   * addToChain still makes hasLink() return true.
   */
  private boolean hasLink = false;

  /** The next chain component in the pipeline. */
  protected AbstractChain link;

  /**
   * Method that takes the input pay load, does some processing and passes it on the link component in the chain. This
   * method is invoked repeatedly until it returns <code>null</code>. A null returned means that this chain component
   * is done processing.
   *
   * @param pload The input payload
   * @return The payload to be passed onto the next chain component in the pipeline.
   * @throws ImagingException
   */
  public abstract RenderPayload processAndPassItOn(RenderPayload pload) throws ImagingException;

  /**
   * Add the linked component to the chain
   *
   * @param link The link component.
   * @return The argument <code>link</code> component passed.
   */
  public AbstractChain addToChain(AbstractChain link) {
    // Returning the argument lets links be chained, as in a.addToChain(b).addToChain(c), giving a
    // -> b -> c.
    this.link = link;
    hasLink = true;
    return link;
  }

  /**
   * Get the linked component.
   *
   * @return Returns the {@link #link}.
   */
  public AbstractChain getLink() {
    return link;
  }

  /**
   * Checks if it has a linked component.
   *
   * @return Returns if it has a linked component or not.
   */
  public boolean hasLink() {
    return hasLink;
  }
}
