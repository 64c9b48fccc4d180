package oracle.imaging.search.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.Search.ApplicationExpression;
import oracle.imaging.Search.Condition;
import oracle.imaging.Search.Node;
import oracle.imaging.Search.Operator;
import oracle.imaging.Search.ParameterDefinition;
import oracle.imaging.SearchArgument;

/**
 * Base of the repository search compilers. A compiler translates the expression tree of one
 * application of a saved search into the query form of its repository. This class walks the tree;
 * the subclass compiles each condition and joins the compiled parts.
 */
public abstract class SearchCompiler
{
    /**
     * Compiles the expression of one application of the search.
     *
     * @param search the search, with its repository application map loaded
     * @param searchArguments the values given for the search parameters
     * @param app the application searched
     * @param applicationTree the expression of that application
     */
    public abstract CompiledSearch compileSearchExpressions(PersistedSearch search, List<SearchArgument> searchArguments,
        Application app, ApplicationExpression applicationTree) throws ImagingException;

    /**
     * Compiles one condition of the tree.
     *
     * @return the compiled condition, or null when the condition has no value and is left out
     */
    protected abstract Object compileCondition(Condition condition, ParameterDefinition parameterDef, SearchArgument argument,
        NameId repoAppId, PersistedSearch.RepositoryApplicationItem repAppItem) throws ImagingException;

    /**
     * Joins two compiled parts with a conjunction operator; a null part yields the other one.
     */
    protected abstract Object join(Object leftExpression, Operator operator, Object rightExpression);

    /**
     * Compiles the search tree: a leaf is a condition, compiled with the parameter definition and
     * argument of its parameter name (names compared in lower case) and the repository item of
     * its field (keyed by the field id); an inner node joins its compiled operands with its
     * operator.
     *
     * @return the compiled tree, or null when no condition of the tree has a value
     */
    protected Object compileSearchTree(Node searchNode, Map<String, ParameterDefinition> parameterDefMap,
        Map<String, SearchArgument> argumentMap, NameId repoAppId,
        HashMap<String, PersistedSearch.RepositoryApplicationItem> fieldMap) throws ImagingException
    {
        if (searchNode == null)
        {
            return null;
        }

        if (searchNode.isLeaf())
        {
            // A leaf must be a Condition and an inner node a Conjunction; any other node type
            // fails with ClassCastException.
            Condition condition = (Condition)searchNode;

            ParameterDefinition parameterDef = null;
            SearchArgument argument = null;
            String parameterName = condition.getParameterName();
            if (parameterName != null)
            {
                // Both maps must be keyed by names lower-cased the same way. A name missing from
                // them passes a null definition and argument to compileCondition.
                parameterName = parameterName.toLowerCase();
                parameterDef = parameterDefMap.get(parameterName);
                argument = argumentMap.get(parameterName);
            }

            // property conditions have no field, and so no repository item
            PersistedSearch.RepositoryApplicationItem repAppItem = null;
            NameId fieldId = condition.getFieldDefinition();
            if (fieldId != null && fieldMap != null)
            {
                // Fields match by id only, in the decimal form that getFieldMap uses as key. A
                // null fieldMap leaves every condition without a repository item.
                repAppItem = fieldMap.get(Long.toString(fieldId.getId()));
            }

            return compileCondition(condition, parameterDef, argument, repoAppId, repAppItem);
        }

        // Left is compiled before right, and the recursion is as deep as the tree.
        Object left = compileSearchTree(searchNode.getLeftOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        Object right = compileSearchTree(searchNode.getRightOperand(), parameterDefMap, argumentMap, repoAppId, fieldMap);
        // join takes a null side as absent, so a branch whose conditions all lack values drops
        // out, and the whole tree yields null when none has one.
        return join(left, ((Search.Conjunction)searchNode).getOperator(), right);
    }
}
