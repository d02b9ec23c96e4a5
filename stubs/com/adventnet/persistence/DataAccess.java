// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The in-memory relational engine: tables from db/schema.json, seeded from db/data.json, kept for the JVM. */
public class DataAccess
{
    private static Logger logger = Logger.getLogger(DataAccess.class.getName());
    private static Map<String, Table> tables;
    private static long lastRid;

    static class Table
    {
        final String name;
        final List<String> columns = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<Object> defaults = new ArrayList<>();
        final Map<String, String[]> foreignKeys = new LinkedHashMap<>();
        final List<Row> rows = new ArrayList<>();
        String pk;

        Table(String name)
        {
            this.name = name;
        }

        int index(String column)
        {
            int i = columns.indexOf(column);
            if (i < 0)
            {
                throw new IllegalArgumentException("Unknown column " + name + "." + column);
            }
            return i;
        }
    }

    static synchronized Table table(String name)
    {
        if (tables == null)
        {
            load();
        }
        Table t = tables.get(name);
        if (t == null)
        {
            throw new IllegalArgumentException("Unknown table " + name);
        }
        return t;
    }

    private static JSONObject read(String resource)
    {
        try (InputStream in = DataAccess.class.getResourceAsStream(resource))
        {
            return in == null ? new JSONObject() : new JSONObject(new JSONTokener(in));
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static void load()
    {
        tables = new HashMap<>();
        JSONObject schema = read("/db/schema.json");
        for (String name : schema.keySet())
        {
            JSONObject def = schema.getJSONObject(name);
            Table t = new Table(name);
            for (Object c : def.getJSONArray("columns"))
            {
                String[] p = c.toString().trim().split("\\s+", 3);
                String type = p[1].toUpperCase();
                if (!List.of("BIGINT", "INTEGER", "BOOLEAN", "CHAR").contains(type))
                {
                    throw new IllegalArgumentException("Unknown type " + name + "." + c);
                }
                t.columns.add(p[0]);
                t.types.add(type);
                t.defaults.add(p.length < 3 ? null : Row.convert(type, p[2].replaceAll("^['\"]|['\"]$", "")));
            }
            t.pk = def.optString("pk", null);
            for (Object fk : def.optJSONArray("fk", new JSONArray()))
            {
                String[] p = fk.toString().split("->|\\.");
                t.foreignKeys.put(p[0].trim(), new String[] {p[1].trim(), p[2].trim()});
            }
            tables.put(name, t);
        }
        for (Table t : tables.values())
        {
            if (t.pk != null)
            {
                t.index(t.pk);
            }
            t.foreignKeys.values().forEach(ref -> table(ref[0]).index(ref[1]));
        }
        JSONObject data = read("/db/data.json");
        int count = 0;
        for (String name : data.keySet())
        {
            for (Object o : data.getJSONArray(name))
            {
                Row r = new Row(name);
                JSONObject json = (JSONObject) o;
                for (String column : json.keySet())
                {
                    r.set(column, json.get(column));
                }
                insert(r, List.of());
                count++;
            }
        }
        logger.info("Store loaded: " + tables.size() + " tables, " + count + " seed rows");
    }

    public static synchronized DataObject get(SelectQuery query)
    {
        SelectQueryImpl q = (SelectQueryImpl) query;
        String base = q.getBaseTable();
        List<String> joined = new ArrayList<>(List.of(base));
        List<Map<String, Row>> tuples = new ArrayList<>();
        for (Row r : table(base).rows)
        {
            tuples.add(Map.of(base, r));
        }
        for (Join j : q.getJoins())
        {
            tuples = join(tuples, j, joined);
        }
        Criteria c = q.getCriteria();
        if (c != null)
        {
            tuples.removeIf(m -> !c.matches(m));
        }
        Comparator<Map<String, Row>> order = (a, b) -> 0;
        for (SortColumn s : q.getSortColumns())
        {
            order = order.thenComparing(s);
        }
        tuples.sort(order);
        if (q.getStartIndex() > 1 || q.getCount() > 0)
        {
            List<Row> bases = new ArrayList<>();
            for (Map<String, Row> m : tuples)
            {
                if (!bases.contains(m.get(base)))
                {
                    bases.add(m.get(base));
                }
            }
            int from = Math.min(Math.max(q.getStartIndex(), 1) - 1, bases.size());
            int to = q.getCount() > 0 ? Math.min(from + q.getCount(), bases.size()) : bases.size();
            Set<Row> kept = new HashSet<>(bases.subList(from, to));
            tuples.removeIf(m -> !kept.contains(m.get(base)));
        }
        WritableDataObject result = new WritableDataObject();
        Set<Row> seen = new HashSet<>();
        for (String t : joined)
        {
            for (Map<String, Row> m : tuples)
            {
                Row r = m.get(t);
                if (r != null && seen.add(r))
                {
                    result.addRow(r.copy());
                }
            }
        }
        return result;
    }

    private static List<Map<String, Row>> join(List<Map<String, Row>> tuples, Join j, List<String> joined)
    {
        boolean forward = joined.contains(j.getBaseTableName());
        String from = forward ? j.getBaseTableName() : j.getReferencedTableName();
        String to = forward ? j.getReferencedTableName() : j.getBaseTableName();
        String[] fromCols = forward ? j.getBaseTableColumns() : j.getReferencedTableColumns();
        String[] toCols = forward ? j.getReferencedTableColumns() : j.getBaseTableColumns();
        List<Map<String, Row>> out = new ArrayList<>();
        for (Map<String, Row> m : tuples)
        {
            Row f = m.get(from);
            boolean hit = false;
            for (Row r : table(to).rows)
            {
                boolean ok = f != null;
                for (int i = 0; ok && i < fromCols.length; i++)
                {
                    ok = same(f.get(fromCols[i]), r.get(toCols[i]));
                }
                if (ok)
                {
                    Map<String, Row> n = new HashMap<>(m);
                    n.put(to, r);
                    out.add(n);
                    hit = true;
                }
            }
            if (!hit && j.getJoinType() == Join.LEFT_JOIN)
            {
                out.add(m);
            }
        }
        joined.add(to);
        return out;
    }

    private static boolean same(Object a, Object b)
    {
        return a != null && b != null && (a.equals(b) || a.toString().equals(b.toString()));
    }

    public static DataObject get(String table, Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(table);
        query.setCriteria(criteria);
        return get(query);
    }

    public static synchronized DataObject add(DataObject dobj)
    {
        List<Row> added = new ArrayList<>();
        for (List<Row> l : ((WritableDataObject) dobj).rows.values())
        {
            for (Row r : l)
            {
                if (r.rid == 0)
                {
                    added.add(r);
                }
            }
        }
        added.sort(Comparator.comparingInt(r -> depth(r.table, new HashSet<>())));
        for (Row r : added)
        {
            insert(r, added);
        }
        return dobj;
    }

    private static int depth(Table t, Set<String> path)
    {
        int d = 0;
        if (path.add(t.name))
        {
            for (String[] ref : t.foreignKeys.values())
            {
                if (!ref[0].equals(t.name))
                {
                    d = Math.max(d, 1 + depth(table(ref[0]), path));
                }
            }
            path.remove(t.name);
        }
        return d;
    }

    private static void insert(Row r, List<Row> batch)
    {
        Table t = r.table;
        t.foreignKeys.forEach((column, ref) ->
        {
            int i = t.index(column);
            for (Row b : batch)
            {
                if (r.values[i] == null && !ref[0].equals(t.name) && b.table.name.equals(ref[0]))
                {
                    r.values[i] = b.get(ref[1]);
                }
            }
        });
        for (int i = 0; i < r.values.length; i++)
        {
            if (r.values[i] == null)
            {
                r.values[i] = t.defaults.get(i);
            }
        }
        if (t.pk != null)
        {
            int p = t.index(t.pk);
            long max = 0;
            for (Row s : t.rows)
            {
                if (r.values[p] != null && same(r.values[p], s.values[p]))
                {
                    throw new IllegalArgumentException("Duplicate key " + t.name + "." + t.pk + " = " + r.values[p]);
                }
                max = s.values[p] instanceof Long ? Math.max(max, (Long) s.values[p]) : max;
            }
            if (r.values[p] == null && t.types.get(p).equals("BIGINT"))
            {
                r.values[p] = max + 1;
            }
        }
        r.rid = ++lastRid;
        java.util.Arrays.fill(r.changed, false);
        t.rows.add(r.copy());
    }

    public static synchronized DataObject update(DataObject dobj)
    {
        WritableDataObject w = (WritableDataObject) dobj;
        for (Row r : w.deleted)
        {
            Row s = stored(r);
            if (s != null)
            {
                remove(s.table, List.of(s));
            }
        }
        w.deleted.clear();
        add(dobj);
        for (List<Row> l : w.rows.values())
        {
            for (Row r : l)
            {
                boolean dirty = false;
                for (boolean b : r.changed)
                {
                    dirty |= b;
                }
                Row s = dirty ? stored(r) : null;
                if (dirty && s == null)
                {
                    logger.warning("Row to update is not stored: " + r.getTableName() + " " + r.rid);
                }
                for (int i = 0; s != null && i < r.values.length; i++)
                {
                    if (r.changed[i])
                    {
                        s.values[i] = r.values[i];
                        r.changed[i] = false;
                        r.rid = s.rid;
                    }
                }
            }
        }
        return dobj;
    }

    private static Row stored(Row r)
    {
        Table t = r.table;
        for (Row s : t.rows)
        {
            if (r.rid > 0 ? s.rid == r.rid : t.pk != null && same(s.get(t.pk), r.get(t.pk)))
            {
                return s;
            }
        }
        return null;
    }

    public static synchronized int update(UpdateQuery query)
    {
        UpdateQueryImpl q = (UpdateQueryImpl) query;
        Table t = table(q.getTableName());
        int count = 0;
        for (Row r : t.rows)
        {
            if (q.getCriteria() == null || q.getCriteria().matches(Map.of(t.name, r)))
            {
                q.getUpdateColumns().forEach(r::set);
                count++;
            }
        }
        return count;
    }

    public static synchronized int delete(Criteria criteria)
    {
        Table t = table(criteria.getTableName());
        List<Row> hit = new ArrayList<>();
        for (Row r : t.rows)
        {
            if (criteria.matches(Map.of(t.name, r)))
            {
                hit.add(r);
            }
        }
        remove(t, hit);
        return hit.size();
    }

    // Removes stored rows and, in cascade, the rows whose foreign key references them.
    private static void remove(Table t, List<Row> gone)
    {
        t.rows.removeAll(gone);
        for (Table u : tables.values())
        {
            u.foreignKeys.forEach((column, ref) ->
            {
                if (ref[0].equals(t.name))
                {
                    List<Row> children = new ArrayList<>();
                    for (Row c : u.rows)
                    {
                        for (Row g : gone)
                        {
                            if (same(c.get(column), g.get(ref[1])) && !children.contains(c))
                            {
                                children.add(c);
                            }
                        }
                    }
                    if (!children.isEmpty())
                    {
                        remove(u, children);
                    }
                }
            });
        }
    }
}
