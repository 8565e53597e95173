package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * The structure of one message as a flat list of steps, one index per step, as the Cursor walks
 * it.
 * <p/>
 * Step types: 0 segment, 1 message begin (always index 0), 2 group begin, 3 group end, 4 message
 * end (carries the trailer name). A group begin b with group end e and first child b+1 has
 * offset e-b, the group end has offset e-(b+1), so loopBack lands on the first child. The group
 * id of a group begin is the group's own id, that of a group end the id of the enclosing group
 * (0 at the top).
 * <p/>
 * The text form is a map of group lists: "$S0" is the top level, "$S&lt;n&gt;" segment group n,
 * "$U&lt;n&gt;" unique group n. Each list is a comma list of items NAME&lt;!|?&gt;COUNT (segment;
 * "A|B" alternatives, "*" any segment, "NAME-k" segment mask, a leading '^' negates the names,
 * a leading '.' marks the step not used) or $S&lt;n&gt;&lt;!|?&gt;COUNT / $U&lt;n&gt;&lt;!|?&gt;COUNT
 * (group). '!' is mandatory, '?' conditional; a COUNT of "*" or 0 is unbounded. The last
 * top-level item, when it is a segment, is the message trailer and becomes the end step.
 */
public class MessageDefinition {

    /** count stored for unbounded steps when the Cursor asks, so repeats never run out */
    private static final int UNBOUNDED = Integer.MAX_VALUE;

    private final String m_name;
    private final MessageDefinitionStep[] m_steps;

    /** The bytes are the UTF-8 text of the group lists in java.util.Properties syntax. */
    public MessageDefinition(byte[] data) throws IOException {
        this(null, load(data));
    }

    private static Map load(byte[] data) throws IOException {
        Properties groups = new Properties();
        groups.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        return groups;
    }

    /**
     * @param name message name, kept on the message begin step
     * @param groups "$S0" and the group lists it refers to (other entries are ignored)
     */
    public MessageDefinition(String name, Map groups) {
        m_name = name;
        List steps = new ArrayList();
        steps.add(new MessageDefinitionStep((byte) 1, name == null ? "" : name, true, 1, 0));
        String top = (String) groups.get("$S0");
        String[] items = split(top);
        // The trailer is the last top-level item when it names a segment.
        int last = items.length;
        if (last > 0 && !isGroupItem(items[last - 1])) {
            last--;
        }
        walk(groups, items, last, 0, steps, 0);
        MessageDefinitionStep end;
        if (last < items.length) {
            end = parseSegment(items[last]);
            end.m_type = 4;
        } else {
            end = new MessageDefinitionStep((byte) 4, "", true, 1, 0);
        }
        steps.add(end);
        m_steps = (MessageDefinitionStep[]) steps.toArray(new MessageDefinitionStep[steps.size()]);
    }

    private static String[] split(String list) {
        if (list == null || list.trim().length() == 0) {
            return new String[0];
        }
        String[] items = list.split(",", -1);
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    private static boolean isGroupItem(String item) {
        String s = item.startsWith(".") ? item.substring(1) : item;
        return s.startsWith("$S") || s.startsWith("$U");
    }

    /** Appends the steps of the first count items of a group list. */
    private void walk(Map groups, String[] items, int count, int parentId, List steps, int depth) {
        // A group list that refers to itself, directly or not, would never end.
        if (depth > 64) {
            throw new IllegalArgumentException(Translate.format("edi.msgdef!1", m_name, items.length > 0 ? items[0] : ""));
        }
        for (int i = 0; i < count; i++) {
            String item = items[i];
            if (item.length() == 0) {
                continue;
            }
            if (!isGroupItem(item)) {
                steps.add(parseSegment(item));
                continue;
            }
            MessageDefinitionStep begin = parseSegment(item);
            String key = begin.m_names[0];
            int id;
            try {
                id = Integer.parseInt(key.substring(2));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(Translate.format("edi.msgdef!1", m_name, item));
            }
            begin.m_type = 2;
            begin.m_groupId = id;
            begin.m_unique = key.charAt(1) == 'U';
            int b = steps.size();
            steps.add(begin);
            String[] children = split((String) groups.get(key));
            if (children.length == 0) {
                throw new IllegalArgumentException(Translate.format("edi.msgdef!1", m_name, item));
            }
            walk(groups, children, children.length, id, steps, depth + 1);
            MessageDefinitionStep end = new MessageDefinitionStep((byte) 3, key, false, begin.m_count, parentId);
            end.m_unique = begin.m_unique;
            end.m_notUsed = begin.m_notUsed;
            int e = steps.size();
            steps.add(end);
            begin.m_offset = e - b;
            end.m_offset = e - (b + 1);
        }
    }

    /** NAME&lt;!|?&gt;COUNT with the optional '.' and '^' prefixes. */
    private MessageDefinitionStep parseSegment(String item) {
        int m = Math.max(item.lastIndexOf('!'), item.lastIndexOf('?'));
        if (m <= 0) {
            throw new IllegalArgumentException(Translate.format("edi.msgdef!1", m_name, item));
        }
        String name = item.substring(0, m);
        String number = item.substring(m + 1).trim();
        int count;
        if (number.equals("*") || number.length() == 0) {
            count = 0;
        } else {
            try {
                count = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(Translate.format("edi.msgdef!1", m_name, item));
            }
        }
        boolean notUsed = name.startsWith(".");
        if (notUsed) {
            name = name.substring(1);
        }
        boolean not = name.startsWith("^");
        if (not) {
            name = name.substring(1);
        }
        MessageDefinitionStep step = new MessageDefinitionStep((byte) 0, name, item.charAt(m) == '!', count, 0);
        step.m_notUsed = notUsed;
        step.m_not = not;
        return step;
    }

    private MessageDefinitionStep step(int i) {
        return (i < 0 || i >= m_steps.length) ? null : m_steps[i];
    }

    /** @return the index of the following step, -1 after the last */
    public int next(int i) {
        return (i < 0 || i + 1 >= m_steps.length) ? -1 : i + 1;
    }

    /** @return for a group begin the distance to its end, for a group end the distance back to its first child */
    public int getOffset(int i) {
        MessageDefinitionStep s = step(i);
        return s == null ? 0 : s.m_offset;
    }

    /** Past the last step the definition is at its end (4). */
    public byte getStepType(int i) {
        MessageDefinitionStep s = step(i);
        return s == null ? 4 : s.m_type;
    }

    public boolean getRequired(int i) {
        MessageDefinitionStep s = step(i);
        return s != null && s.m_required;
    }

    /** Unbounded steps answer a count that never runs out. */
    public int getCount(int i) {
        MessageDefinitionStep s = step(i);
        if (s == null) {
            return 1;
        }
        return s.m_count == 0 ? UNBOUNDED : s.m_count;
    }

    public int getStepGroupId(int i) {
        MessageDefinitionStep s = step(i);
        return s == null ? 0 : s.m_groupId;
    }

    public String getAllNames(int i, boolean firstOnly) {
        MessageDefinitionStep s = step(i);
        return s == null ? "" : s.getAllNames(firstOnly);
    }

    public boolean isNot(int i) {
        MessageDefinitionStep s = step(i);
        return s != null && s.m_not;
    }

    public boolean isStar(int i) {
        MessageDefinitionStep s = step(i);
        return s != null && s.isStar();
    }

    public boolean isNotUsed(int i) {
        MessageDefinitionStep s = step(i);
        return s != null && s.m_notUsed;
    }

    public boolean isUniqueLoop(int i) {
        MessageDefinitionStep s = step(i);
        return s != null && s.m_unique;
    }

    /**
     * @param dashSuffix cleared, then given the mask ("-1") of a step name "NM1-1" that matched
     * @return -1 no match, 0 match of a one-name step or "*", k for the k-th alternative of "A|B"
     */
    public int matches(int i, String segName, StrBuilder dashSuffix) {
        dashSuffix.setLength(0);
        MessageDefinitionStep s = step(i);
        if (s == null || segName == null) {
            return -1;
        }
        String[] names = s.m_names;
        for (int k = 0; k < names.length; k++) {
            String n = names[k];
            int dash = n.indexOf('-');
            String base = dash > 0 ? n.substring(0, dash) : n;
            if (n.equals("*") || base.equals(segName)) {
                if (dash > 0) {
                    dashSuffix.append(n.substring(dash));
                }
                return names.length == 1 ? 0 : k + 1;
            }
        }
        return -1;
    }

    /** Iterates all steps from index 0. */
    public MessageDefinitionIterator iterator() {
        return new MessageDefinitionIterator(m_steps, 0);
    }

    /**
     * One step of a message definition.
     */
    public static class MessageDefinitionStep {
        private byte m_type;
        private final String[] m_names;
        private final boolean m_required;
        /** 0 is unbounded */
        private final int m_count;
        private int m_groupId;
        private int m_offset = 0;
        private boolean m_not = false;
        private boolean m_notUsed = false;
        private boolean m_unique = false;

        MessageDefinitionStep(byte type, String names, boolean required, int count, int groupId) {
            m_type = type;
            m_names = names.split("\\|", -1);
            m_required = required;
            m_count = count;
            m_groupId = groupId;
        }

        public byte getStepType() {
            return m_type;
        }

        public String getFirstName() {
            return m_names.length == 0 ? "" : m_names[0];
        }

        /** @return the names joined by '|', or only the first */
        public String getAllNames(boolean firstOnly) {
            if (firstOnly || m_names.length == 1) {
                return getFirstName();
            }
            StrBuilder sb = new StrBuilder();
            for (int i = 0; i < m_names.length; i++) {
                if (i > 0) {
                    sb.append('|');
                }
                sb.append(m_names[i]);
            }
            return sb.toString();
        }

        public boolean getRequired() {
            return m_required;
        }

        /** @return the maximum number of occurrences, 0 when unbounded */
        public int getCount() {
            return m_count;
        }

        public boolean isNotUsed() {
            return m_notUsed;
        }

        public boolean isStar() {
            return m_type == 0 && m_names.length == 1 && "*".equals(m_names[0]);
        }

        public boolean isNot() {
            return m_not;
        }

        public boolean isUniqueLoop() {
            return m_type == 2 && m_unique;
        }

        public boolean isSegmentLoop() {
            return m_type == 2 && !m_unique;
        }

        /** @return the group's own id for a group begin, the enclosing group's id for a group end */
        public int getStepGroupId() {
            return m_groupId;
        }
    }

    /**
     * Walks the steps in order; a clone continues independently from the same position.
     */
    public static class MessageDefinitionIterator implements Iterator, Cloneable {
        private final MessageDefinitionStep[] m_steps;
        private int m_index;

        MessageDefinitionIterator(MessageDefinitionStep[] steps, int index) {
            m_steps = steps;
            m_index = index;
        }

        public boolean hasNext() {
            return m_index < m_steps.length;
        }

        public Object next() {
            if (m_index >= m_steps.length) {
                throw new NoSuchElementException();
            }
            return m_steps[m_index++];
        }

        public Object clone() {
            return new MessageDefinitionIterator(m_steps, m_index);
        }
    }
}
