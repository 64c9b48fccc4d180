/*
 * Keeps a search definition in two forms: a transient object view that callers and XML use, and
 * flat row lists that JPA persists. buildRows flattens parameters, result columns and each
 * application's condition tree into ParameterRow, ColumnRow and NodeRow lists before persisting.
 * buildSections reverses this after loading, so a field added on one side must also be added on
 * the other. Condition trees are stored as rows that point at their children by position in
 * nodeRows, and toNode follows those positions back into Condition and Conjunction objects.
 * SectionSet picks parts of a definition, and Result and ResultSet carry what a run returns.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A search: the result columns it shows, the condition tree it applies to each of its
 * applications, and the parameters a caller fills in when running it.
 * <p>
 * Parameters, result columns and condition trees are stored as rows of SEARCH_PARAMETER,
 * SEARCH_COLUMN and SEARCH_NODE per search version; the rows are built before storing and the
 * trees rebuilt after loading. Search values are stored as their type's position
 * (SEARCHVALUETYPE) and their text; FIELD_TYPE is the field type the value type compares with.
 */
@Entity(name = "Search")
@DiscriminatorValue("SEARCH")
@XmlRootElement(name = "search")
@XmlType(name = "search")
@XmlAccessorType(XmlAccessType.FIELD)
public class Search extends Definition {
    private static final long serialVersionUID = 1L;

    public enum SectionFlag {
        NAME,
        DESCRIPTION,
        PROPERTIES,
        PARAMETERS,
        RESULT_COLUMNS,
        EXPRESSIONS,
        SECURITY,
        PERMISSIONS,
        HISTORY
    }

    public enum Ability {
        VIEW,
        MANAGE
    }

    /**
     * Serves both conjunctions (AND, OR, NOT) and conditions (the comparisons). Rows store
     * operators by name, so constants may be reordered but renaming one breaks stored searches.
     */
    @XmlType(name = "searchOperator")
    public enum Operator {
        AND,
        OR,
        NOT,
        BEGINS_WITH,
        ENDS_WITH,
        CONTAINS,
        EQUAL_TEXT,
        EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        NOT_EQUAL,
        NOT_EQUAL_TEXT
    }

    /**
     * Embedded, so maxRows is stored as MAX_ROWS in the search's own row rather than in a separate
     * table.
     */
    @Embedded
    private Properties properties;

    /**
     * The transient fields hold the object view. JPA never writes them directly, only through the
     * row lists that buildRows derives from them.
     */
    @Transient
    private List<ParameterDefinition> parameterDefinitions;

    @Transient
    private List<ResultColumn> resultColumns;

    @Transient
    private List<ApplicationExpression> searchExpressions;

    /**
     * Loaded eagerly so the rows are present when buildSections runs after loading. Rows are keyed
     * by search id and version, so each stored version keeps its own parameters, and
     * PARAMETER_ORDER keeps the list order.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SEARCH_PARAMETER", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "SEARCH_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "SEARCH_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "PARAMETER_ORDER")
    @XmlTransient
    private List<ParameterRow> parameterRows;

    /**
     * Holds one row per selected field of each column, plus a placeholder row for a column without
     * fields. ROW_ORDER keeps columns and their fields in sequence.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SEARCH_COLUMN", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "SEARCH_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "SEARCH_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "ROW_ORDER")
    @XmlTransient
    private List<ColumnRow> columnRows;

    /**
     * ROW_ORDER restores rows to the positions buildRows gave them. This is what keeps the
     * LEFT_NODE and RIGHT_NODE row numbers valid after loading.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SEARCH_NODE", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT), joinColumns = {
        @JoinColumn(name = "SEARCH_ID", referencedColumnName = "DEFINITION_ID"),
        @JoinColumn(name = "SEARCH_VERSION", referencedColumnName = "DEFINITION_VERSION") })
    @OrderColumn(name = "ROW_ORDER")
    @XmlTransient
    private List<NodeRow> nodeRows;

    public Search() {
    }

    /**
     * Reports SEARCHES as the system security area of this kind of definition.
     */
    @Override
    public SystemSecurity.SystemArea getDefinitionSecurityArea() {
        return SystemSecurity.SystemArea.SEARCHES;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public void setParameterDefinitions(List<ParameterDefinition> parameterDefinitions) {
        this.parameterDefinitions = parameterDefinitions;
    }

    /**
     * Creates the list on first use, so a search built with the no-argument constructor can be
     * filled one parameter at a time.
     */
    public void addParameterDefinition(ParameterDefinition parameterDefinition) {
        if (parameterDefinitions == null) {
            parameterDefinitions = new ArrayList<ParameterDefinition>();
        }
        parameterDefinitions.add(parameterDefinition);
    }

    public List<ResultColumn> getResultColumns() {
        return resultColumns;
    }

    public void setResultColumns(List<ResultColumn> resultColumns) {
        this.resultColumns = resultColumns;
    }

    public List<ApplicationExpression> getSearchExpressions() {
        return searchExpressions;
    }

    public void setSearchExpressions(List<ApplicationExpression> searchExpressions) {
        this.searchExpressions = searchExpressions;
    }

    /**
     * Creates the list lazily in the same way as addParameterDefinition, here for application
     * expressions.
     */
    public void addApplicationExpression(ApplicationExpression applicationExpression) {
        if (searchExpressions == null) {
            searchExpressions = new ArrayList<ApplicationExpression>();
        }
        searchExpressions.add(applicationExpression);
    }

    /**
     * Copies the sections of another search into this one (the lists themselves are shared).
     */
    protected void copyFrom(Search search) {
        // The row lists are not copied; buildRows rebuilds them from the shared sections when this
        // search is persisted.
        setId(search.getId());
        setName(search.getName());
        setDescription(search.getDescription());
        setSecurity(search.getSecurity());
        setPermissions(search.getPermissions());
        setHistory(search.getHistory());
        properties = search.properties;
        parameterDefinitions = search.parameterDefinitions;
        resultColumns = search.resultColumns;
        searchExpressions = search.searchExpressions;
    }

    /**
     * Runs before persisting. Each row list is replaced by a fresh list even when its section is
     * null, so a missing section is stored as no rows and comes back from loading as an empty
     * list.
     */
    @PrePersist
    void buildRows() {
        parameterRows = new ArrayList<ParameterRow>();
        if (parameterDefinitions != null) {
            for (ParameterDefinition parameter : parameterDefinitions) {
                parameterRows.add(new ParameterRow(parameter));
            }
        }
        columnRows = new ArrayList<ColumnRow>();
        if (resultColumns != null) {
            // Example: a column titled A with fields f1 and f2, followed by a column titled B with
            // no fields, gives rows (0, A, f1), (0, A, f2) and (1, B, none). The column index and
            // title repeat on every row of a column.
            for (int column = 0; column < resultColumns.size(); column++) {
                ResultColumn resultColumn = resultColumns.get(column);
                boolean empty = true;
                if (resultColumn.selectedFields != null) {
                    for (SelectedField field : resultColumn.selectedFields) {
                        // Null entries are skipped, so a column whose list holds only nulls counts
                        // as empty and gets the placeholder row.
                        if (field != null) {
                            columnRows.add(new ColumnRow(column, resultColumn.columnTitle, field));
                            empty = false;
                        }
                    }
                }
                // The placeholder keeps a fieldless column, and its title, across storage;
                // buildSections creates the column from it but adds no field.
                if (empty) {
                    columnRows.add(new ColumnRow(column, resultColumn.columnTitle, null));
                }
            }
        }
        nodeRows = new ArrayList<NodeRow>();
        if (searchExpressions != null) {
            // Each expression writes its EXPRESSION row first and then its tree. Example:
            // expression 0 with AND(c1, c2) and expression 1 with one condition c3 give rows 0
            // E(left 1), 1 J(left 2, right 3), 2 C, 3 C, 4 E(left 5), 5 C. Row numbers count
            // across all expressions, not per expression.
            for (int expression = 0; expression < searchExpressions.size(); expression++) {
                ApplicationExpression applicationExpression = searchExpressions.get(expression);
                NodeRow root = new NodeRow(expression, applicationExpression.applicationId);
                nodeRows.add(root);
                // left is set afterwards because the tree's root row number is known only once it
                // is appended; a null tree leaves -1.
                root.left = addNodeRows(expression, applicationExpression.searchTree);
            }
        }
    }

    /**
     * Adds the rows of a tree, depth first; returns the row number of its root, -1 for none.
     */
    private int addNodeRows(int expression, Node node) {
        if (node == null) {
            return -1;
        }
        NodeRow row = new NodeRow(expression, node);
        // The row number is taken before the children are appended. A parent therefore precedes
        // its subtrees (pre-order), and its children get larger numbers.
        int rowNumber = nodeRows.size();
        nodeRows.add(row);
        // Only conjunctions recurse. A missing operand, such as the right side of a NOT, yields -1
        // for that side.
        if (!node.isLeaf()) {
            row.left = addNodeRows(expression, node.getLeftOperand());
            row.right = addNodeRows(expression, node.getRightOperand());
        }
        return rowNumber;
    }

    /**
     * Runs after loading and replaces the object view with lists rebuilt from the rows; every
     * section depends on the rows keeping their stored order.
     */
    @PostLoad
    void buildSections() {
        parameterDefinitions = new ArrayList<ParameterDefinition>();
        for (ParameterRow row : parameterRows) {
            parameterDefinitions.add(row.toParameterDefinition());
        }
        resultColumns = new ArrayList<ResultColumn>();
        for (ColumnRow row : columnRows) {
            // Relies on rows sorted by column index with no gaps, as buildRows writes them. The
            // first row of each column creates it with that row's title, and later rows of the
            // same column only add fields.
            if (row.column >= resultColumns.size()) {
                ResultColumn resultColumn = new ResultColumn();
                resultColumn.columnTitle = row.columnTitle;
                resultColumns.add(resultColumn);
            }
            // Skips the placeholder row of an empty column. A selected field with no application,
            // field or property looks the same, so it is likewise not restored.
            if (row.applicationId != null || row.fieldId != null || row.property != null) {
                resultColumns.get(row.column).selectedFields.add(row.toSelectedField());
            }
        }
        searchExpressions = new ArrayList<ApplicationExpression>();
        // Only EXPRESSION rows start a tree; conjunction and condition rows are reached from there
        // through the left and right row numbers.
        for (NodeRow row : nodeRows) {
            if (NodeRow.EXPRESSION.equals(row.nodeType)) {
                searchExpressions.add(new ApplicationExpression(nameId(row.applicationId, row.applicationName),
                                                                toNode(row.left)));
            }
        }
    }

    /**
     * Rebuilds the subtree whose root is at the given row number. -1 yields null, the value
     * addNodeRows records for a missing operand.
     */
    private Node toNode(int rowNumber) {
        if (rowNumber < 0) {
            return null;
        }
        // Any row that is not a conjunction is read as a condition. The recursion depth equals the
        // tree's depth.
        NodeRow row = nodeRows.get(rowNumber);
        if (NodeRow.CONJUNCTION.equals(row.nodeType)) {
            return new Conjunction(toNode(row.left), row.operator, toNode(row.right));
        }
        // The fields are copied back one for one from the columns that NodeRow(int, Node) writes
        // for a condition.
        Condition condition = new Condition();
        condition.fieldDefinition = nameId(row.fieldId, row.fieldName);
        condition.property = row.property;
        condition.searchOperator = row.operator;
        condition.parameterName = row.parameterName;
        condition.searchValue = toSearchValue(row.searchValueType, row.searchValue);
        return condition;
    }

    /**
     * Returns null only when both columns are null. Example: id 0 with name x gives a NameId named
     * x whose getId is 0, the same as an unknown id, so a name-only reference survives the round
     * trip through id().
     */
    private static NameId nameId(Long id, String name) {
        if (id == null && name == null) {
            return null;
        }
        NameId nameId = new NameId(name);
        if (id != null) {
            nameId.setId(id);
        }
        return nameId;
    }

    /**
     * Stores 0, not null, for a reference that has only a name, because getId reports a missing id
     * as 0.
     */
    private static Long id(NameId nameId) {
        return nameId == null ? null : Long.valueOf(nameId.getId());
    }

    /**
     * Stores the type by its position in SearchValue.Type, which toSearchValue reads back.
     * Inserting or reordering constants there changes the meaning of rows already stored.
     */
    private static Integer valueTypeOf(SearchValue value) {
        return value == null || value.getSearchValueType() == null ? null
            : Integer.valueOf(value.getSearchValueType().ordinal());
    }

    /**
     * Maps the value type to the name of the field type it compares with. Relative dates map like
     * their absolute forms, and any unlisted type gives TEXT. Example: a RELATIVEDATE value is
     * stored with FIELD_TYPE DATE.
     */
    private static String fieldTypeOf(SearchValue value) {
        if (value == null || value.getSearchValueType() == null) {
            return null;
        }
        switch (value.getSearchValueType()) {
        case NUMBER:
            return FieldType.NUMBER.name();
        case DECIMAL:
            return FieldType.DECIMAL.name();
        case DATE:
        case RELATIVEDATE:
            return FieldType.DATE.name();
        case DATETIME:
        case RELATIVEDATETIME:
            return FieldType.DATETIME.name();
        default:
            return FieldType.TEXT.name();
        }
    }

    /**
     * A null type means no value, whatever the text column holds. An ordinal outside the enum's
     * range makes the array lookup throw ArrayIndexOutOfBoundsException.
     */
    private static SearchValue toSearchValue(Integer valueType, String value) {
        if (valueType == null) {
            return null;
        }
        return new SearchValue(SearchValue.Type.values()[valueType.intValue()], value);
    }

    /**
     * Selects sections of a search.
     */
    public static class SectionSet extends BaseSectionSet<SectionFlag> {
        private static final long serialVersionUID = 1L;

        /**
         * Private, so sets come only from the three factory methods below.
         */
        private SectionSet(EnumSet<SectionFlag> sections) {
            super(sections);
        }

        public static SectionSet of(SectionFlag... flags) {
            return new SectionSet(setOf(SectionFlag.class, flags));
        }

        public static SectionSet all() {
            return new SectionSet(EnumSet.allOf(SectionFlag.class));
        }

        public static SectionSet allExcept(SectionFlag... flags) {
            return new SectionSet(setExcept(SectionFlag.class, flags));
        }
    }

    /**
     * General settings of a search: the most rows it returns (0 for the system maximum).
     */
    @Embeddable
    @XmlType(name = "searchProperties")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Properties implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "MAX_ROWS")
        private int maxRows;

        public Properties() {
        }

        public int getMaxRows() {
            return maxRows;
        }

        public void setMaxRows(int maxRows) {
            this.maxRows = maxRows;
        }
    }

    /**
     * A value the caller of a search may supply, referenced by name from conditions. A
     * parameter may offer the values of an application field's pick list.
     */
    @XmlType(name = "parameterDefinition")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParameterDefinition implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private NameId picklistApplication;
        private NameId picklistField;
        /**
         * The pick list values are not part of ParameterRow, so they are not stored with the
         * search. Only the application and field they come from are stored; the values are set
         * through setPicklist.
         */
        private PickList picklist;
        private Operator defaultOperator;
        /**
         * Starts as an empty list so toParameterDefinition can add operators without a null check.
         */
        private List<Operator> possibleOperators = new ArrayList<Operator>();
        private SearchValue defaultValue;
        private boolean readOnly;
        private boolean required;

        public ParameterDefinition() {
        }

        public String getName() {
            return name;
        }

        public NameId getPicklistApplication() {
            return picklistApplication;
        }

        public NameId getPicklistField() {
            return picklistField;
        }

        public void setPicklist(PickList picklist) {
            this.picklist = picklist;
        }

        public Operator getDefaultOperator() {
            return defaultOperator;
        }

        public List<Operator> getPossibleOperators() {
            return possibleOperators;
        }

        public SearchValue getDefaultValue() {
            return defaultValue;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * A column of the result list: its title and, per application, the field or document
     * property shown in it.
     */
    @XmlType(name = "resultColumn")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ResultColumn implements Serializable {
        private static final long serialVersionUID = 1L;

        private String columnTitle;
        /**
         * Starts non-null so buildSections can add fields to a column it has just created.
         */
        private List<SelectedField> selectedFields = new ArrayList<SelectedField>();

        public ResultColumn() {
        }

        public String getColumnTitle() {
            return columnTitle;
        }

        public List<SelectedField> getSelectedFields() {
            return selectedFields;
        }
    }

    /**
     * The field (or document property) of one application shown in a result column.
     */
    @XmlType(name = "selectedField")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SelectedField implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Stored by name in ColumnRow.property, so constants may be reordered but renaming one
         * breaks stored columns.
         */
        @XmlType(name = "selectedFieldProperty")
        public enum DocumentProperty {
            DOCUMENT_ID,
            CREATE_DATE,
            CREATED_BY_NAME,
            SIZE,
            BATCHID
        }

        private NameId applicationId;
        private NameId fieldId;
        private DocumentProperty property;

        public SelectedField() {
        }

        public NameId getApplicationId() {
            return applicationId;
        }

        public void setApplicationId(NameId applicationId) {
            this.applicationId = applicationId;
        }

        public NameId getFieldId() {
            return fieldId;
        }

        public void setFieldId(NameId fieldId) {
            this.fieldId = fieldId;
        }

        public DocumentProperty getProperty() {
            return property;
        }
    }

    /**
     * The condition tree a search applies to one application; a null tree selects all
     * documents of the application.
     */
    @XmlType(name = "applicationExpression")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApplicationExpression implements Serializable {
        private static final long serialVersionUID = 1L;

        private NameId applicationId;
        private Node searchTree;

        public ApplicationExpression() {
        }

        public ApplicationExpression(NameId applicationId, Node searchTree) {
            this.applicationId = applicationId;
            this.searchTree = searchTree;
        }

        public NameId getApplicationId() {
            return applicationId;
        }

        public Node getSearchTree() {
            return searchTree;
        }
    }

    /**
     * A node of a condition tree: a condition (a leaf) or a conjunction of two subtrees.
     */
    @XmlType(name = "node")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({ Condition.class, Conjunction.class })
    public abstract static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        // Decides how NodeRow stores a node. A leaf must be a Condition and a non-leaf a
        // Conjunction, because NodeRow casts on this flag alone.
        public abstract boolean isLeaf();

        // Leaves inherit these null operands; addNodeRows asks only non-leaf nodes for them.
        public Node getLeftOperand() {
            return null;
        }

        public Node getRightOperand() {
            return null;
        }
    }

    /**
     * Joins two subtrees with AND or OR; NOT negates its left operand.
     */
    @XmlType(name = "conjunction")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Conjunction extends Node {
        private static final long serialVersionUID = 1L;

        private Node leftOperand;
        private Operator operator;
        private Node rightOperand;

        public Conjunction() {
        }

        public Conjunction(Node leftOperand, Operator operator, Node rightOperand) {
            this.leftOperand = leftOperand;
            this.operator = operator;
            this.rightOperand = rightOperand;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public Node getLeftOperand() {
            return leftOperand;
        }

        @Override
        public Node getRightOperand() {
            return rightOperand;
        }

        public Operator getOperator() {
            return operator;
        }
    }

    /**
     * Compares an application field, or a document property, with a value: the value of the
     * named parameter when the caller supplies one, else the search value of the condition.
     */
    @XmlType(name = "condition")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Condition extends Node {
        private static final long serialVersionUID = 1L;

        /**
         * Stored by name in NodeRow.property; like the other stored enums, constants may be
         * reordered but not renamed.
         */
        @XmlType(name = "conditionProperty")
        public enum Property {
            BATCHID,
            CREATE_DATE,
            CREATED_BY_NAME,
            DOCUMENT_CONTENT
        }

        private NameId fieldDefinition;
        private Property property;
        private Operator searchOperator;
        private String parameterName;
        /**
         * Stored as type position plus the text from getStringValue. Loading passes both back to
         * the SearchValue constructor.
         */
        private SearchValue searchValue;

        public Condition() {
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        public NameId getFieldDefinition() {
            return fieldDefinition;
        }

        public void setFieldDefinition(NameId fieldDefinition) {
            this.fieldDefinition = fieldDefinition;
        }

        /**
         * True when the condition is on a document property rather than on a field.
         */
        public boolean isProperty() {
            return property != null;
        }

        public Property getProperty() {
            return property;
        }

        public Operator getSearchOperator() {
            return searchOperator;
        }

        public String getParameterName() {
            return parameterName;
        }

        public SearchValue getSearchValue() {
            return searchValue;
        }
    }

    /**
     * One row of a search result: the document and the values of the result columns.
     */
    @XmlType(name = "searchResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;

        private Document document;
        private List<TypedValue> columnValues;

        public Result() {
        }

        public Result(Document document, List<TypedValue> columnValues) {
            this.document = document;
            this.columnValues = columnValues;
        }

        public Document getDocument() {
            return document;
        }

        public List<TypedValue> getColumnValues() {
            return columnValues;
        }
    }

    /**
     * The rows found by a search, with the column titles; truncated when the row limit was
     * reached.
     */
    @XmlType(name = "searchResultSet")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ResultSet implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Result> results;
        private List<String> columnTitles;
        /**
         * Defaults to false; no constructor sets it, only setAreResultsTruncated.
         */
        private boolean resultsTruncated;

        public ResultSet() {
        }

        /**
         * Leaves the column titles null.
         */
        public ResultSet(List<Result> results) {
            this.results = results;
        }

        public ResultSet(List<Result> results, List<String> columnTitles) {
            this.results = results;
            this.columnTitles = columnTitles;
        }

        public List<Result> getResults() {
            return results;
        }

        public List<String> getColumnTitles() {
            return columnTitles;
        }

        public boolean areResultsTruncated() {
            return resultsTruncated;
        }

        public void setAreResultsTruncated(boolean resultsTruncated) {
            this.resultsTruncated = resultsTruncated;
        }
    }

    /**
     * Stored form of a parameter definition (table SEARCH_PARAMETER).
     */
    @Embeddable
    static class ParameterRow implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "NAME", length = 255)
        String name;

        /**
         * Application and field references are split into id and name columns and rejoined by
         * nameId on load, so either part may be absent.
         */
        @Column(name = "PICKLIST_APP_ID")
        Long picklistApplicationId;

        @Column(name = "PICKLIST_APP_NAME", length = 200)
        String picklistApplicationName;

        @Column(name = "PICKLIST_FIELD_ID")
        Long picklistFieldId;

        @Column(name = "PICKLIST_FIELD_NAME", length = 50)
        String picklistFieldName;

        @Column(name = "DEFAULT_OPERATOR", length = 30)
        @Enumerated(EnumType.STRING)
        Operator defaultOperator;

        // Names of the possible operators, separated by commas.
        @Column(name = "POSSIBLE_OPERATORS", length = 500)
        String possibleOperators;

        /**
         * Holds the default value's type position, in the same way as SEARCHVALUETYPE in node
         * rows.
         */
        @Column(name = "SEARCHVALUETYPE")
        Integer searchValueType;

        @Column(name = "SEARCHVALUE", length = 1000)
        String searchValue;

        @Column(name = "FIELD_TYPE", length = 10)
        String fieldType;

        /**
         * Booleans are stored in a one-digit numeric column.
         */
        @Column(name = "READ_ONLY", columnDefinition = "NUMBER(1)")
        boolean readOnly;

        @Column(name = "REQUIRED", columnDefinition = "NUMBER(1)")
        boolean required;

        ParameterRow() {
        }

        ParameterRow(ParameterDefinition parameter) {
            name = parameter.name;
            picklistApplicationId = id(parameter.picklistApplication);
            picklistApplicationName = parameter.picklistApplication == null ? null : parameter.picklistApplication.getName();
            picklistFieldId = id(parameter.picklistField);
            picklistFieldName = parameter.picklistField == null ? null : parameter.picklistField.getName();
            defaultOperator = parameter.defaultOperator;
            if (parameter.possibleOperators != null) {
                StringBuilder operators = new StringBuilder();
                for (Operator operator : parameter.possibleOperators) {
                    // The separator goes before every name but the first. Example: EQUAL, CONTAINS
                    // gives "EQUAL,CONTAINS". A null list leaves the column null, and an empty
                    // list stores an empty string.
                    operators.append(operators.length() > 0 ? "," : "").append(operator.name());
                }
                possibleOperators = operators.toString();
            }
            searchValueType = valueTypeOf(parameter.defaultValue);
            searchValue = parameter.defaultValue == null ? null : parameter.defaultValue.getStringValue();
            fieldType = fieldTypeOf(parameter.defaultValue);
            readOnly = parameter.readOnly;
            required = parameter.required;
        }

        ParameterDefinition toParameterDefinition() {
            ParameterDefinition parameter = new ParameterDefinition();
            parameter.name = name;
            parameter.picklistApplication = nameId(picklistApplicationId, picklistApplicationName);
            parameter.picklistField = nameId(picklistFieldId, picklistFieldName);
            parameter.defaultOperator = defaultOperator;
            // Null and empty strings both give an empty operator list. A name that matches no
            // constant makes Operator.valueOf throw IllegalArgumentException.
            if (possibleOperators != null && possibleOperators.length() > 0) {
                for (String operator : possibleOperators.split(",")) {
                    parameter.possibleOperators.add(Operator.valueOf(operator));
                }
            }
            // The default value is rebuilt from its type position and text, as for conditions.
            parameter.defaultValue = toSearchValue(searchValueType, searchValue);
            parameter.readOnly = readOnly;
            parameter.required = required;
            return parameter;
        }
    }

    /**
     * Stored form of one selected field of a result column (table SEARCH_COLUMN); a column
     * without selected fields has one row without application, field and property.
     */
    @Embeddable
    static class ColumnRow implements Serializable {
        private static final long serialVersionUID = 1L;

        @Column(name = "COLUMN_INDEX")
        int column;

        @Column(name = "COLUMN_TITLE", length = 255)
        String columnTitle;

        @Column(name = "APPLICATION_ID")
        Long applicationId;

        @Column(name = "APPLICATION_NAME", length = 200)
        String applicationName;

        @Column(name = "FIELD_ID")
        Long fieldId;

        @Column(name = "FIELD_NAME", length = 50)
        String fieldName;

        @Column(name = "PROPERTY", length = 30)
        @Enumerated(EnumType.STRING)
        SelectedField.DocumentProperty property;

        ColumnRow() {
        }

        /**
         * With a null field only the index and title are set, which gives the placeholder row of
         * an empty column.
         */
        ColumnRow(int column, String columnTitle, SelectedField field) {
            this.column = column;
            this.columnTitle = columnTitle;
            if (field != null) {
                applicationId = id(field.applicationId);
                applicationName = field.applicationId == null ? null : field.applicationId.getName();
                fieldId = id(field.fieldId);
                fieldName = field.fieldId == null ? null : field.fieldId.getName();
                property = field.property;
            }
        }

        /**
         * Reverses the constructor's field copy. References come back through nameId, so a missing
         * application or field is null again.
         */
        SelectedField toSelectedField() {
            SelectedField field = new SelectedField();
            field.applicationId = nameId(applicationId, applicationName);
            field.fieldId = nameId(fieldId, fieldName);
            field.property = property;
            return field;
        }
    }

    /**
     * Stored form of the condition trees (table SEARCH_NODE): per application expression one
     * row naming the application, whose left row is the root of the tree, followed by the rows
     * of the tree depth first. LEFT_NODE and RIGHT_NODE are row numbers, -1 for none.
     */
    @Embeddable
    static class NodeRow implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * These are the one-letter NODE_TYPE codes for an expression head, a conjunction and a
         * condition. toNode treats any code other than the conjunction code as a condition.
         */
        static final String EXPRESSION = "E";
        static final String CONJUNCTION = "J";
        static final String CONDITION = "C";

        @Column(name = "EXPRESSION_INDEX")
        int expression;

        @Column(name = "NODE_TYPE", length = 1)
        String nodeType;

        /**
         * -1 means no child. Condition rows keep it on both sides, and so does an expression head
         * whose tree is null.
         */
        @Column(name = "LEFT_NODE")
        int left = -1;

        @Column(name = "RIGHT_NODE")
        int right = -1;

        @Column(name = "APPLICATION_ID")
        Long applicationId;

        @Column(name = "APPLICATION_NAME", length = 200)
        String applicationName;

        @Column(name = "OPERATOR", length = 30)
        @Enumerated(EnumType.STRING)
        Operator operator;

        @Column(name = "FIELD_ID")
        Long fieldId;

        @Column(name = "FIELD_NAME", length = 50)
        String fieldName;

        @Column(name = "PROPERTY", length = 30)
        @Enumerated(EnumType.STRING)
        Condition.Property property;

        @Column(name = "PARAMETERNAME", length = 255)
        String parameterName;

        @Column(name = "SEARCHVALUETYPE")
        Integer searchValueType;

        @Column(name = "SEARCHVALUE", length = 1000)
        String searchValue;

        @Column(name = "FIELD_TYPE", length = 10)
        String fieldType;

        NodeRow() {
        }

        /**
         * Head row of an application expression. buildRows fills in its left once the tree's root
         * row number is known.
         */
        NodeRow(int expression, NameId application) {
            this.expression = expression;
            this.nodeType = EXPRESSION;
            this.applicationId = id(application);
            this.applicationName = application == null ? null : application.getName();
        }

        /**
         * Only the columns of the node's kind are set. A conjunction stores just its operator; a
         * condition stores its field, property, operator, parameter name and value.
         */
        NodeRow(int expression, Node node) {
            this.expression = expression;
            if (node.isLeaf()) {
                Condition condition = (Condition) node;
                nodeType = CONDITION;
                fieldId = id(condition.fieldDefinition);
                fieldName = condition.fieldDefinition == null ? null : condition.fieldDefinition.getName();
                property = condition.property;
                operator = condition.searchOperator;
                parameterName = condition.parameterName;
                searchValueType = valueTypeOf(condition.searchValue);
                searchValue = condition.searchValue == null ? null : condition.searchValue.getStringValue();
                fieldType = fieldTypeOf(condition.searchValue);
            } else {
                nodeType = CONJUNCTION;
                operator = ((Conjunction) node).operator;
            }
        }
    }
}
