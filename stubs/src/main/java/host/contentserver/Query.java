// Stands in for the content server: its search (GET_SEARCH_RESULTS) over the latest document revisions.
package host.contentserver;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.bind.DatatypeConverter;

import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

import host.contentserver.ContentServer.Answer;
import host.contentserver.ContentServer.Refusal;
import host.contentserver.ContentServer.Request;

/**
 * A query in the server's query text, e.g.
 * {@code ((<NOT> (dFormat <matches> `form/hcsp`)) <AND> (xIpmAppId <matches> `3`)) <AND> (xAmount > `10`)}:
 * conditions {@code column op `value`} with op one of {@code <matches> <starts> <substring> <ends>}
 * (text, ignoring case) and {@code = > >= < <=} (numbers, dates or text), {@code <ftx>words</ftx>}
 * (every word in the content), joined by {@code <AND>}, {@code <OR>}, {@code <NOT>} and
 * parentheses; AND binds before OR. An empty value {@code ``} matches an empty column.
 */
class Query {

    private final DocumentServices documents;
    private final String text;
    private int pos;

    Query(DocumentServices documents, String text) {
        this.documents = documents;
        this.text = text;
    }

    /** Answers SearchResults (latest revisions the user may read, newest first), ResultCount and TotalRows. */
    void run(Request request, Answer answer) throws Exception {
        Predicate<Map<String, String>> query = or();
        skipSpace();
        if (pos < text.length()) {
            throw error();
        }
        boolean fullText = !"Database.Metadata".equalsIgnoreCase(request.get("SearchEngineName"));
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> revision : documents.store().table("Revisions")) {
            if ("doc".equals(revision.get("kind")) && documents.latest(revision.get("dDocName")) == revision
                && documents.permissions(revision, request).get("read")) {
                Map<String, String> row = documents.view(revision, request);
                row.put("fullText", String.valueOf(fullText));
                if (query.test(row)) {
                    found.add(row);
                }
            }
        }
        // Results are sorted by dID, newest first, whatever the request asks. The real
        // GET_SEARCH_RESULTS honours the SortField and SortOrder parameters, which default to
        // dInDate in descending order.
        found.sort(Comparator.comparing((Map<String, String> r) -> Long.parseLong(r.get("dID"))).reversed());
        int total = found.size();
        // An empty ResultCount returns every hit here, while the real service falls back to a
        // default page size. StartRow is never read, so the rows kept always begin at the first
        // hit.
        String limit = request.get("ResultCount");
        if (!limit.isEmpty() && Integer.parseInt(limit) < total) {
            found = found.subList(0, Integer.parseInt(limit));
        }
        Set<String> apps = new LinkedHashSet<String>();
        found.forEach(r -> apps.add(r.get(DocumentServices.APP)));
        List<DataResultSet.Field> fields = documents.fields(null, true);
        for (String app : apps) {
            documents.fields(app, false).stream().filter(f -> f.getName().startsWith("xIPM_APP_")).forEach(fields::add);
        }
        DataResultSet results = answer.resultSet("SearchResults", fields);
        found.forEach(r -> Answer.addRow(results, r));
        answer.put("ResultCount", String.valueOf(found.size()));
        answer.put("TotalRows", String.valueOf(total));
    }

    private Predicate<Map<String, String>> or() throws Refusal {
        Predicate<Map<String, String>> left = and();
        while (keyword("<OR>")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<Map<String, String>> and() throws Refusal {
        Predicate<Map<String, String>> left = unary();
        while (keyword("<AND>")) {
            left = left.and(unary());
        }
        return left;
    }

    private Predicate<Map<String, String>> unary() throws Refusal {
        if (keyword("<NOT>")) {
            return unary().negate();
        }
        if (keyword("(")) {
            Predicate<Map<String, String>> inner = or();
            if (!keyword(")")) {
                throw error();
            }
            return inner;
        }
        if (keyword("<ftx>")) {
            int end = text.indexOf("</ftx>", pos);
            if (end < 0) {
                throw error();
            }
            String[] words = text.substring(pos, end).trim().toLowerCase(Locale.ROOT).split("\\s+");
            pos = end + "</ftx>".length();
            return row -> Boolean.parseBoolean(row.get("fullText")) && contains(row, words);
        }
        skipSpace();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        String column = text.substring(start, pos);
        String op = null;
        for (String candidate : new String[] { "<matches>", "<starts>", "<substring>", "<ends>", ">=", "<=", "=", ">", "<" }) {
            if (op == null && !column.isEmpty() && keyword(candidate)) {
                op = candidate;
            }
        }
        if (op == null || !keyword("`")) {
            throw error();
        }
        int end = text.indexOf('`', pos);
        if (end < 0) {
            throw error();
        }
        String value = text.substring(pos, end);
        pos = end + 1;
        String operator = op;
        return row -> test(row.getOrDefault(column, ""), operator, value);
    }

    private static boolean test(String actual, String op, String value) {
        if (value.isEmpty() || actual.isEmpty()) {
            return value.isEmpty() == actual.isEmpty() && (op.equals("=") || op.equals("<matches>"));
        }
        String a = actual.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        switch (op) {
        case "<matches>": return a.equals(v);
        case "<starts>": return a.startsWith(v);
        case "<substring>": return a.contains(v);
        case "<ends>": return a.endsWith(v);
        default:
            int order = compare(actual, value);
            return op.equals("=") ? order == 0 : op.equals(">") ? order > 0 : op.equals(">=") ? order >= 0
                                             : op.equals("<") ? order < 0 : order <= 0;
        }
    }

    /** Compares as numbers, else as dates, else as text ignoring case. */
    private static int compare(String actual, String value) {
        try {
            return new BigDecimal(actual).compareTo(new BigDecimal(value));
        } catch (NumberFormatException e) {
            Date a = date(actual);
            Date v = date(value);
            return a != null && v != null ? a.compareTo(v) : actual.compareToIgnoreCase(value);
        }
    }

    /** A date in the server's format, the query format, or ISO 8601 (as the program writes date-times). */
    private static Date date(String value) {
        for (String pattern : new String[] { DataObjectEncodingUtils.DATE_FORMAT, "yyyy-MM-dd HH:mm:ss Z" }) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        try {
            return value.contains("T") ? DatatypeConverter.parseDateTime(value).getTime() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Whether the document's content holds every word (its metadata counts too). */
    private boolean contains(Map<String, String> row, String[] words) {
        String content = String.join(" ", row.values()).toLowerCase(Locale.ROOT);
        try {
            content += new String(Files.readAllBytes(new File(documents.store().vault, row.get("vaultFile")).toPath()),
                                  StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        } catch (java.io.IOException e) {
            return false;
        }
        for (String word : words) {
            if (!content.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private boolean keyword(String keyword) {
        skipSpace();
        if (text.startsWith(keyword, pos)) {
            pos += keyword.length();
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private Refusal error() {
        return new Refusal(-1, "The query text cannot be read at position " + pos + ": " + text);
    }
}
