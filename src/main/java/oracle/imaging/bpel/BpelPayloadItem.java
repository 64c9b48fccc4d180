/*
 * A node in a tree that describes one input field of a service operation payload. It holds the
 * field's id, name, namespace, type and occurrence bounds, plus an optional list of child nodes.
 * Whether a node counts as simple or complex depends only on whether that child list is null.
 * toString renders the node and all its descendants, indenting each level by one more tab.
 */
package oracle.imaging.bpel;

import java.util.List;

public class BpelPayloadItem {

    private String id;
    private String name;
    private String type;
    private int minOccurs;
    private int maxOccurs;
    /**
     * Starts as the empty string rather than null, so toString prints an empty NS unless a value
     * is set.
     */
    private String nameSpace = "";
    /**
     * Null marks a simple item. Setting any list, even an empty one, makes isComplexType return
     * true.
     */
    private List<BpelPayloadItem> complexItemParts = null;
    
    public BpelPayloadItem() {
    }

    public void setId(String anId) {
        this.id = anId;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setComplexItemParts(List<BpelPayloadItem> complexItemParts) {
        this.complexItemParts = complexItemParts;
    }

    public List<BpelPayloadItem> getComplexItemParts() {
        return complexItemParts;
    }
    
    public boolean isSimpleType()
    {
        return (complexItemParts==null);
    }
    
    public boolean isComplexType()
    {
        return !isSimpleType();
    }
    public boolean isArrayType()
    {
       // Only a bound above one counts as an array, so a bound of 1, 0 or a negative value is
       // treated as a single occurrence.
       return (maxOccurs > 1);
    }
    
    public boolean isRequired()
    {
        // A minOccurs of 0 marks the field optional. Any positive value makes it required.
        return (minOccurs > 0);
    }
    
    public String toString()
    {
        return toString("");
    }
    
    /**
     * Each field goes on its own line after the prefix. Children are rendered with the prefix plus
     * a tab, so a child of a top-level item prints with one tab and its own children with two.
     */
    public String toString(String prefix)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix + "Id: " + getId() + "\n");
        sb.append(prefix + "Name: " + getName() + "\n");
        sb.append(prefix + "NS: " + getNameSpace() + "\n");
        sb.append(prefix + "Min: " + getMinOccurs() + "\n");
        sb.append(prefix + "Max: " + getMaxOccurs() + "\n");
        sb.append(prefix + "Type: " + getType() + "\n");
        if (getComplexItemParts() != null)
        {
            for (BpelPayloadItem item : getComplexItemParts())
            {
                sb.append(item.toString(prefix + "\t"));
            }
        }
        
        return sb.toString();
    }
}
