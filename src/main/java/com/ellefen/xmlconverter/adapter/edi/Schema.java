/*
 * Writes an XML Schema for an EDI dialect through an XWriter, driven by the settings and message
 * sequence held in Flags. emitSchema attaches the writer for one run, and getRoot then emits, in
 * order: the root element with its envelope sequence, one complexType per message, the loop group
 * types, the segment types and finally the simple element types. Segment names and element type
 * keys are collected into the sorted sets m_st and m_et while messages and segments are walked,
 * and the segment and element passes then write one definition per collected entry. The dialect's
 * currently loaded dictionary is shared state, so message definitions, segment steps and element
 * lookups all read whichever version was loaded last.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The syntax codes are small sequential values, while each behaviour flag is a single bit from
 * 0x00010000 upward, so a syntax code and any set of flags can share one int without overlapping.
 * The writer field is set only during emitSchema, so the generate methods may only run inside that
 * call.
 */
public class Schema {
    // syntax codes
    public static final int EDIXSD_EDIFACT_SYNTAX_1 = 1;
    public static final int EDIXSD_EDIFACT_SYNTAX_2 = 2;
    public static final int EDIXSD_EDIFACT_SYNTAX_3 = 3;
    public static final int EDIXSD_EDIFACT_SYNTAX_4 = 4;

    // behavior flags
    public static final int EDIXSD_XALAN_MODE       = 0x00010000;
    public static final int EDIXSD_ADD_COMMENTS     = 0x00020000;
    public static final int EDIXSD_EXPAND_ENUMS     = 0x00040000;
    public static final int EDIXSD_LONG_NAMES       = 0x00080000;
    public static final int EDIXSD_INTERACTIVE      = 0x00100000;
    public static final int EDIXSD_GROUP_WRAPPER    = 0x00200000;
    public static final int EDIXSD_EMIT_SEGMENTS    = 0x00400000;
    public static final int EDIXSD_EMIT_ELEMENTS    = 0x00800000;
    public static final int EDIXSD_LOOP_PREFIX      = 0x01000000;
    public static final int EDIXSD_VALUE_ATTRIBUTE  = 0x02000000;
    public static final int EDIXSD_DECODE_ATTRIBUTE = 0x04000000;

    private Flags m_flags;      // operating mode flags
    private Dialect m_dialect;
    private XWriter m_xw;       // schema output stream
    /**
     * Because this is a TreeSet, a segment reached from several messages, loops or envelope
     * positions is stored once, and generateSegments emits the types in sorted name order.
     */
    TreeSet m_st;               // segment type collection
    /**
     * Each entry is an element code, optionally followed by '.' and a code-list table name, as
     * built by getSchemaType. generateElements turns each entry into a simpleType named "type"
     * plus the entry.
     */
    TreeSet m_et;               // element type collection

    public Schema(Flags flags)
    {
        m_flags = flags;
        // Cached once here. getRenamedOrOriginalGroup and generateTagAttributeGroup ask m_flags
        // for the dialect again instead of using this field.
        m_dialect = m_flags.getDialect();
        m_xw = null;
        m_st = new TreeSet();
        m_et = new TreeSet();
    }

    // write schema file
    public void emitSchema(XWriter xw) throws Exception
    {
        // The writer is cleared in finally, so a failure partway through leaves no stream attached
        // to this object. Whatever was already written before the failure is not undone here.
        m_xw = xw;
        try {
            getRoot();
        }
        finally {
            m_xw = null;
        }
    }

    // write document root element
    private void getRoot() throws Exception
    {
        // With ns empty, the length check below skips targetNamespace, so the schema is written
        // without a target namespace.
        String ns = "";

        if (ns == null)
            ns = "";    // no-namespace default
        // Binds the xsd prefix before the root opens. The xsd:string, xsd:integer, xsd:decimal and
        // xsd:base64Binary type references written later depend on this binding.
        m_xw.namespace("xsd", "http://www.w3.org/2001/XMLSchema");
        m_xw.startElement("schema");
        if (ns.length() > 0)
            m_xw.attribute("targetNamespace", ns);

        // A single global element named after the dialect, typed by the complexType of the same
        // name that is written next.
        m_xw.startElement("element");
        m_xw.attribute("name", m_dialect.getName());
        m_xw.attribute("type", m_dialect.getName());
        m_xw.endElement();

        m_xw.startElement("complexType");
        m_xw.attribute("name", m_dialect.getName());

        // write simple extended FILES/GROUPS/DOCUMENT structure
        m_xw.startElement("sequence");
        // In mode 'H' the envelope sequence occurs once and the file header is optional. In every
        // other mode the whole sequence may repeat and the header has the default occurrence of
        // one.
        if (m_flags.getMode() != 'H')
            m_xw.attribute("maxOccurs", "unbounded");

        // The header element's name may be renamed, but its type keeps the original segment name.
        // Adding that name to m_st makes generateSegments define the type later.
        if (m_flags.getFileFirst() != null) { m_xw.startElement("element");
        m_xw.attribute("name", getRenamedOrOriginal(m_flags.getFileFirst()));
        m_xw.attribute("type", m_flags.getFileFirst());
        if (m_flags.getMode() == 'H')
            m_xw.attribute("minOccurs", "0");
        m_xw.endElement();
        m_st.add(m_flags.getFileFirst()); }

        // wrapper only has effect for various kinds of interchanges
        boolean wrap = false;

        // The unbounded sequence opened here stays open across the message elements written below
        // and is closed only in the group trailer block.
        if (m_flags.getGroupFirst() != null) {
            wrap = m_flags.getGroupWrapper();
            m_xw.startElement("sequence");
            m_xw.attribute("maxOccurs", "unbounded");
            // With the wrapper on, header, messages and trailer sit inside an anonymous
            // complexType of a GROUP element and are required there. Without it, the header and
            // trailer are optional directly in the repeating sequence.
            if (wrap) {
                m_xw.startElement("element");
                m_xw.attribute("name", getRenamedOrOriginal("GROUP"));
                m_xw.startElement("complexType");
                m_xw.startElement("sequence");
            }
            m_xw.startElement("element");
            m_xw.attribute("name", getRenamedOrOriginal(m_flags.getGroupFirst()));
            m_xw.attribute("type", m_flags.getGroupFirst());
            if (!wrap)
                m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            m_st.add(m_flags.getGroupFirst());
        }

        Flags.FlagsMessage[] tsDef = m_flags.getMessageSequence();
        // One element per configured message. A minimum of 1 is the XSD default and is omitted. A
        // maximum of 0 means unbounded and 1 is omitted. For example, minimum 0 with maximum 0
        // gives minOccurs="0" maxOccurs="unbounded", while minimum 1 with maximum 5 gives only
        // maxOccurs="5".
        for (int i = 0;  i < tsDef.length;  i++) {
            m_xw.startElement("element");
            // The element name may be renamed, but the type must stay the formatted tag, because
            // generateMessage uses that same tag as the complexType name.
            String name  = m_dialect.formatMessageTag(tsDef[i].getMessage());
            String wname = getRenamedOrOriginal(name);
            m_xw.attribute("name", wname);
            m_xw.attribute("type", name);
            if (tsDef[i].getMinimum() != 1)
                m_xw.attribute("minOccurs", ""+tsDef[i].getMinimum());
            // Unlike the segment and loop steps, the unbounded limit from Flags is not applied
            // here, so a large configured maximum is written as a number.
            if (tsDef[i].getMaximum() == 0)
                m_xw.attribute("maxOccurs", "unbounded");
            else if (tsDef[i].getMaximum() > 1)
                m_xw.attribute("maxOccurs", ""+tsDef[i].getMaximum());
            m_xw.endElement();
        }
        if (m_flags.getGroupLast() != null) {
            m_xw.startElement("element");
            m_xw.attribute("name", getRenamedOrOriginal(m_flags.getGroupLast()));
            m_xw.attribute("type", m_flags.getGroupLast());
            if (!wrap)
                m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            // These close tags unwind, in order, the inner sequence, the anonymous complexType
            // (after its tag attribute) and the GROUP element that were opened above.
            if (wrap) {
                m_xw.endElement();
                generateTagAttribute("GROUP");
                m_xw.endElement();
                m_xw.endElement();
            }
            m_st.add(m_flags.getGroupLast());
            // This closes the unbounded sequence opened above. The open/close balance therefore
            // relies on the group header and group trailer being set together.
            m_xw.endElement();
        }

        // The file trailer is always optional, whatever the mode.
        if (m_flags.getFileLast() != null) { m_xw.startElement("element");
        m_xw.attribute("name", getRenamedOrOriginal(m_flags.getFileLast()));
        m_xw.attribute("type", m_flags.getFileLast());
        m_xw.attribute("minOccurs", "0");
        m_xw.endElement();
        m_st.add(m_flags.getFileLast()); }

        // Closes the envelope sequence opened after the root complexType.
        m_xw.endElement();

        // close root complex type
        m_xw.endElement();

        // generate message types for different versions
        for (int i = 0;  i < tsDef.length;  i++) {
            // Dashes and dots are removed from the version before use, so for example "4.01-0"
            // becomes "4010" for both the dictionary load and the appinfo text.
            String tsVer = tsDef[i].getVersion().replaceAll("[-.]", "");
            // With a single message nothing is loaded here, so the dialect's current dictionary
            // must already match that message.
            if (tsDef.length > 1)
                m_dialect.loadDictionary(null, tsVer, tsDef[i].getMessage());
            generateMessage(tsDef[i].getMessage(), tsVer);
        }

        // gather all the anonymous segment groups (loops)
        for (int i = 0;  i < tsDef.length;  i++) {
            // The first pass left the last message's dictionary loaded, so each message's
            // dictionary is loaded again before its groups are walked.
            if (tsDef.length > 1) {
                // reload the dictionary for each message
                m_dialect.loadDictionary(null, tsDef[i].getVersion().replaceAll("[-.]", ""), tsDef[i].getMessage());
            }

            // Groups are written after all message types but before generateSegments, because the
            // segment steps inside the groups add more names to m_st. generateSegments in turn
            // must precede generateElements, since walking the segments is what fills m_et.
            generateGroups(tsDef[i].getMessage());
        }

        // generate segments (template:  all segment types)
        generateSegments();

        // generate elements (template:  all element types)
        generateElements();

        // Closes the schema root element.
        m_xw.endElement();
    }

    // write individual message type XSD
    private void generateMessage(String message, String tsVer) throws Exception
    {
        String temp;

        // The complexType name must equal the type attribute written for this message in getRoot,
        // since both come from formatMessageTag.
        String messageTag = m_dialect.formatMessageTag(message);

        m_xw.startElement("complexType");
        m_xw.attribute("name", messageTag);

        // appinfo holds the normalised version and the raw message code separated by a space. The
        // documentation text comes from the dialect's message lookup under the naming table.
        if (m_flags.getAnnotations()) {
            m_xw.startElement("annotation");
            m_xw.startElement("appinfo");
            m_xw.characters(tsVer);
            m_xw.characters(" ");
            m_xw.characters(message);
            m_xw.endElement();
            temp = m_dialect.lookupMessage(message, m_flags.getNamingTable(), tsVer, null);
            // When the plain code finds nothing, the lookup is retried with '*' appended to the
            // message code.
            if (temp == null)
                temp = m_dialect.lookupMessage(message+'*', m_flags.getNamingTable(), tsVer, null);
            m_xw.startElement("documentation");
            m_xw.characters(temp);
            m_xw.endElement();
            m_xw.endElement();
        }

        m_xw.startElement("sequence");
        // Walks the whole message definition from its first step. generateLoop writes only the
        // steps at depth 0, and the loops found there become references to group types.
        generateLoop(message, m_dialect.getMessageDefinition().iterator());
        m_xw.endElement();

        // The tag attribute is written after the sequence, because XSD places attribute
        // declarations after the content model of a complexType.
        generateTagAttribute(m_dialect.formatMessageTag(message));
        m_xw.endElement();
    }

    /**
     * Generate the sequence items of one loop level, stopping when the level is closed.
     */
    private void generateLoop(String messageType, Iterator iter) throws Exception
    {
        // The depth counts loops opened since this level started. Steps inside nested loops are
        // skipped because their content belongs to that loop's own group type. When the depth
        // drops below zero, the level that started this call has ended.
        int levelGroupDepth = 0;

        // loop through all message steps
        while (iter.hasNext()) {
            MessageDefinition.MessageDefinitionStep step = (MessageDefinition.MessageDefinitionStep) iter.next();
            switch (step.getStepType()) {
            // A segment is emitted only at this level's own depth and only when it is not flagged
            // as unused.
            case 0: // segment
                if (levelGroupDepth == 0 && !step.isNotUsed())
                    generateSegmentStep(step);
                break;
            // The depth rises even for an unused loop, so the loop's inner steps are skipped until
            // its matching end step.
            case 2: // begin of loop
                if (levelGroupDepth == 0 && !step.isNotUsed())
                    generateLoopStep(step, messageType);
                levelGroupDepth += 1;
                break;
            case 3: // end of loop
                levelGroupDepth -= 1;
                break;
            // The depth is lowered before the trailing segment is written. The end step that
            // closes this level therefore still writes its segment before the depth check below
            // ends the walk.
            case 4: // end of loop with trailing segment
                levelGroupDepth -= 1;
                String condition = step.getAllNames(true);
                if (condition != null && condition.length() > 0)
                    generateSegmentStep(step);
                break;
            }

            // end of message definition or previous levels
            if (levelGroupDepth < 0)
                break;
        }
    }

    // generate one sequence item for an EDIFACT segment
    private void generateSegmentStep(MessageDefinition.MessageDefinitionStep step) throws Exception
    {
        // Alternatives are joined with '|' in this name and become an xsd:choice below.
        String segtype = step.getAllNames(true);
        boolean mandatory = step.getRequired();
        // After the adjustment below, a value of 0 or less is written as unbounded. For example,
        // with an unbounded limit of 99, counts of 99 or 200 become unbounded and 98 stays. A
        // count must also exceed 1 for mandatory or 0 for optional segments before it can change.
        int maxOccurs = step.getCount();

        // In mode 'E', the names UIT, UIH, UNT and UNH, optionally followed by '-' and a suffix,
        // get their first two letters replaced by "UI" when interactive and "UN" otherwise. For
        // example, UNH-2 becomes UIH-2 in interactive mode.
        if (m_flags.getMode() == 'E') {
            // handle interchange/group headers and trailers
            String sg = m_flags.getInteractive() ? "UI" : "UN";
            if (segtype.matches("U[IN][TH]") || segtype.matches("U[IN][TH]-.*"))
                segtype = sg + segtype.substring(2);
        }

        // treat counts at or above the unbounded limit as unbounded
        if (m_flags.getUnbounded() > 0 && maxOccurs > (mandatory ? 1 : 0) && maxOccurs >= m_flags.getUnbounded())
            maxOccurs = 0;

        // Wildcard or negated steps become xsd:any with the same occurrence rules, and nothing is
        // added to m_st for them.
        if (!step.isStar() && !step.isNot()) {
            if (segtype.indexOf('|') == -1) {
                m_st.add(segtype);

                m_xw.startElement("element");
                m_xw.attribute("name", getRenamedOrOriginal(segtype));
                m_xw.attribute("type", segtype);
                if (!mandatory)
                m_xw.attribute("minOccurs", "0");
                if (maxOccurs != 1)
                    m_xw.attribute("maxOccurs", maxOccurs <= 0 ? "unbounded" : ""+maxOccurs);
                m_xw.endElement();
            }
            else {
                // The occurrence limits go on the choice. Each alternative element keeps the
                // default occurrence, and each alternative name is recorded so its type gets
                // defined.
                String[] names = Str.split(segtype, '|');
                m_xw.startElement("choice");
                if (!mandatory)
                    m_xw.attribute("minOccurs", "0");
                if (maxOccurs != 1)
                    m_xw.attribute("maxOccurs", maxOccurs <= 0 ? "unbounded" : ""+maxOccurs);
                for (int i = 0;  i < names.length;  i++) {
                    m_st.add(names[i]);
                    m_xw.startElement("element");
                    m_xw.attribute("name", getRenamedOrOriginal(names[i]));
                    m_xw.attribute("type", names[i]);
                    m_xw.endElement();
                }
                m_xw.endElement();
            }
        }
        else {
            m_xw.startElement("any");
            if (!mandatory)
                m_xw.attribute("minOccurs", "0");
            if (maxOccurs != 1)
                m_xw.attribute("maxOccurs", maxOccurs <= 0 ? "unbounded" : ""+maxOccurs);
            m_xw.endElement();
        }
    }

    // generate an element in the sequence pointing to the group type
    private void generateLoopStep(MessageDefinition.MessageDefinitionStep step, String messageId) throws Exception
    {
        // Entries are keyed by the message id, then "_GROUP_" or "_UNIQUE_", then the group id,
        // e.g. "M1_GROUP_3". Each value is a string array whose third entry, when present, sets
        // the number of suffixes.
        Map loopMap = m_flags.getEDI().getLoopSuffixMap(messageId);

        String[] loopSuffix = null;
        if (loopMap != null) loopSuffix = (String[])loopMap.get(messageId+(step.isSegmentLoop()? "_GROUP_": "_UNIQUE_")+step.getStepGroupId());

        // Without suffixes, a single reference carries the loop's own required flag and count.
        if (loopSuffix == null) {
            // no loop-specific suffixes
            doOneSequenceLoopInner(step, messageId, step.getRequired(), step.getCount(), "");
        } else {
            // generate one numbered loop element per suffix up to the maximum
            int maxSuffix = 10;  // default
            // The third suffix entry, when present, must parse as an integer. Otherwise the number
            // of elements is the loop count capped at 10, e.g. count 4 gives _1.._4 and count 25
            // or an unbounded count (0) gives _1.._10.
            if (loopSuffix.length >= 3) maxSuffix = Integer.parseInt(loopSuffix[2]);
            else if (step.getCount() > 0) maxSuffix = Math.min(maxSuffix, step.getCount());
            // Only the first numbered element can be mandatory. Every later one, e.g. _2 to _10,
            // is written with minOccurs="0".
            boolean areMandatory = step.getRequired();
            for (int i = 1;  i <= maxSuffix;  i++) {
                doOneSequenceLoopInner(step, messageId, areMandatory, 1, "_" + i); // only 1 occurrence
                areMandatory = false;
            }
        }
    }

    private void doOneSequenceLoopInner(MessageDefinition.MessageDefinitionStep step, String messageId, boolean areMandatory,
            int maxOccurs, String nameSuffix) throws Exception {
        String groupName = ""+step.getStepGroupId();

        m_xw.startElement("element");
        String typeName;
        // The type name must match the complexType names that generateGroups writes for the same
        // group id: GROUP_n for segment loops and UNIQUE_n for the others.
        if (step.isSegmentLoop()) typeName = "GROUP_" + groupName;
        else typeName = "UNIQUE_" + groupName;
        // With the loop prefix on, only the element name gets the formatted message tag. For
        // example, message tag "M1" and segment loop 2 give the element "M1_GROUP_2" (before
        // remapping, then plus any suffix such as "_1"), while its type stays "GROUP_2".
        String elementName = m_flags.getLoopPrefix() ? (m_dialect.formatMessageTag(messageId)+'_'+typeName) : typeName;
        m_xw.attribute("name", getRenamedOrOriginalGroup(elementName, messageId)+nameSuffix);
        m_xw.attribute("type", typeName);

        // The unbounded limit below is tested against 1 for mandatory loops and 0 for optional
        // ones. Numbered suffix elements arrive with maxOccurs 1 and so never become unbounded.
        if (!areMandatory) m_xw.attribute("minOccurs", "0");

        // treat counts at or above the unbounded limit as unbounded
        if (m_flags.getUnbounded() > 0 && maxOccurs > (areMandatory ? 1 : 0) && maxOccurs >= m_flags.getUnbounded())
            maxOccurs = 0;

        if (maxOccurs != 1) m_xw.attribute("maxOccurs", maxOccurs <= 0 ? "unbounded" : ""+maxOccurs);
        m_xw.endElement();
    }

    // generate a complex type for each loop of the message
    private void generateGroups(String messageType) throws Exception
    {
        // process segment groups (=loops)
        Iterator iter = m_dialect.getMessageDefinition().iterator();
        while (iter.hasNext()) {
            MessageDefinition.MessageDefinitionStep step = (MessageDefinition.MessageDefinitionStep) iter.next();
            // Every used segment loop begin, at any nesting depth, gets its own complexType,
            // because the outer walk continues through the nested steps.
            if (step.getStepType()==2 &&
                    step.isSegmentLoop() && !step.isNotUsed()) {
                m_xw.startElement("complexType");
                String groupName = "GROUP_" + step.getStepGroupId();
                String groupXName = m_flags.getLoopPrefix() ? (m_dialect.formatMessageTag(messageType)+'_'+groupName) : groupName;
                // The type keeps the unprefixed name that doOneSequenceLoopInner references. The
                // prefixed name is used only for the tag attribute lookup.
                m_xw.attribute("name", groupName);
                m_xw.startElement("sequence");
                // The iterator is cloned so that the nested generateLoop starts just after this
                // loop begin and stops at its end, without advancing the outer walk that searches
                // for further loops.
                generateLoop(messageType, (Iterator)((MessageDefinition.MessageDefinitionIterator)iter).clone());
                m_xw.endElement();
                generateTagAttributeGroup(groupXName, messageType);
                m_xw.endElement();
            }
        }

        // process unique loops
        iter = m_dialect.getMessageDefinition().iterator();
        // A second, separate walk handles unique loops the same way, so all GROUP_ types are
        // written before any UNIQUE_ types.
        while (iter.hasNext()) {
            MessageDefinition.MessageDefinitionStep step = (MessageDefinition.MessageDefinitionStep) iter.next();
            if (step.getStepType()==2 && step.isUniqueLoop() && !step.isNotUsed()) {
                m_xw.startElement("complexType");
                String groupName = "UNIQUE_" + step.getStepGroupId();
                String groupXName = m_flags.getLoopPrefix() ? (m_dialect.formatMessageTag(messageType)+'_'+groupName) : groupName;
                m_xw.attribute("name", groupName);
                m_xw.startElement("sequence");
                generateLoop(messageType, (Iterator)((MessageDefinition.MessageDefinitionIterator)iter).clone());
                m_xw.endElement();
                generateTagAttributeGroup(groupXName, messageType);
                m_xw.endElement();
            }
        }
    }

    // generate all segment type definitions:  template:  complexType
    private void generateSegments() throws Exception
    {
        String stp, doc;
        Runtype rt;

        // process all segments found above
        for (Iterator iter = m_st.iterator();  iter.hasNext();  ) {
            stp = (String) iter.next();

            m_xw.startElement("complexType");
            m_xw.attribute("name", stp);

            // Segment documentation is looked up under the segment name with ".D" appended and is
            // only written when annotations are on.
            doc = m_dialect.lookupSegment(stp+".D");
            if (doc != null && m_flags.getAnnotations()) {
                m_xw.startElement("annotation");
                m_xw.startElement("documentation");
                m_xw.characters(doc);
                m_xw.endElement();
                m_xw.endElement();
            }

            // generate segment child elements
            m_xw.startElement("sequence");

            int pos = 1;
            String typ;

            // Component positions start at 1 and continue until the dialect returns no step, one
            // Runtype per position. Each is written with a fresh top-level Tag for the segment and
            // level 1.
            while ((typ = m_dialect.getSegmentStep(stp, pos)) != null) {
                rt = new Runtype(m_dialect, stp, pos, typ);
                generateComponent(null, rt, new Tag(stp), pos, 1);
                pos++;
            }

            m_xw.endElement();

            // The tag attribute comes after the sequence and is only written for segments that
            // have a rename.
            generateTagAttribute(stp);
            m_xw.endElement();
        }

        // process mapcode targets (would otherwise not be generated)
        generateMappedTargets();
    }

    private void generateMappedTargets() throws Exception
    {
        // prepare mapcode targets for output
        Runtype rt; TreeMap sorted = new TreeMap();
        String mt;
        // Each code is put into the map in the update clause, after its Runtype is built, so the
        // types are later emitted in sorted code order.
        for (Iterator it = m_flags.getEDI().getMappedCodesIterator();  it.hasNext(); sorted.put(mt, rt)) {
            mt = (String) it.next();
            if ((rt = new Runtype(m_dialect, mt)) == null)
                throw new ConverterException(Translate.format("sef.mapcode5a", mt));
        }

        String name;
        for (Iterator it = sorted.entrySet().iterator();  it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            rt = (Runtype) e.getValue(); mt = (String) e.getKey();
            // The rename, when there is one, takes the place of the code as the name.
            name = m_flags.getEDI().doRename(mt); if (name==null) name = mt;
            // Complex targets become a named complexType with a child sequence. Simple targets
            // become a named complexType with simple content.
            if (rt.isComplex()) {
                generateComplexElement(rt, new Tag(mt), 1, name, true);
            }
            else {
                generateComplexElementWithSimpleContent(null, rt, new Tag(mt), 1, name, true);
            }
        }
    }

    /**
     * Generate sequence items for EDI data element, flattening into any generated composite or segment.
     */
    private int generateComponent(Runtype rp, Runtype rt, Tag sTag, int pos, int minLevelForces) throws Exception
    {
        // generate/decode composite codes used as segment names
        Tag tPos = new Tag(sTag, m_dialect, pos);
        // A position with a map code is replaced by a choice of code-specific elements and always
        // consumes exactly one position.
        MapCode mc = m_flags.getEDI().getMapCode(tPos.tag());
        if (mc != null) {
            generateChoicesForMapCode(rt, tPos, mc, minLevelForces);
            return pos+1;
        }

        // A rename for the component's tag switches simple components to the simple-content form
        // and sets the element name of nested composites.
        String rename = m_flags.getEDI().doRename(tPos.tag());
        if (rt.isComplex()) {
            // Levels count down from the segment at 1. A composite directly in a segment is nested
            // with its children at level 2, and a composite at level 2 is nested too. A composite
            // at level 3 or deeper is not wrapped; its children go straight into the current
            // sequence, and the returned position skips past all of them.
            if (minLevelForces > 2) {
                // flatten deeply nested composites
                pos = generateFlattenedElement(rt, sTag, pos, minLevelForces, rename);
            }
            else {
                generateComplexElement(rt, tPos, minLevelForces, rename, false);
                pos++;
            }
        }
        else {
            // A plain simple element cannot carry attributes, so the
            // complexType-with-simple-content form is used whenever a tag, decode or value
            // attribute may be needed.
            if ((rename != null) || (m_flags.getDecodeAttribute() == true && rt.canDecode() == true)
                    || (m_flags.getValueAttribute() == true)) {
                generateComplexElementWithSimpleContent(rp, rt, tPos, minLevelForces, rename, false);
            }
            else {
                generateSimpleElement(rp, rt, tPos, minLevelForces);
            }
            pos++;
        }

        return pos;
    }

    private static String getElementName(Runtype rp, Tag sTag, boolean fullNames)
    {
        String eName = sTag.tag();

        // With long names, the description of the innermost position is appended after '-' and the
        // result is normalised by NameTable.FixEDIName. For example, tag "X01" with description
        // "Name" becomes "X01-Name" before fixing. An empty description leaves the bare tag.
        if (fullNames) {
            String desc = rp.desc(sTag.lowest());
            if (desc.length() > 0) {
                eName += '-' + desc;
                eName = NameTable.FixEDIName(eName, null);
            }
        }
        return eName;
    }

    // generate all element type definitions:  template:  simpleType
    private void generateElements() throws Exception
    {
        String s, ets, eck, s2;
        Map table2;
        char ety;
        int min, max;
        boolean integral;
        StrBuilder integralLengths = new StrBuilder();
        StrBuilder numericLengths = new StrBuilder();
        String[] els;

        // process all elements found above
        for (Iterator it = m_et.iterator();  it.hasNext(); ) {
            // Keys come in sorted order from m_et, and each is parsed into an element code and an
            // optional table suffix s.
            ets = (String) it.next();
            s = null;

            // find occurrence of ~ or ...
            int i = ets.indexOf('~'), ii = ets.indexOf("...");
            // The key is cut at whichever comes first, '~' or "...". For example, "1234~A...B"
            // becomes "1234", and "12...3~4" becomes "12".
            if (ii != -1 && (i == -1 || i > ii))
                i = ii;
            if (i != -1)
                ets = ets.substring(0, i);

            // determine whether data element or composite
            int n = ets.indexOf('.');
            // A key starting with an uppercase letter counts as a composite and anything else as a
            // data element, so "1234" is a data element and "C123" a composite.
            boolean dataElement = !(ets.charAt(0) >= 'A' && ets.charAt(0) <= 'Z');
            // For TRADACOMS the letter test is replaced by asking the dialect whether the part
            // before the first '.' is a known composite.
            if (m_dialect instanceof TRADACOMS) {
                String ets2 = ets;
                if (n != -1) ets2 = ets2.substring(0, n);
                dataElement = (m_dialect.lookupComposite(ets2) == null);
            }
            // For data elements everything after the first '.' is the table suffix, so "1234.T1"
            // gives code "1234" and suffix "T1".
            if (dataElement) {
                // chop off element name
                if (n != -1) {
                    s = ets.substring(n+1);
                    ets = ets.substring(0, n);
                }
            } else {
                // chop off composite name
                int m;
                // Composites keep their first '.' and lose only the part after a second, last dot.
                // "C1.2.T" gives "C1.2" and suffix "T", while "C1.2" stays whole.
                if ((m = ets.lastIndexOf('.')) != -1 && m != n) {
                    s = ets.substring(m+1);
                    ets = ets.substring(0, m);
                }
            }

            // In mode 'H' a missing element entry falls back to the composite entry without its
            // first character. Other modes need an element entry here.
            eck = m_dialect.lookupElement(ets);
            if (eck == null && m_flags.getMode() == 'H')
                eck = m_dialect.lookupComposite(ets).substring(1);

            ety = Character.toLowerCase(eck.charAt(0));
            integral = false;
            // Field 0 starts with the type letter and may carry '*' and a table name. Fields 1 and
            // 2 are read as the minimum and maximum lengths, and field 4 as the documentation
            // text.
            els = Str.split(eck, ',', 5);
            min = AdapterHelpers.toInteger(els[1]);
            max = AdapterHelpers.toInteger(els[2]);

            // generate type declaration
            m_xw.startElement("simpleType");
            // This name must equal "type" plus the value recorded by getSchemaType, with '+' in
            // the suffix turned into '_', or element references will not resolve.
            m_xw.attribute("name", "type" + (s == null ? ets : ets + '.' + s.replace('+', '_')));

            // look for field specific x schema type table
            if (s == null) {
                // Without a suffix in the key, a table name after '*' in field 0 is used instead.
                i = els[0].indexOf('*');
                if (i > -1)
                    s = els[0].substring(i+1);
            }

            // get table name, skipping any field specific ones containing X
            table2 = null;
            // Table names containing 'X' are not read. Otherwise the table defaults to the element
            // code itself.
            if (s == null || s.indexOf('X') == -1) {
                // read field specific type table
                s = s == null ? ets : s;
                table2 = Dialect.getTable(m_dialect, null, s, m_flags.getVersion(), m_dialect.getSystemVersion());
            }
            // In mode 'H' with enumerated code lists, a found table clears the maximum, which
            // removes the maxLength facet and selects the plain numeric type.
            if (table2 != null && m_flags.getEnumCodelists() && m_flags.getMode() == 'H')
                max = 0;

            // handle annotations
            if (m_flags.getAnnotations()) {
                s2 = els[4];
                // A documentation field of "#" is treated as no documentation.
                if (s2.length() > 0 && !"#".equals(s2)) {
                    m_xw.startElement("annotation");
                    m_xw.startElement("documentation");
                    m_xw.characters(s2);
                    m_xw.endElement();
                    m_xw.endElement();
                }
            }

            m_xw.startElement("restriction");

            // The lowercased type letter chooses the base type. Any letter not listed below stops
            // generation with a RuntimeException.
            switch (ety) {
            // define simple base type
            case 'n': // plain numeric
            case 'q': // function qualifier
            case 'r': // element reference
                // This uses the same marking scheme as the numeric branch below, but through
                // integralLengths and the integral type names.
                if (integral) {
                    if (min == 0 && max > 0) {
                        m_xw.attribute("base", "integral"+els[2]);
                        if (integralLengths.length() < max+1)
                            integralLengths.setLength(max+1);
                        integralLengths.setCharAt(max, 'x');
                    }
                    else {
                        m_xw.attribute("base", "integral");
                        if (integralLengths.length() == 0)
                            integralLengths.append('x');
                        else
                            integralLengths.setCharAt(0, 'x');
                    }
                }
                else {
                    // With minimum 0 and maximum 5, the element uses "numeric5" and position 5 of
                    // numericLengths is marked. A union type named numeric5 is written after the
                    // loop. Position 0 marks the plain unbounded "numeric" type.
                    if (min == 0 && max > 0) {
                        m_xw.attribute("base", "numeric"+els[2]);
                        if (numericLengths.length() < max+1)
                            numericLengths.setLength(max+1);
                        numericLengths.setCharAt(max, 'x');
                    }
                    else {
                        m_xw.attribute("base", "numeric");
                        if (numericLengths.length() == 0)
                            numericLengths.append('x');
                        else
                            numericLengths.setCharAt(0, 'x');
                    }
                }
                break;
            case 'a': // alpha
            case 'e': // alphanumeric or ISO-8859-1
            case 's': // syntax identifier
            case 'f': // function
            case 'd': // date
            case 'm': // message reference
            case 'i': // interchange reference or scheme
            case 'h': // character
            case 'g': // loop(group)
            case 't': // iso tag
            case 'p': // Primary Key
                m_xw.attribute("base", "xsd:string");
                // A maximum of 0 or less writes no maxLength facet, leaving the string
                // unrestricted in length.
                if (max > 0) {
                    m_xw.startElement("maxLength");
                    m_xw.attribute("value", ""+max);
                    m_xw.endElement();
                }
                break;
            case 'b': // binary
                m_xw.attribute("base", "xsd:base64Binary");
                if (max > 0) {
                    m_xw.startElement("maxLength");
                    m_xw.attribute("value", ""+max);
                    m_xw.endElement();
                }
                break;
            case 'w': // wrapper
                m_xw.attribute("base", "xsd:string");
                if (max > 0) {
                    m_xw.startElement("maxLength");
                    m_xw.attribute("value", ""+max);
                    m_xw.endElement();
                }
                break;
            default:
                // The exception message carries the unrecognised type letter.
                throw new RuntimeException(Translate.format("edi.schema!1", Character.toString(ety)));
            }

            // generate enumeration entries from type values read from type table
            if (m_flags.getEnumCodelists() && table2 != null) {
                // Enumeration values are the table keys in sorted order. Each table value becomes
                // the documentation for its value when annotations are on.
                Iterator itt = sort(table2).iterator();

                // add dummy values for HL7 0003 event codes
                TreeMap eventMap = null;
                // Only in test mode, for HL7 and table "H0003": message names of three characters
                // are used whole, and longer names from index 4 on. For example, "ADT_A01" gives
                // "A01". Names shorter than three characters are skipped.
                if (m_flags.isTestMode() && m_dialect instanceof HL7 && "H0003".equals(s)) {
                    for (int j = 0;  j < m_flags.getMessageSequence().length;  j++) {
                        String messageName = m_flags.getMessageSequence()[j].getMessage();
                        // skip short message names
                        if (messageName.length() < 3) continue;
                        if (eventMap == null) eventMap = new TreeMap();
                        String eventType = (messageName.length()==3)? messageName: messageName.substring(4);
                        eventMap.put(eventType, messageName);
                    }
                }

                while (itt.hasNext()) {
                    // add enumeration value
                    m_xw.startElement("enumeration");
                    s2 = (String) itt.next();
                    m_xw.attribute("value", s2);
                    // Codes already in the table are removed from the event map, so each value is
                    // enumerated only once.
                    if (eventMap != null && eventMap.containsKey(s2)) eventMap.remove(s2);
                    if (m_flags.getAnnotations()) {
                        m_xw.startElement("annotation");
                        m_xw.startElement("documentation");
                        m_xw.characters((String) table2.get(s2));
                        m_xw.endElement();
                        m_xw.endElement();
                    }
                    m_xw.endElement();
                }
                // The remaining event codes are appended after the table values, each documented
                // by the message name it came from.
                if (eventMap != null) for (Iterator it2 = eventMap.entrySet().iterator();  it2.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it2.next();
                    // add enumeration value
                    m_xw.startElement("enumeration");
                    m_xw.attribute("value", (String) e.getKey());
                    if (m_flags.getAnnotations()) {
                        if (e.getValue() instanceof String) {
                            m_xw.startElement("annotation");
                            m_xw.startElement("documentation");
                            m_xw.characters((String) e.getValue());
                            m_xw.endElement();
                            m_xw.endElement();
                        }
                    }
                    m_xw.endElement();
                }
            }

            // Closes the restriction and then the simpleType of this entry.
            m_xw.endElement();

            m_xw.endElement();
        }

        // generate unions for nonneg integer element lengths used above
        if (integralLengths.length() > 0 && integralLengths.charAt(0) == 'x') {
            // unbounded
            m_xw.startElement("simpleType");
            m_xw.attribute("name", "integral");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:integer");
            m_xw.endElement();
            m_xw.endElement();
        }
        // For each marked length N, integralN is a union of xsd:integer with strings of at most N
        // characters.
        for (int i = 1;  i < integralLengths.length();  i++) {
            if (integralLengths.charAt(i) == 'x') {
                // for each valid field length limit
                m_xw.startElement("simpleType");
                m_xw.attribute("name", "integral"+i);
                m_xw.startElement("union");

                // integer part of union
                m_xw.startElement("simpleType");
                m_xw.startElement("restriction");
                m_xw.attribute("base", "xsd:integer");
                m_xw.endElement();
                m_xw.endElement();

                // string part of union
                m_xw.startElement("simpleType");
                m_xw.startElement("restriction");
                m_xw.attribute("base", "xsd:string");
                m_xw.startElement("maxLength");
                m_xw.attribute("value", ""+i);
                m_xw.endElement();
                m_xw.endElement();
                m_xw.endElement();

                m_xw.endElement();
                m_xw.endElement();
            }
        }
        // Position 0 marks use of the plain unbounded numeric type, which is a bare xsd:decimal
        // restriction.
        if (numericLengths.length() > 0 && numericLengths.charAt(0) == 'x') {
            // unbounded
            m_xw.startElement("simpleType");
            m_xw.attribute("name", "numeric");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:decimal");
            m_xw.endElement();
            m_xw.endElement();
        }
        // For each marked length N, numericN is a union of xsd:decimal with strings of at most N
        // characters. For example, with marks at 5 and 8, numeric5 and numeric8 are written.
        for (int i = 1;  i < numericLengths.length();  i++) {
            if (numericLengths.charAt(i) == 'x') {
                // for each valid field length limit
                m_xw.startElement("simpleType");
                m_xw.attribute("name", "numeric"+i);
                m_xw.startElement("union");

                // decimal part of union
                m_xw.startElement("simpleType");
                m_xw.startElement("restriction");
                m_xw.attribute("base", "xsd:decimal");
                m_xw.endElement();
                m_xw.endElement();

                // string part of union
                m_xw.startElement("simpleType");
                m_xw.startElement("restriction");
                m_xw.attribute("base", "xsd:string");
                m_xw.startElement("maxLength");
                m_xw.attribute("value", ""+i);
                m_xw.endElement();
                m_xw.endElement();
                m_xw.endElement();

                m_xw.endElement();
                m_xw.endElement();
            }
        }
    }

    // copy map keys into a sorted set
    private static TreeSet sort(Map map)
    {
        // The keys are ordered by their natural ordering, so they must be mutually comparable; an
        // empty map gives an empty set.
        TreeSet tree = new TreeSet();

        for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            tree.add(it.next());
        }

        return tree;
    }

    // get renamed element name
    private String getRenamedOrOriginal(String name)
    {
        // Everything from the first '-' is dropped before the rename lookup, so "ABC-2" is looked
        // up as "ABC" and returned as "ABC" when no rename exists.
        int dashIndex = name.indexOf('-');
        if (dashIndex != -1) name = name.substring(0,dashIndex);
        String fixedName = m_flags.getEDI().doRename(name);
        if (fixedName == null) return name;
        return fixedName;
    }
    
    // get renamed group name
    private String getRenamedOrOriginalGroup(String name, String messageType)
    {
        // Element 0 of the remapped pair is the name to use. generateTagAttributeGroup checks
        // element 1 of the same lookup.
        return m_flags.getEDI().getRemappedGroupTag(m_flags.getDialect(), messageType, name, 0)[0];
    }
    
    // add element-type tag attribute
    private void generateTagAttribute(String name) throws Exception
    {
        // only generate for renamings
        if (m_flags.getEDI().doRename(name) != null) generateTagAttributeInner(name);
    }

    private void generateTagAttributeGroup(String name, String messageType) throws Exception
    {
        // The fixed tag attribute is only added when the remap lookup returns a non-null second
        // element for this group name.
        if (m_flags.getEDI().getRemappedGroupTag(m_flags.getDialect(), messageType, name, 0)[1] != null)
            generateTagAttributeInner(name);
    }

    /**
     * Declares a required attribute "tag" whose value is fixed to the given original name, so any
     * renamed element still carries its original tag in instance documents.
     */
    private void generateTagAttributeInner(String name) throws Exception
    {
        m_xw.startElement("attribute");
        m_xw.attribute("name", "tag");
        m_xw.attribute("type", "xsd:string");
        m_xw.attribute("fixed", name);
        m_xw.attribute("use", "required");
        m_xw.endElement();
    }

    private void generateDecodeAttribute() throws Exception
    {
        // No use attribute is written, so this attribute is optional by the XSD default; the value
        // attribute below is the same.
        m_xw.startElement("attribute");
        m_xw.attribute("name", "decode");
        m_xw.attribute("type", "xsd:string");
        m_xw.endElement();
    }

    private void generateValueAttribute() throws Exception
    {
        m_xw.startElement("attribute");
        m_xw.attribute("name", "value");
        m_xw.attribute("type", "xsd:string");
        m_xw.endElement();
    }

    private void generateSimpleElement(Runtype rp, Runtype rt, Tag sTag, int minLevelForces) throws Exception
    {
        m_xw.startElement("element");

        // The Runtype itself supplies the description for the long name, and the type reference is
        // "type" plus the recorded key, which generateElements defines later.
        String rename = getElementName(rt, sTag, m_flags.getLongNames());
        m_xw.attribute("name", rename);

        // it's a reference to a simple element type
        String ets = getSchemaType(rp, rt, sTag);
        m_xw.attribute("type", "type" + ets);
        doMinMaxOccurs(rt, minLevelForces);
        m_xw.endElement();

        // remember simple element type
        m_et.add(ets);
    }

    private void generateChoicesForMapCode(Runtype rt, Tag sTag, MapCode mc, int minLevelForces) throws Exception
    {
        // make sure code list type is valid and simple
        Runtype mca = new Runtype(m_dialect, mc.getCodeTag());
        // The code tag's own definition must exist and be simple, because its code list table
        // supplies the choice alternatives.
        if (mca == null)
            throw new ConverterException(Translate.format("sef.mapcode5", mc.toString(), mc.getCodeTag()));
        if (mca.isComplex())
            throw new ConverterException(Translate.format("sef.mapcode1", mc.toString(), mc.getCodeTag()));

        // get the code list table of the code tag
        Map table = m_dialect.getCodeListTable(mca.table(), m_flags.getVersion());

        // remember simple element type for this composite
        if (!rt.isComplex()) {
            // The simple type key is recorded even though the choice elements below do not
            // reference it, so generateElements still writes its simpleType.
            String ets = getSchemaType(null, rt, sTag);
            m_et.add(ets);
        }

        // With a code list, each code becomes an alternative named tag plus '_' plus the code, all
        // typed by the tag name. For example, codes "A" and "B" under tag "X01" give the elements
        // "X01_A" and "X01_B".
        if (table != null) {
            // generate element choice for all valid code list entries
            m_xw.startElement("choice");
            doMinMaxOccurs(rt, minLevelForces);
            for (Iterator it = sort(table).iterator();  it.hasNext(); ) {
                m_xw.startElement("element");
                String code = (String) it.next();
                // The choice carries minOccurs and, at level 1, maxOccurs. The alternatives keep
                // the default single occurrence.
                m_xw.attribute("name", sTag.tag()+'_'+code);
                m_xw.attribute("type", sTag.tag());
                m_xw.endElement();
            }
            m_xw.endElement();
        }
        else {
            // generate a single element when there is no code list
            m_xw.startElement("element");
            m_xw.attribute("name", sTag.tag());
            m_xw.attribute("type", sTag.tag());
            if (!rt.isMandatory())
                m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
        }
    }

    private void generateComplexElement(Runtype rt, Tag sTag, int minLevelForces, String renamed, boolean topLevel) throws Exception
    {
        int pos = 1;
        String rename = getElementName(rt, sTag, m_flags.getLongNames());

        // At top level the result is a named complexType. Otherwise it is an element with
        // occurrence limits wrapping an anonymous complexType.
        if (topLevel) {
            m_xw.startElement("complexType");
            m_xw.attribute("name", rename);
        }
        else {
            m_xw.startElement("element");

            m_xw.attribute("name", renamed == null ? rename : renamed);

            doMinMaxOccurs(rt, minLevelForces);
            m_xw.startElement("complexType");
        }

        doSchemaComment(rt);

        // generate sequence of child elements
        m_xw.startElement("sequence");
        // pos tracks component positions and may jump ahead when a flattened child expands into
        // several positions. Both it and the child index are bounded, pos by 100 and by the child
        // count, and a missing child ends the loop early.
        for (int current = 1;  pos < 100 && pos <= rt.children();  current++) {
            Runtype cp = rt.child(current);
            if (cp == null) break;
            pos = generateComponent(rt, cp, sTag, pos, minLevelForces+1);
        }
        m_xw.endElement();

        // The tag attribute appears on top-level types and on renamed nested elements, after the
        // sequence.
        if (topLevel || renamed != null) {
            generateTagAttributeInner(sTag.tag());
        }

        // Decode and value attributes are only added to composites nested at level 2 or deeper.
        if (minLevelForces >= 2) {
            if ((m_flags.getDecodeAttribute() == true && rt.canDecode() == true)) {
                generateDecodeAttribute();
            }

            if (m_flags.getValueAttribute() == true) {
                generateValueAttribute();
            }
        }

        m_xw.endElement();
        if (!topLevel)
            m_xw.endElement();
    }

    private int generateFlattenedElement(Runtype rt, Tag sTag, int pos, int minLevelForces, String renamed) throws Exception
    {
        doSchemaComment(rt);

        // Children are written straight into the enclosing sequence one level deeper, and the
        // returned position continues the parent's numbering past them.
        for (int current = 1;  current <= 100 && current <= rt.children();  current++) {
            Runtype cp = rt.child(current);
            if (cp == null) break;
            pos = generateComponent(rt, cp, sTag, pos, minLevelForces+1);
        }

        return pos;
    }

    private void generateComplexElementWithSimpleContent(Runtype rp, Runtype rt, Tag sTag, int minLevelForces, String renamed, boolean topLevel) throws Exception
    {
        // Same shape as generateComplexElement: a named type at top level, otherwise an element
        // with occurrence limits around an anonymous complexType.
        if (topLevel) {
            m_xw.startElement("complexType");
            m_xw.attribute("name", sTag.tag());
        }
        else {
            m_xw.startElement("element");

            m_xw.attribute("name", renamed == null ? sTag.tag() : renamed);
            doMinMaxOccurs(rt, minLevelForces);
            m_xw.startElement("complexType");
        }

        m_xw.startElement("simpleContent");
        // The attributes must sit inside the extension. The three closes below end the extension,
        // simpleContent and complexType, and the fourth, when not top level, ends the element.
        m_xw.startElement("extension");
        String et = getSchemaType(rp, rt, sTag);
        m_xw.attribute("base", "type" + et);
        if (renamed != null) {
            generateTagAttributeInner(sTag.tag());
        }
        if (m_flags.getDecodeAttribute() == true && rt.canDecode() == true) {
            generateDecodeAttribute();
        }
        if (m_flags.getValueAttribute() == true) {
            generateValueAttribute();
        }
        m_xw.endElement();
        m_xw.endElement();
        m_xw.endElement();

        if (!topLevel)
            m_xw.endElement();

        // remember simple element type
        m_et.add(et);
    }

    // get schema type for simple element or simple content
    private String getSchemaType(Runtype rp, Runtype rt, Tag sTag) throws IOException
    {
        // The key is the element code, extended with '.' and a table name only when code lists are
        // enumerated and the component is simple.
        String ets = rt.code(), type = ets, doc = null;

        // append the enumeration table name for simple components if code lists are enumerated
        if (m_flags.getEnumCodelists() && !rt.isComplex()) {
            // For HL7 the comparison name is taken from the element entry between '*' and the
            // first ','. When there is no ',' or the '*' comes after it, the code itself is kept.
            if (m_dialect instanceof HL7) {
                String temp = m_dialect.getElementEntry(ets);
                int m = temp == null ? -1 : temp.indexOf('*');
                if (m != -1) {
                    int n = temp.indexOf(',');
                    if (m < n)
                        type = temp.substring(m+1,n);
                }

                if (rt.table() != null)
                    doc = rt.table().replace('+', '_');

            } else
                doc = rt.table();
        }

        // A table name equal to the comparison name adds nothing. For example, code "1234" with
        // table "T1" gives "1234.T1", but with table "1234" it stays "1234".
        if (doc != null && !doc.equals(type))
            ets += '.' + doc;

        return ets;
    }

    private void doSchemaComment(Runtype rt) throws Exception
    {
        if (m_dialect instanceof HL7) {
            String type = rt.type();
            // For HL7, types starting with "Z_C1" are commented "CM", and other "Z_" types get no
            // comment. The rest are commented as the type up to any '*' after its first character,
            // then ": " and the description.
            if (type.startsWith("Z_C1"))
                m_xw.comment("CM");
            else if (!type.startsWith("Z_")) {
                int m = type.indexOf('*');
                if (m <= 0) {
                    m_xw.comment(type + ": " + rt.desc());
                }
                else {
                    m_xw.comment(type.substring(0,m) + ": " + rt.desc());
                }
            }
        } else
            m_xw.comment(rt.code());
    }

    private void doMinMaxOccurs(Runtype rt, int minLevelForces) throws Exception
    {
        // write minOccurs
        int minOccurs = rt.isMandatory() ? 1 : 0;
        // Only optional components write minOccurs, and always as "0".
        if (minOccurs != 1)
            m_xw.attribute("minOccurs", Integer.toString(minOccurs));

        // write maxOccurs (top levels only)
        if (minLevelForces < 2) {
            // maxOccurs is only written at level 1, directly inside a segment. For example, with
            // limit 99, a repeat of 150 becomes unbounded, 3 gives "3", and 1 writes nothing.
            int maxOccurs = rt.repeat();

            // treat counts at or above the unbounded limit as unbounded
            if (m_flags.getUnbounded() > 0 && maxOccurs > minOccurs && maxOccurs >= m_flags.getUnbounded())
                maxOccurs = 0;

            if (maxOccurs <= 0)
                m_xw.attribute("maxOccurs", "unbounded");
            else
                if (maxOccurs > 1)
                    m_xw.attribute("maxOccurs", Integer.toString(maxOccurs));
        }
    }

    /**
     * Tracks a component's tag and its position within the segment: the top-level position, the
     * second-level position, and the innermost position that getElementName uses for descriptions.
     */
    protected static class Tag {
        private String m_tag;
        private String m_seg;
        private int m_pos;              //pos - top level component position
        private int m_sub;              //sub - sublevel component position
        private int m_lowest;           //lowest - position of the innermost component

        public Tag(String seg)
        {
            m_seg = seg;
            int n = seg.indexOf('-');
            // The tag is the segment name up to the first '-', so "ABC-2" gives tag "ABC" while
            // seg keeps "ABC-2". Positions start at 0, marking the segment itself.
            m_tag = n == -1 ? seg : seg.substring(0, n);
            m_pos = 0;
            m_sub = 0;
            m_lowest = 0;
        }

        public Tag(Tag sTag, Dialect dialect, int pos)
        {
            // The first level sets m_pos, the second sets m_sub, and deeper levels inherit both.
            // For example, position 3 under a segment gives 3/0, its child at 2 gives 3/2, and a
            // grandchild at 1 stays 3/2 with lowest 1.
            if (sTag.m_pos == 0) {
                m_pos = pos;
                m_sub = 0;
            }
            else {
                if (sTag.m_sub == 0) {
                    m_pos = sTag.m_pos;
                    m_sub = pos;
                }
                else {
                    m_pos = sTag.m_pos;
                    m_sub = sTag.m_sub;
                }
            }
            m_seg = sTag.seg();
            // The dialect builds the child tag from the parent's tag and this position, and the
            // segment name is carried down unchanged.
            m_tag = dialect.createTag(sTag.tag(), pos);
            m_lowest = pos;
        }

        public String tag()
        {
            return m_tag;
        }

        public String seg()
        {
            return m_seg;
        }

        public int lowest()
        {
            return m_lowest;
        }

        public String toString()
        {
            return m_tag;
        }
    }
}
