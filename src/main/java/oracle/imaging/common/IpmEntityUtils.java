package oracle.imaging.common;

import java.util.List;

import oracle.imaging.SecurityMember;
import oracle.imaging.session.SessionContext;

/**
 * Builds SQL fragments that match security rows against the current session user and groups.
 */
public class IpmEntityUtils
{
    public IpmEntityUtils()
    {
    }

    /**
     * Returns the "in" clause for the security table for the current user.
     * This is to be directly used in a query as long as type=:userType under a security table named "s".
     * @return a String
     */
    public static String getSecurityNamesInClause()
    {
        StringBuilder inClauseBuilder = new StringBuilder();
        inClauseBuilder.append("(");
        // Quotes are doubled so that a name like O'Neil stays inside the SQL string literal.
        String userName = SessionContext.getUser().getName();
        if (userName != null) {
            userName = userName.replace("'", "''");
        }
        inClauseBuilder.append("(UPPER(s.name) IN (UPPER('" + userName  + "')) AND s.type = :userType)");
        // The group branch is added only when the user has at least one group, since an empty IN
        // list is not valid SQL.
        String securityGroups = getSecurityGroups();
        if (!securityGroups.isEmpty()) {
            inClauseBuilder.append(" OR ");
            inClauseBuilder.append("(UPPER(s.name) IN (" + securityGroups + ") AND s.type = :groupType)");
        }
        inClauseBuilder.append(")");
        return inClauseBuilder.toString();
    }

    /**
     * Gives a comma-separated list such as UPPER('A'),UPPER('B'), or an empty string when there
     * are no groups or the list is null.
     */
    private static String getSecurityGroups()
    {
        StringBuilder inGroupBuilder = new StringBuilder();
        List<SecurityMember> userGroups = SessionContext.getUserGroups();
        if (userGroups != null) {
            SecurityMember lastGroup = null;
            userGroups.lastIndexOf(lastGroup);
            for (SecurityMember userGroup : userGroups) {
                if (inGroupBuilder.length() > 0)
                    inGroupBuilder.append(",");
                inGroupBuilder.append("UPPER('" + userGroup.getName().replace("'", "''") + "')");
            }
        }
        return inGroupBuilder.toString();
    }
}
