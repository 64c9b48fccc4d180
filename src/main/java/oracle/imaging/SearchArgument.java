package oracle.imaging;

import java.io.Serializable;

/**
 * The value (and optionally the operator) given for a named search parameter
 * when a search is executed.
 */
public class SearchArgument implements Serializable {
	private static final long serialVersionUID = 1L;

	private String parameterName;
	private Search.Operator operatorValue;
	private SearchValue parameterValue;

	public SearchArgument() {
	}

	/**
	 * Leaves the operator null, so the parameter's default operator applies.
	 */
	public SearchArgument(String parameterName, SearchValue parameterValue) {
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	/** The operator to use; null keeps the parameter's default operator. */
	public Search.Operator getOperatorValue() {
		return operatorValue;
	}

	public void setOperatorValue(Search.Operator operatorValue) {
		this.operatorValue = operatorValue;
	}

	public SearchValue getParameterValue() {
		return parameterValue;
	}

	/**
	 * The value is kept as given; its type is whatever the caller built it with.
	 */
	public void setParameterValue(SearchValue parameterValue) {
		this.parameterValue = parameterValue;
	}
}
