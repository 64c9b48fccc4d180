package oracle.imaging;

import java.util.ArrayList;

/**
 * The values a field may take, in display order.
 */
public class PickList extends ArrayList<TypedValue> {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty; values are added through the ArrayList methods.
     */
    public PickList() {
    }
}
