// Stand-in for the Backendless cloud: the where clauses, sort options and row literals the app sends.
package standin.backendless;

import java.util.*;
import java.util.regex.*;

class Query {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(!=|<>|[=(),:]))");
    private final List<Object> tokens = new ArrayList<>();
    private int pos;

    /** Tokens of text: a String[]{name} for a word or sign, else the value of a literal. */
    Query(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (m.find(at) && m.start() == at && m.end() > at) {
            if (m.group(1) != null) tokens.add(m.group(1).replace("''", "'"));
            else if (m.group(2) != null) tokens.add(m.group(2).contains(".") ? (Object) Double.valueOf(m.group(2)) : Integer.valueOf(m.group(2)));
            else tokens.add(new String[]{m.group(3) != null ? m.group(3) : m.group(4)});
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) throw new IllegalArgumentException("Cannot parse near: " + text.substring(at));
    }

    private Object next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("Unexpected end of where clause");
        return tokens.get(pos++);
    }

    private boolean word(String w) {
        if (pos < tokens.size() && tokens.get(pos) instanceof String[] && ((String[]) tokens.get(pos))[0].equalsIgnoreCase(w)) {
            pos++;
            return true;
        }
        return false;
    }

    private String name() {
        Object t = next();
        if (!(t instanceof String[])) throw new IllegalArgumentException("Expected a name, found " + t);
        return ((String[]) t)[0];
    }

    private Object value() {
        Object t = next();
        if (!(t instanceof String[])) return t;
        String w = ((String[]) t)[0];
        if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false")) return Boolean.valueOf(w.toLowerCase());
        if (w.equalsIgnoreCase("null")) return null;
        throw new IllegalArgumentException("Expected a value, found " + w);
    }

    boolean done() {
        return pos >= tokens.size();
    }

    /** A line "Table [word]: column = value, ..." of a data or schema file; returns {head, row}. */
    Object[] row() {
        String head = name();
        while (!word(":")) head += " " + name();
        Map<String, Object> row = new LinkedHashMap<>();
        do {
            String column = name();
            if (!word("=")) throw new IllegalArgumentException("Expected = after " + column);
            row.put(column, value());
        } while (word(","));
        return new Object[]{head, row};
    }

    static boolean matches(String where, Map<String, Object> row) {
        if (where == null || where.trim().isEmpty()) return true;
        Query q = new Query(where);
        boolean r = q.or(row);
        if (!q.done()) throw new IllegalArgumentException("Unexpected " + Arrays.deepToString(new Object[]{q.tokens.get(q.pos)}));
        return r;
    }

    private boolean or(Map<String, Object> row) {
        boolean r = and(row);
        while (word("or")) r |= and(row);
        return r;
    }

    private boolean and(Map<String, Object> row) {
        boolean r = term(row);
        while (word("and")) r &= term(row);
        return r;
    }

    /**
     * Only =, !=, <> and LIKE may follow a column here; a clause using <, >, IN or IS NULL, which
     * Backendless accepts, fails with an IllegalArgumentException, and the server sends that back
     * as a "Bad request" fault.
     */
    private boolean term(Map<String, Object> row) {
        if (word("(")) {
            boolean r = or(row);
            if (!word(")")) throw new IllegalArgumentException("Missing )");
            return r;
        }
        Object a = row.get(name());
        if (word("like")) {
            String p = String.valueOf(value());
            return a != null && Pattern.compile(Pattern.quote(p).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a.toString()).matches();
        }
        boolean not = word("!=") || word("<>");
        if (!not && !word("=")) throw new IllegalArgumentException("Unknown operator after column");
        Object b = value();
        return a != null && b != null && (compare(a, b) == 0) != not;
    }

    /** Compares as SQL does: numbers numerically (a quoted number too), booleans as 1 and 0, text case-blind. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Boolean) a = (Boolean) a ? 1 : 0;
        if (b instanceof Boolean) b = (Boolean) b ? 1 : 0;
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Number || b instanceof Number) return Double.compare(number(a), number(b));
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Date) return ((Date) o).getTime();
        Matcher m = Pattern.compile("\\s*-?\\d+(\\.\\d+)?").matcher(o.toString());
        return m.lookingAt() ? Double.parseDouble(m.group().trim()) : 0;
    }

    /** Sort options such as "created DESC" or "name, year DESC", one or more. */
    static Comparator<Map<String, Object>> order(List<String> sortBy) {
        Comparator<Map<String, Object>> c = (x, y) -> 0;
        for (String option : sortBy == null ? List.<String>of() : sortBy)
            for (String part : option.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                Comparator<Map<String, Object>> one = (x, y) -> compare(x.get(w[0]), y.get(w[0]));
                c = c.thenComparing(w.length > 1 && w[1].equalsIgnoreCase("desc") ? one.reversed() : one);
            }
        return c;
    }
}
