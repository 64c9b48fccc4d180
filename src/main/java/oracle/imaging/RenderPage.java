/*
 * Wraps the data of one rendered page in a DataHandler.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.activation.DataHandler;

/**
 * The content of one rendered page.
 */
public class RenderPage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so Java serialization drops the page data and a deserialized copy
	 * returns null.
	 */
	private transient DataHandler pageData;

	public DataHandler getPageData() {
		return pageData;
	}

	public void setPageData(DataHandler pageData) {
		this.pageData = pageData;
	}
}
