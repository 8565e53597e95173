package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Map;

/**
 * Internal class for tracking segment definition matching.
 * <p/>
 * A cursor "steps" through a message definition to find the groups/elements that
 * may satisfy a segment, keeping repeat counters and the group start/end tags
 * that are still to be written.
 * <p/>
 * Snapshots preserve a given cursor position and allow a return to the same
 * position when optional groups can no longer be matched.
 */
class Cursor {
    private MessageDefinition m_msgDef;
    private boolean m_optionalize;      ///<  cached optimization ~ "all-optional"
    private boolean m_lastMatchWasWildcard;        ///<  was element * or negated
    private int m_lastMatchIdx;                    ///<  match value offset when leaf
    // next fields describe current position
    private int m_byteIdx;              ///<  current step byte offset
    private int m_loopEndDepth;         ///<  entries 'inuse' in loop ends stack
    private int m_remainDepth;          ///<  entries 'inuse' in counter stack
    private int m_remaining;            ///<  number of repeats remaining for current step
    private int m_tagCount;             ///<  entries used in tag queue
    private int m_groupId;              ///<  assigned uniquely to each group (container)
    private boolean m_reqd; ///<  is current step required
    private int m_optionalDepth; ///<  limit # of required remain counters in stack
    // to validate backtrack - only required elements are on backtrack stacks
    private static final int ALL_REQUIRED = 99999; ///<  init val for optDepth

    private static final int TAG_END = -1;      ///<  code for end member in queue
    private static final int STACK_DEPTH = 10;  ///<  initial size of stacks
    private int[] m_remainStack = new int[STACK_DEPTH]; ///<  remaining counters stack
    private int[] m_loopEndStack = new int[STACK_DEPTH]; ///<  used in backtracking
    private int[] m_tagQueue; ///<  tag queue (grown if needed)
    private int m_depth;                ///<  current level in group hierarchy
    private int[] m_lastMatchedByteIndex = new int[STACK_DEPTH]; ///<  used for repeats
    private int[] m_repeatCount = new int[STACK_DEPTH];         ///<  used for repeats
    private int m_maybeUsed;            ///<  number of entries used in 'maybe' array
    private int[] m_maybe; ///<  tracks 'maybe'
    private StrBuilder m_dashSuffix = new StrBuilder();

    // for unique loop tag qualification
    private int m_loopSuffixUsed; ///<  number entries used in loop suffix stacks
    private int[] m_loopSuffixStackGroup;  ///<  loop suffix group ids (grown if needed)
    private int[] m_loopSuffixStackCount;           ///< loop suffix counts
    private Map m_loopSuffixMap;        ///<  set from message definition
    private String m_messagePrefix;     ///< cached for call-back to definition
    private String m_messageTagPrefix; ///<  cached for call-back to definition

    //------------------------------------------------------------
    // For match snapshots in segment parser
    private int m_snapshotGroupId;
    private int m_snapshotIdx;
    private int m_snapshotRemaining;
    private int[] m_snapshotRemainStack;
    private int m_snapshotRemainDepth;
    private int[] m_snapshotMatched;
    private int[] m_snapshotCount;
    private int m_snapshotDepth;

    Cursor() {
    }

    void reset() {
        m_msgDef = null;
        m_depth = 0;
    }

    boolean isReset() {
        return (m_msgDef == null);
    }

    /// is the current step required
    boolean isRequired() {
        return m_reqd;
    }

    /// used in backtracking that leads to a push()
    void setRequired(boolean reqd) {
        m_reqd = reqd;
    }

    int getTagCount() {
        return m_tagCount;
    }

    int getRepeatsLeft() {
        return m_remaining;
    }

    /// used to force final remaining 0 (choice aspect of a loop)
    void zeroRepeatsLeft() {
        m_remaining = 0;
    }

    int getGroupId() {
        return m_groupId;
    }

    void setGroupId(int gid) {
        m_groupId = gid;
    }

    void initMessage(MessageDefinition msgDef, boolean optionalize) { // set def and zero all
        m_msgDef = msgDef;
        m_byteIdx = 0;
        m_optionalDepth = ALL_REQUIRED;
        m_loopEndDepth = 0;
        m_remainDepth = 0;
        m_remaining = 0;
        m_tagCount = 0;
        m_groupId = 0;
        m_optionalize = optionalize;
        m_loopSuffixUsed = 0;
    }

    /// used when 'in' a contained group: puts away current repeat count
    void push() {
        if (m_loopEndDepth == m_loopEndStack.length) {
            // allocate larger stack (when one needed)
            reallocateLoopEndStack();
        }
        // Records where the entered group ends (group begin plus its offset), so skipParentLoop
        // can jump past the whole group.
        m_loopEndStack[m_loopEndDepth++] = m_byteIdx + m_msgDef.getOffset(m_byteIdx);
        if (m_remainDepth == m_remainStack.length) {
            // allocate larger stack (when one needed)
            reallocateCounterStack();
        }
        m_remainStack[m_remainDepth++] = m_remaining;
        m_remaining = 0;
        if (!m_reqd) {
            // A non-required group marks the context optional at the depth just pushed. pop()
            // restores the required state when it unwinds to that same depth.
            setContextOptional();
        }
        m_reqd = false;
        // for 'index' method; both m_depth and m_depth + 1 are written below
        if (m_depth + 1 >= m_repeatCount.length) {
            m_repeatCount = growArray(m_repeatCount);
            m_lastMatchedByteIndex = growArray(m_lastMatchedByteIndex);
        }
        m_repeatCount[m_depth] = 1;
        m_depth++;
        m_lastMatchedByteIndex[m_depth] = m_byteIdx;
        m_repeatCount[m_depth] = 0;
    }

    /// used when 'out' of a contained group:  gets current repeat count
    void pop() {
        if (m_remainDepth <= 0) { // internal error
            throw new InternalConverterError(Translate.format("edi.cursor!internal1"));
        }
        // Popping the group that set the optional sentinel restores the required context.
        // Otherwise only this group's loop end is dropped.
        if (m_optionalDepth == m_remainDepth) { // when optional restore reqd state
            setContextRequired();
        } else if (m_loopEndDepth > 0) { // discard this group's loop end
            m_loopEndDepth--;
        }
        m_remaining = m_remainStack[--m_remainDepth];
        m_depth--;
    }

    /// 1-based index of current repeat of active group
    int index(int level) {
        // Out-of-range levels give 0. With no definition set, every group is on its first repeat.
        if (level < 0 || level > m_depth) {
            return 0;   // internal error
        }
        if (m_msgDef == null) {
            return 1;
        }
        return m_repeatCount[level];
    }

    private void reallocateLoopEndStack() {
        m_loopEndStack = growArray(m_loopEndStack);
    }

    private void reallocateCounterStack() {
        m_remainStack = growArray(m_remainStack);
    }

    /// push a group start tag onto the output (tag) queue
    /// parser may add to queue then need to remove if currently optional group
    void enqueueStartTag(int loopId) {
        if (m_tagQueue == null) {
            m_tagQueue = new int[20];
        } else if (m_tagCount == m_tagQueue.length) {
            reallocateTagQueue();
        }
        m_tagQueue[m_tagCount++] = m_byteIdx;
        m_tagQueue[m_tagCount++] = loopId;
    }

    /// start tag whose recorded step offset is adjusted by stepAdj
    void enqueueStartTag(int loopId, int stepAdj) {
        enqueueStartTag(loopId);
        // Adjusts the step offset of the pair just queued, which starts at m_tagCount - 2.
        m_tagQueue[m_tagCount - 2] += stepAdj;
    }

    /// push a group end tag onto the output (tag) queue
    /// parser may add to queue then need to remove if empty group
    void enqueueEndTag(int loopId) {
        if (m_tagQueue == null) {
            m_tagQueue = new int[20];
        } else if (m_tagCount == m_tagQueue.length) {
            reallocateTagQueue();
        }
        m_tagQueue[m_tagCount++] = TAG_END;
        m_tagQueue[m_tagCount++] = loopId;
    }

    private void reallocateTagQueue() {
        m_tagQueue = growArray(m_tagQueue);
    }

    /// allow us to 'pop' an unemitted start tag before emitting tag queue
    boolean popEmptyTagPair() {
        // The queue holds pairs (step offset or TAG_END, loopId), so the tail pair starts at
        // m_tagCount - 2. Only a trailing start tag is removed, never an end tag.
        if ((m_tagCount > 0) && (m_tagQueue[m_tagCount - 2] != TAG_END)) {
            // the pair at the tail is a start tag, so we decrement
            // queue count by 2 removing it (to never be emitted)
            m_tagCount -= 2;
            return true;
        }
        return false;
    }

    /// write the queued group start/end tags and clear the queue
    void emitTagQueue(XWriter writer, NameTable nameTable, Segment seg) throws Exception {
        int endLoopId = 0;
        int endLoopCount = 0;
        for (int i = 0; i < m_tagCount; i += 2) {
            int loopId = m_tagQueue[i + 1];
            if (m_tagQueue[i] == TAG_END) {
                writer.endElement(); // could optimize - make function endGroupElement
                seg.dialect().endLoop();
                // Remembers the suffix count of a suffixed loop that just closed. A start tag for
                // the same loop right after it continues the numbering.
                if (m_loopSuffixUsed > 0 && m_loopSuffixStackGroup[m_loopSuffixUsed - 1] == loopId) {
                    endLoopId = loopId;
                    endLoopCount = m_loopSuffixStackCount[m_loopSuffixUsed - 1];
                    m_loopSuffixUsed--;
                }
            } else {
                int idx = m_tagQueue[i];
                // For example, loopId 5 gives key "_5" and tag "GROUP_5" or "UNIQUE_5". The suffix
                // map is looked up as message prefix plus "_" plus that tag.
                String key = new StringBuffer("_").append(loopId).toString();
                String tagName;
                if (m_msgDef.isUniqueLoop(idx)) {
                    tagName = new StringBuffer("UNIQUE").append(key).toString();
                } else {
                    tagName = new StringBuffer("GROUP").append(key).toString();
                }
                int suffixValue = 0;
                if (m_loopSuffixMap != null
                        && m_loopSuffixMap.containsKey(new StringBuffer().append(m_messagePrefix).append(tagName).toString())) {
                    // A run of the same loop numbers 1, 2, 3. Any other start tag clears
                    // endLoopId, so a later run restarts at 1.
                    if (endLoopId == loopId) {
                        suffixValue = ++endLoopCount;
                    } else {
                        suffixValue = 1;
                    }
                    if (m_loopSuffixStackGroup == null) {
                        m_loopSuffixStackGroup = new int[STACK_DEPTH];
                        m_loopSuffixStackCount = new int[STACK_DEPTH];
                    } else if (m_loopSuffixUsed == m_loopSuffixStackGroup.length) {
                        // allocate larger stack (when one needed)
                        reallocateLoopSuffixStack();
                    }
                    m_loopSuffixStackGroup[m_loopSuffixUsed] = loopId;
                    m_loopSuffixStackCount[m_loopSuffixUsed++] = suffixValue;
                }
                if (seg.getLoopPrefix()) {
                    tagName = new StringBuffer().append(m_messageTagPrefix).append(tagName).toString();
                }
                seg.startGroupElement(writer, tagName, suffixValue);
                if (seg.getEDI().getBackmapping() || seg.dialect().hasParserListener()) {
                    seg.writeSpecialBackmappingAttribute(writer, getAddress(idx));
                }
                seg.dialect().startLoop();
                // Any start tag breaks a run of same-loop repeats.
                endLoopId = 0;
            }
        }
        m_tagCount = 0;
    }

    void clearTagQueue() {
        m_tagCount = 0;
    }

    /// skips to the end of the parent loop
    int skipParentLoop() {
        if (m_remainDepth <= 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal2"));
        }
        m_byteIdx = m_loopEndStack[m_loopEndDepth - 1];// goto end of parent

        // The parent's start tag must still be at the queue tail and unemitted. If it is not, the
        // queue and cursor disagree, which is an internal error.
        boolean popped = popEmptyTagPair(); // discard unaccepted parent tag
        if (!popped) {
            throw new InternalConverterError("skipParentLoop, popEmptyTagPair returned false.");
        }

        int id = m_msgDef.getStepGroupId(m_byteIdx);
        // With zero repeats left, the next nextStep() moves on instead of retrying this step.
        m_remaining = 0;          // pretend to consume to ensure next starts
        return id;
    }

    /// when current group pops: update the parent's repeat count and remaining
    int decrementParentCounter(int retry) {
        // The parent's repeat index advances, and the child's index restarts for the next repeat.
        m_repeatCount[m_depth - 1]++;
        m_repeatCount[m_depth] = 0;
        int rem = m_remainStack[m_remainDepth - 1];
        // Retry 1 uses up one repeat if any remain. Retry 2 clears the count only when exactly one
        // is left. Any other value leaves the count unchanged.
        if (retry == 1 && rem > 0) {
            return --m_remainStack[m_remainDepth - 1];
        } else if (retry == 2 && rem == 1) {
            m_remainStack[m_remainDepth - 1] = 0;
            return 0;
        }
        return m_remainStack[m_remainDepth - 1];
    }

    /// increment repeat count and update remaining
    void decrementCounter(int retry) {
        m_repeatCount[m_depth]++;
        if (retry == 1 && m_remaining > 0) {
            m_remaining--;
        } else if (retry == 2 && m_remaining == 1) {
            m_remaining = 0;
        }
    }

    /// push determines 'sentinel' level;  pop resets
    void setContextOptional() {
        // Keeps the shallowest sentinel, so nested optional groups do not move it deeper.
        if (m_optionalDepth > m_remainDepth) {
            m_optionalDepth = m_remainDepth;
        }
    }

    /// push determines 'sentinel' level;  pop resets
    void setContextRequired() {
        m_optionalDepth = ALL_REQUIRED;
        // Loop ends are kept only for backtracking inside an optional context.
        m_loopEndDepth = 0; // all required - throw away loopends
    }

    /// used to decide if loop back is allowed for a current repeat miss
    boolean isInRequiredContext() {
        // True when no optional sentinel sits at or above the current stack depth.
        return (m_optionalDepth > m_remainDepth);
    }

    /// 1-based segment number for fail offset message
    int getSegmentIndex() {
        int sct = 1;
        // Counts element steps (type 0) before the current step. For example, two elements before
        // it give 3.
        for (int idx = 0; idx < m_byteIdx; idx = m_msgDef.next(idx)) {
            if (m_msgDef.getStepType(idx) == 0) { // element step
                ++sct;
            }
        }
        return sct;
    }

    /// 0's address of current segment (ending with element index)
    StrBuilder getSegmentAddress() {
        return getAddress(m_byteIdx);
    }

    /// 0's address of the given step (ending with element index)
    StrBuilder getAddress(int idx) {
        // Holds one element counter per group level. Levels are entered at group begin (type 2)
        // and left at group end (type 3).
        int[] list = new int[100];
        int levx = 0;

        // Only steps that end at or before idx are counted, so idx itself is not included.
        for (int ix = 0; ix < idx &&
                m_msgDef.next(ix) <= idx; ix = m_msgDef.next(ix)) {
            switch (m_msgDef.getStepType(ix)) {
                case 0: // element: incr by one
                    ++list[levx];
                    break;
                case 2: // group begin: down a level
                    ++levx;
                    list[levx] = 0;
                    break;
                case 3: // group end: back up a level
                    --levx;
                    ++list[levx];
                    break;
                default:
                    break;
            }
        }

        // now build string form of address from element counters
        StrBuilder addr = new StrBuilder();
        // Counters are appended with appendHex and separated by dots. For example, two elements, a
        // group begin and one element give "2.1".
        for (int ix = 0; ix <= levx; ix++) {
            addr.appendHex(list[ix]);
            if (ix < levx) {
                addr.append('.');
            }
        }
        // A positive last match index adds one more 0-based level.
        if (m_lastMatchIdx > 0) {
            addr.append('.').appendHex(m_lastMatchIdx - 1);
        }
        return addr;
    }

    /// tests the current step against a name; returns the name (plus any
    /// dash suffix) when it matches, null otherwise
    String matches(String value) {
        boolean isNot = m_msgDef.isNot(m_byteIdx);  // cache flag
        int ixMatch = m_msgDef.matches(m_byteIdx, value, m_dashSuffix);
        // For a negated step the result is inverted: a hit counts as a miss and a miss as a hit.
        if (isNot && (ixMatch >= 0)) {
            doNoMatch();
            return null;
        }
        if (!isNot && ixMatch < 0) {
            doNoMatch();
            return null;
        }
        m_lastMatchIdx = ixMatch;
        if (isNot || m_msgDef.isStar(m_byteIdx)) {
            m_lastMatchWasWildcard = true;
        } else {
            m_lastMatchWasWildcard = false;
        }
        doMatch();

        // A non-empty dash suffix filled in by the definition's matches() is appended to the
        // returned name.
        if (m_dashSuffix.length() == 0) {
            return value;
        }
        return new StringBuffer().append(value).append((Object) m_dashSuffix).toString();
    }

    /// resets the repeat count when the match moves to a different step
    void doMatch() {
        // The repeat count restarts only when the match moves to another step at this depth.
        // Matching the same step again keeps counting.
        if (m_lastMatchedByteIndex[m_depth] != m_byteIdx) {
            m_lastMatchedByteIndex[m_depth] = m_byteIdx;
            m_repeatCount[m_depth] = 0;
        }
    }

    /// forgets the last matched step and sets repeat count to 1
    void doNoMatch() {
        m_lastMatchedByteIndex[m_depth] = -1;
        m_repeatCount[m_depth] = 1;
    }

    /// was the last match a wildcard or negated step
    boolean wasWildcard() {
        return m_lastMatchWasWildcard;
    }

    /// snapshot can be used during a already checkpointed group
    void takeSnapshot() {
        m_snapshotGroupId = m_groupId;
        m_snapshotIdx = m_byteIdx;
        m_snapshotRemaining = m_remaining;
        m_snapshotRemainDepth = m_remainDepth;
        m_snapshotDepth = m_depth;
        // Only the entries in use are copied. Buffers are reused while they are large enough.
        if (m_remainDepth > 0) {
            if (m_snapshotRemainStack == null || m_snapshotRemainStack.length < m_remainStack.length) {
                m_snapshotRemainStack = new int[m_remainStack.length];
            }
            System.arraycopy(m_remainStack, 0, m_snapshotRemainStack, 0, m_remainDepth);
        }
        if (m_depth > 0) {
            if (m_snapshotMatched == null || m_snapshotMatched.length < m_lastMatchedByteIndex.length) {
                m_snapshotMatched = new int[m_depth];
                m_snapshotCount = new int[m_depth];
            }
            System.arraycopy(m_lastMatchedByteIndex, 0, m_snapshotMatched, 0, m_depth);
            System.arraycopy(m_repeatCount, 0, m_snapshotCount, 0, m_depth);
        }
    }

    /// snapshot can be used during a already checkpointed group
    void restoreSnapshot() {
        m_groupId = m_snapshotGroupId;
        m_byteIdx = m_snapshotIdx;
        m_remaining = m_snapshotRemaining;
        m_remainDepth = m_snapshotRemainDepth;
        m_depth = m_snapshotDepth;
        if (m_remainDepth > 0) {
            System.arraycopy(m_snapshotRemainStack, 0, m_remainStack, 0, m_remainDepth);
        }
        if (m_depth > 0) {
            System.arraycopy(m_snapshotMatched, 0, m_lastMatchedByteIndex, 0, m_depth);
            System.arraycopy(m_snapshotCount, 0, m_repeatCount, 0, m_depth);
        }

        // reset various temporaries and arrays to segment-position state
        m_reqd = false;
        m_optionalDepth = ALL_REQUIRED;
        m_loopEndDepth = 0;
        m_tagCount = 0;
    }

    /// call at start of token matching
    void startMatching() {
        // Token matching must start with an empty tag queue, an all-required context, no loop ends
        // and no pending required step.
        if (m_tagCount != 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal3"));
        }
        if (m_optionalDepth != ALL_REQUIRED) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal4"));
        }
        if (m_loopEndDepth != 0) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal5"));
        }
        if (m_reqd) {
            throw new InternalConverterError(Translate.format("edi.cursor!internal6"));
        }
        // The snapshot is taken after the checks, so restoring it always returns to a state that
        // passes them.
        takeSnapshot(); // must be able to return to right point eventually
        m_maybeUsed = 0;
    }

    /// call at end of token matching
    void endMatching() {
        m_loopEndDepth = 0;
        m_reqd = false;
    }

    /// also initializes optionality - sets up for next token match
    boolean nextStep() {
        m_byteIdx = m_msgDef.next(m_byteIdx);

        while (m_byteIdx >= 0) {
            if (!m_msgDef.isNotUsed(m_byteIdx)) {
                // set reqd only in required state or can't over-skip optional elements
                m_reqd = !m_optionalize && m_msgDef.getRequired(m_byteIdx);
                m_remaining = m_msgDef.getCount(m_byteIdx); // save next state count
                return true;
            }
            // An unused group begin is skipped together with its whole body, by jumping to its
            // group end.
            if (m_msgDef.getStepType(m_byteIdx) == 2) {// group begin
                m_byteIdx += m_msgDef.getOffset(m_byteIdx);   // skip nested levels
            }
            m_byteIdx = m_msgDef.next(m_byteIdx);
        }
        // A negative index means the message definition is exhausted.
        return false;
    }

    /// to *repeat* a group (or the end)
    void loopBack() {
        // The first repeat in a required context makes it optional at the current depth. The
        // current position is kept as the loop end for backtracking.
        if (isInRequiredContext()) { // repeating makes the context optional
            setContextOptional();
            if (m_loopEndDepth == m_loopEndStack.length) {
                // allocate larger stack (when one needed)
                reallocateLoopEndStack();
            }
            m_loopEndStack[m_loopEndDepth++] = m_byteIdx;
        }
        // Steps back by the step's offset to the start of the group, and reloads its required flag
        // and repeat count.
        m_byteIdx -= m_msgDef.getOffset(m_byteIdx);
        m_reqd = !m_optionalize && m_msgDef.getRequired(m_byteIdx);
        m_remaining = m_msgDef.getCount(m_byteIdx);
    }

    /// called to check group-specific commands
    int getStepGroupId() {
        return m_msgDef.getStepGroupId(m_byteIdx);
    }

    /// type of the current step
    byte getStepType() {
        return m_msgDef.getStepType(m_byteIdx);
    }

    /// name of current element (or segment) - all alias names
    String getStepSegmentName(boolean firstOnly) {
        return m_msgDef.getAllNames(m_byteIdx, firstOnly);
    }

    //------------------------------------------------------------------------------
    /// comma-separated names of the steps recorded by addMaybe(), or null
    CharSequence getMaybe() {
        if (m_maybeUsed == 0) {
            return null;
        }
        // Starting with "," lets addToBuffer find duplicates with ",name," even for the first
        // name. For example, names "A|B" and "B" give "A,B".
        StrBuilder list = new StrBuilder(",");
        for (int idx = 0; idx < m_maybeUsed; idx++) {
            if (!m_msgDef.isNot(m_maybe[idx])) { // skip negated steps
                addToBuffer(list, Str.split(m_msgDef.getAllNames(m_maybe[idx], false), '|'));
            }
        }
        // Strips the leading and trailing commas left by the seed and the appends. Returns null if
        // nothing remains.
        while (list.length() > 0 && (list.charAt(list.length() - 1) == ',')) {
            list.setLength(list.length() - 1);
        }
        while (list.length() > 0 && (list.charAt(0) == ',')) {
            list.deleteCharAt(0);
        }
        if (list.length() == 0) {
            return null;
        }
        return list;
    }

    private void addToBuffer(StrBuilder bld, String[] vs) {
        for (int i = 0; i < vs.length; i++) {
            if (bld.indexOf(new StringBuffer(",").append(vs[i]).append(",").toString()) < 0) {
                bld.append(vs[i]);
                bld.append(',');
            }
        }
    }

    /// record the current step as a potential match for reporting
    void addMaybe() {
        if (m_maybe == null) {
            m_maybe = new int[20];
        } else if (m_maybeUsed == m_maybe.length) {
            m_maybe = growArray(m_maybe);
        }
        m_maybe[m_maybeUsed++] = m_byteIdx;
    }

    /// communicate with definition object when loop duplicates occur
    void setLoopSuffixMap(Map loopSuffixMap, String pfx, String pfxTag) { // cache this stuff
        m_loopSuffixMap = loopSuffixMap;
        m_messagePrefix = new StringBuffer().append(pfx).append("_").toString();
        m_messageTagPrefix = new StringBuffer().append(pfxTag).append("_").toString();
    }

    //------------------------------------------------------------
    // for unique loop tag qualification
    private void reallocateLoopSuffixStack() {
        m_loopSuffixStackGroup = growArray(m_loopSuffixStackGroup);
        m_loopSuffixStackCount = growArray(m_loopSuffixStackCount);
    }

    private int[] growArray(int[] old) {
        // Doubles the size; an empty array grows to STACK_DEPTH.
        int[] tmp = new int[old == null || old.length == 0 ? STACK_DEPTH : 2 * old.length];
        System.arraycopy(old, 0, tmp, 0, old.length);
        return tmp;
    }
}
