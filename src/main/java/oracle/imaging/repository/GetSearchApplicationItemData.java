package oracle.imaging.repository;

import oracle.imaging.Application;
import oracle.imaging.Search;

/**
 * What a repository needs to map a search field to its own column: the application searched and
 * either one of its field definitions or a document property.
 */
public class GetSearchApplicationItemData
{
    private Application selectedApp;
    /**
     * The constructor does not check that only one of field and property is set. Test field for
     * null before relying on property.
     */
    private Application.FieldDefinition field;
    private Search.Condition.Property property;

    /**
     * @param selectedApp the application searched
     * @param field the field searched, or null when a document property is searched
     * @param property the document property searched, or null when a field is searched
     */
    public GetSearchApplicationItemData(Application selectedApp, Application.FieldDefinition field,
                                        Search.Condition.Property property)
    {
        this.selectedApp = selectedApp;
        this.field = field;
        this.property = property;
    }

    public Application getSelectedApp()
    {
        return selectedApp;
    }

    public Application.FieldDefinition getField()
    {
        return field;
    }

    public Search.Condition.Property getProperty()
    {
        return property;
    }
}
