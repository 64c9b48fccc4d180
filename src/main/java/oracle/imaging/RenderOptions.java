package oracle.imaging;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * What a page rendering is asked for: page, output format, fit, scale,
 * rotation, bounding rectangle and whether annotations are burned in.
 */
public class RenderOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Output image formats; NATIVE keeps the stored format. */
	public enum OutputFormat {
		NATIVE, TIFF, JPEG, PNG, GIF
	}

	/** How the page is sized: by the scale factor or to the bounding rectangle. */
	public enum FitMode {
		FITSCALE, FITBEST, FITWIDTH, FITHEIGHT
	}

	/** Rotation of the output; PAGE follows the page's own orientation. */
	public enum RotationStop {
		ZERO, NINETY, ONE_EIGHTY, TWO_SEVENTY, PAGE
	}

	/** Output of a whole-document rendition. */
	public enum RenditionOutput {
		TIFF, ORIGINALORTIFF
	}

	/**
	 * The default is the first page, so page numbers count from 1.
	 */
	private int pageNumber = 1;
	/**
	 * PNG unless another format is set.
	 */
	private OutputFormat format = OutputFormat.PNG;
	private FitMode fitMode = FitMode.FITSCALE;
	/**
	 * 100 percent means actual size; the other fit modes size to the bounding rectangle instead.
	 */
	private int scaleFactor = 100;
	private RotationStop rotation = RotationStop.ZERO;
	/**
	 * Null by default; set it before choosing a fit mode that sizes to the rectangle.
	 */
	private Rectangle boundRect;
	/**
	 * Annotations are burned in unless turned off.
	 */
	private boolean withAnnotations = true;
	private String requestURL;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public OutputFormat getFormat() {
		return format;
	}

	public void setFormat(OutputFormat format) {
		this.format = format;
	}

	public FitMode getFitMode() {
		return fitMode;
	}

	public void setFitMode(FitMode fitMode) {
		this.fitMode = fitMode;
	}

	/** Scale in percent, used with FITSCALE. */
	public int getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(int scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public RotationStop getRotation() {
		return rotation;
	}

	public void setRotation(RotationStop rotation) {
		this.rotation = rotation;
	}

	public Rectangle getBoundRect() {
		return boundRect;
	}

	public void setBoundRect(Rectangle boundRect) {
		this.boundRect = boundRect;
	}

	public boolean getWithAnnotations() {
		return withAnnotations;
	}

	public void setWithAnnotations(boolean withAnnotations) {
		this.withAnnotations = withAnnotations;
	}

	/** The request that asked for the rendering, for logging. */
	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
}
