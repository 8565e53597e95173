package com.ellefen.xmlconverter.adapter.edi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * One kind of dictionary (segments, composites, elements, messages or the groups of one message)
 * as a stack of tables: the extender's map in front, then the repository tables in the order they
 * were loaded, prepended or appended. A lookup takes the first table that answers, so a front
 * table hides the same key behind it. The repository tables are shared and never changed.
 */
public class Cache {

    /** Value that ends a step list ("SEG.n") in extender maps; lookups treat it as absent. */
    public static final String NO_COMPONENT_MARKER = new String("\u0000");

    private final Dialect m_dialect;
    /** the extender map of this kind, or null */
    private Map m_extender = null;
    /** repository tables, front first */
    private final List m_layers = new ArrayList();
    /** kind, version and name of the first load, as long as nothing was added */
    private String m_kind;
    private String m_version;
    private String m_name;
    private boolean m_single = true;
    private boolean m_lastLoaded = false;
    private MessageDefinition m_definition = null;

    /** Messages of a kind and version. */
    Cache(Dialect dialect, String kind, String version) throws IOException {
        this(dialect, kind, version, null);
    }

    /**
     * @param name message type for groups, else null
     */
    Cache(Dialect dialect, String kind, String version, String name) throws IOException {
        m_dialect = dialect;
        m_kind = kind;
        m_version = version;
        m_name = name;
        m_extender = extenderMap(kind, name);
        Map table = load(kind, version, name);
        if (table != null) {
            m_layers.add(table);
        }
        m_lastLoaded = table != null || (m_extender != null && !m_extender.isEmpty());
    }

    private Map load(String kind, String version, String name) throws IOException {
        if (kind == null || version == null) {
            return null;
        }
        return m_dialect.getResource(kind, version, name, false);
    }

    /** The extender's map for the kind: second letter S, C, E, M or G. */
    private Map extenderMap(String kind, String name) {
        Extender extender = m_dialect.getEDI().getExtender();
        if (extender == null || kind == null || kind.length() < 2) {
            return null;
        }
        switch (kind.charAt(1)) {
        case 'S': return extender.getSegments();
        case 'C': return (m_dialect instanceof HL7) ? extender.getComposites() : extender.getComponents();
        case 'E': return extender.getElements();
        case 'M': return extender.getMessages();
        case 'G': return name == null ? null : extender.getGroups(name);
        default:  return null;
        }
    }

    /** True while the cache holds only the load it was built with, and that load was this one. */
    boolean same(String kind, String version) {
        return same(kind, version, null);
    }

    boolean same(String kind, String version, String name) {
        return m_single && equal(m_kind, kind) && equal(m_version, version) && equal(m_name, name);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /** Adds a table in front of the repository tables (behind the extender). */
    void prepend(String kind, String version, String name) throws IOException {
        add(kind, version, name, true);
    }

    /** Adds a table behind all others. */
    void append(String kind, String version, String name) throws IOException {
        add(kind, version, name, false);
    }

    private void add(String kind, String version, String name, boolean front) throws IOException {
        m_single = false;
        m_definition = null;
        if (m_extender == null) {
            m_extender = extenderMap(kind, name);
        }
        Map table = load(kind, version, name);
        if (table != null) {
            if (front) {
                m_layers.add(0, table);
            } else {
                m_layers.add(table);
            }
        }
        m_lastLoaded = table != null || (m_extender != null && !m_extender.isEmpty());
    }

    /** @return whether the latest load found a table */
    boolean getLastStreamLoaded() {
        return m_lastLoaded;
    }

    private int layerCount() {
        return m_layers.size() + (m_extender != null ? 1 : 0);
    }

    private Map layer(int i) {
        if (m_extender != null) {
            if (i == 0) {
                return m_extender;
            }
            i--;
        }
        return (Map) m_layers.get(i);
    }

    /** @return the first text value of the key; the end marker and non-text values count as absent */
    String getEntry(String key) {
        for (int i = 0; i < layerCount(); i++) {
            Object value = layer(i).get(key);
            if (value instanceof String) {
                return NO_COMPONENT_MARKER.equals(value) ? null : (String) value;
            }
        }
        return null;
    }

    /**
     * Step pos of a segment or composite ("name.pos"), taken only from the first table that
     * defines the name, so that a definition in front hides the whole one behind it.
     */
    String getComponent(String name, int pos) {
        String first = name + ".1";
        for (int i = 0; i < layerCount(); i++) {
            Map map = layer(i);
            if (map.get(name) != null || map.get(first) != null) {
                Object value = map.get(name + '.' + pos);
                if (!(value instanceof String) || NO_COMPONENT_MARKER.equals(value)) {
                    return null;
                }
                return (String) value;
            }
        }
        return null;
    }

    boolean isEmpty() {
        for (int i = 0; i < layerCount(); i++) {
            if (!layer(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** @return the keys of all tables that have a text value, sorted, each once */
    Iterator getIterator() {
        TreeSet keys = new TreeSet();
        for (int i = 0; i < layerCount(); i++) {
            for (Iterator it = layer(i).keySet().iterator(); it.hasNext();) {
                Object key = it.next();
                if (key instanceof String && getEntry((String) key) != null) {
                    keys.add(key);
                }
            }
        }
        return keys.iterator();
    }

    /**
     * The message structure: a ready definition ("$MD") of the first table that has one, else one
     * built from the first table holding the "$S0" text form; null when there is none.
     */
    MessageDefinition getMessageDefinition() {
        if (m_definition != null) {
            return m_definition;
        }
        for (int i = 0; i < layerCount(); i++) {
            Map map = layer(i);
            Object md = map.get("$MD");
            if (md instanceof MessageDefinition) {
                m_definition = (MessageDefinition) md;
                return m_definition;
            }
            if (map.get("$S0") != null) {
                m_definition = new MessageDefinition(m_name, map);
                return m_definition;
            }
        }
        return null;
    }
}
