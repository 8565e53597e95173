/*
 * Abstract base for one EDI segment. It is tokenized from its raw text when built and later
 * written out as XML or as EDI text. Construction binds the segment to the dialect's cursor,
 * symbols and settings, finds where the data starts, tokenizes it and registers the segment with
 * the dialect. Both write methods run the same sequence: state, message start, positioning against
 * the message definition, structure lookup, counting, reorganize, autofill, mandatory checks,
 * validation and listeners, then generation and cleanup. The cursor and counters come from the
 * dialect and carry state from one segment to the next, so the order in which segments are written
 * decides which group and message tags get emitted. Subclasses supply value access, token
 * creation, reorganizing, mandatory checks and output generation.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Segment {

   /**
    * Without a buffer the segment is neither tokenized nor given a data offset; it only binds to
    * the dialect and registers itself.
    */
   public Segment(Dialect d, String name, int segNum) throws ConverterException {
      init(d, name, null, segNum);
   }

   public Segment(Dialect d, String name, StrBuilder sb, int segNum) throws ConverterException {
      init(d, name, sb, segNum);
   }

   /**
    * Called from both constructors, so a subclass override replaces all of this. UnparsedSegment
    * does that to skip the dialect binding entirely.
    */
   protected void init(Dialect d, String name, StrBuilder sb, int segNum) throws ConverterException {
      m_dialect = d;
      m_edi = m_dialect.getEDI();

      m_cursor = m_dialect.getCursor();
      m_symbol = m_dialect.getSymbol();
      m_tokenTree = m_dialect.createTokenTree(false);
      setSegNum(segNum);

      m_decodeLocation = m_edi.getDecodeLocation();
      m_valueLocation = m_edi.getValueLocation();
      m_longer = m_edi.getLonger();
      m_cshort = m_edi.getCommentShort();
      m_clong = m_edi.getCommentLong();

      m_struct = null;

      // The dialect kind is computed once here so later code can branch on these flags instead of
      // repeating instanceof tests.
      _cargo = m_dialect instanceof CARGO;
      _edifact = m_dialect instanceof EDIFACT;
      _hl7 = m_dialect instanceof HL7;
      _tradacoms = m_dialect instanceof TRADACOMS;
      _x12 = m_dialect instanceof X12;

      // data starts after the first separator following the segment name
      m_dataOffset = 0;
      // CARGO and buffer-less segments keep offset 0. TRADACOMS scans for its "following"
      // character, and the other dialects scan for the element separator. Example: with '+' as
      // separator, "ABC+1" stops at index 3 and the offset becomes 4. If no separator is found,
      // the offset equals the buffer length.
      if (sb != null && !_cargo) {
         char sep = _tradacoms ? m_symbol.charFollowing() : m_symbol.charElement();
         for (; m_dataOffset < sb.length(); m_dataOffset++) {
            if (sb.charAt(m_dataOffset) == sep) {
               break;
            }
         }
         if (m_dataOffset < sb.length()) {
            m_dataOffset++;
         }
      }

      setName(name);

      // Header segments are flagged so that state() can route them to the dialect's header
      // handling. Quoting is read here only for non-header segments and is read again on every
      // write.
      if (_hl7) {
         m_msh = ((HL7) m_dialect).isHeaderSegment(m_name);
         if (!m_msh) {
            m_quotes = _hl7 && ((HL7) m_dialect).useQuotes();
         }
      }
      if (sb != null) {
         setBuffer(sb);
         // An EDIFACT UNA segment keeps its raw buffer but is never tokenized, so its token tree
         // stays empty.
         if (!(_edifact && name().equals("UNA"))) {
            m_edi.getEDITokenizer().tokenize(sb, getDataOffset(), m_name, (TokenReceiver) m_tokenTree, this);
         }
      }

      // m_reset is created only after these dialect callbacks, so code they reach must not touch
      // it.
      m_dialect.memorize(this);

      m_dialect.deduceInteractiveMode(this);

      m_reset = new HashSet();
   }

   boolean msh() {
      return m_msh;
   }

   /**
    * Returns 0 when the dialect supplied no cursor; otherwise the cursor decides.
    */
   int index(int i) {
      if (m_cursor == null) {
         return 0;
      }
      return m_cursor.index(i);
   }
   
   public int getDataOffset() {
      return m_dataOffset;
   }

   public String name() {
      return m_name;
   }

   protected void setName(String s) {
      m_name = s;
   }
   
   /**
    * Get the message tag for the dialect's current message type.
    * 
    * Conceivably the dialect gets it's message type from this segment, and we
    * get the message type from the dialect: message type chicken and egg?
    *         
    * @return message tag
    */
   public String getMessageTag() {
      return m_dialect.formatMessageTag(m_dialect.getMessageType());
   }

   Dialect dialect() {
      return m_dialect;
   }

   EDI getEDI() {
      return m_edi;
   }

   Tree3 structure() {
      return m_struct;
   }

   public StrBuilder getBuffer() {
      return m_sb;
   }

   protected void setBuffer(StrBuilder sb) {
      m_sb = sb;
   }

   //
   // Method for BackMapping
   //
   public StrBuilder getSegAddress() {
      return m_segAddress;
   }

   public boolean getLoopPrefix() {
      return m_edi.getLoopPrefix();
   }

   /**
    * Null until position() stores an address, which it does only when backmapping or a parser
    * listener is active.
    */
   public String getBackMapString() {
      return m_segAddress == null ? null : m_segAddress.toString();
   }

   public int getSegNum() {
      return m_segNum;
   }

   protected void setSegNum(int i) {
      m_segNum = i;
   }

   public TokenTree getTokenTree() {
      return m_tokenTree;
   }

   public boolean isMSH() {
      return m_msh;
   }

   /**
    * Used by getEnclosingToken when the token tree holds nothing at the requested address; it
    * builds the token from the raw buffer.
    */
   protected abstract Token createEnclosingToken(StrBuilder sb, int[] addr);

   protected Symbol getSymbol() {
      return m_symbol;
   }

   protected Dialect getDialect() {
      return m_dialect;
   }

   /**
    * A direction of true means XML to EDI, as state() shows. position(null) discards queued group
    * tags rather than writing them. The generated text is collected in a builder and written in
    * one call from its internal array.
    */
   public void writeEDI(UnoWriter out) throws Exception {
      StrBuilder sb;

      boolean direction = true;
      state(direction);
      m_messageStart = m_dialect.getMessageStart(this);
      position(null);
      if (m_nameAndSuffix == null) {
         m_nameAndSuffix = m_name;
      }
      build();
      statistics();
      reorganize(direction);
      autofill(direction);
      mandatory(direction);
      validate();
      trigger();
      sb = new StrBuilder(200);
      generateEDI(sb);
      out.write(sb.getInternalArray(), 0, sb.length());
      m_defer = false;
      cleanup(null);
   }

   /**
    * Writes this segment as XML.
    * 
    * @param content
    *            XML writer receiving the segment
    * @throws Exception
    */
   public void writeXML(XWriter content) throws Exception {
      // the UNA segment is not written out
      if (_edifact && name().equals("UNA")) {
         m_dialect.notifyWriteXML(this);
         return;
      }
      // A direction of false means EDI to XML. position() runs before the dialect is notified so
      // that queued group and message start tags are written before this segment's own element.
      boolean direction = false;
      state(direction);
      m_messageStart = m_dialect.getMessageStart(this);
      position(content);
      m_dialect.notifyWriteXML(this);
      if (m_nameAndSuffix == null) {
         m_nameAndSuffix = m_name;
      }
      build();
      statistics();
      reorganize(direction);
      autofill(direction);
      mandatory(direction);
      validate();
      trigger();
      if (_hl7 && m_name.equals("MST")) {
         // the MST segment is not written, but cleanup() still
         // takes care of pending closures
         cleanup(content);
         return;
      }
      generateXML(content);
      cleanup(content);
   }

   // generic value access, by honest or decoded values

   abstract String getValueRep1(int field);

   abstract String getValueRep1(int field, int repetition);

   abstract String getValueRep1(int field, int repetition, int component);

   abstract String getTokenValue(int field, int repetition, int component, int subcomponent);

   abstract String getTokenValueWithCheck(int field, int repetition, int component, int subcomponent);

   abstract Token setValueRep1(int field, String value) throws ConverterException;

   abstract Token setValueRep1(int field, int repetition, String value) throws ConverterException;

   abstract String getElementName(int[] nameId);

   abstract String elementNameForError(EDIContext ctx);

   abstract void setTokenValue(int field, int repetition, int component, int subcomponent, String value) throws ConverterException;

   public abstract void appendBackmapValue(StrBuilder sb, EDIContext context);

   /**
    * A missing token counts as offset 0.
    */
   protected int getTokenOffset(Token t) throws ConverterException {
      return t == null ? 0 : t.getOffset();
   }

   /**
    * Returns null when the context has no token address, and also when token lookup or creation
    * throws. The exception is swallowed, so callers must treat null as "no token".
    */
   public Token getEnclosingToken(EDIContext ctx) {
      if (!ctx.hasTokenAddress()) {
         return null;
      }

      Token token = null;
      try {
         token = m_tokenTree.getToken(ctx.getAddr());
         if (token == null) {
            token = createEnclosingToken(m_sb, ctx.getAddr());
         }
      }
      catch (Exception eats) {
         // real problems were better reported elsewhere.
      }
      return token;
   }

   int getChildCount() {
      return m_tokenTree.size();
   }

   String getTokenValue(int[] addr) {
      Token token = m_tokenTree.getToken(addr);
      return token == null ? null : token.getValue();
   }

   /**
    * Resolves the structure entry by depth. The component is looked up only when c > 0 and the
    * field is complex. The subcomponent is looked up only when s > 0 as well and the component is
    * complex. Dots become hyphens, so a code "1.2" is returned as "1-2". The result is null before
    * build() has set the structure.
    */
   String code(int f, int c, int s) {
      if (m_struct == null) {
         return null;
      }

      Runtype r = m_struct.get(f);
      if (r != null && c > 0 && r.isComplex()) {
         r = m_struct.get(f, c);
      }
      if (r != null && c > 0 && s > 0 && r.isComplex()) {
         r = m_struct.get(f, c, s);
      }
      return r == null ? null : r.code().replace('.', '-');
   }

   /**
    * Uses the same depth lookup as code() but has no null check on m_struct, so it needs build()
    * to have run. An empty description is returned as null.
    */
   protected String desc(int f, int c, int s) {
      Runtype r = m_struct.get(f);
      if (r != null && c > 0 && r.isComplex()) {
         r = m_struct.get(f, c);
      }
      if (r != null && c > 0 && s > 0 && r.isComplex()) {
         r = m_struct.get(f, c, s);
      }
      if (r == null) {
         return null;
      }
      String desc = r.desc();
      return desc == null || desc.length() == 0 ? null : desc;
   }

   protected abstract void reorganize(boolean direction) throws IOException;

   protected abstract void mandatory(boolean direction) throws IOException;

   protected abstract void generateEDI(StrBuilder edi) throws Exception;

   protected abstract void generateXML(XWriter content) throws Exception;

   /**
    * Under strict ordering with an empty segment map, this reports E81 when no version/release is
    * known and E79 naming it otherwise. It is fatal when validating and a warning when not. The
    * finale rule: if a finale segment arrives while the finale flag is already set, E21 is raised.
    * A reset segment clears the flag and any other finale sets it, so two finales with no reset
    * between them fail.
    */
   protected void statistics() throws ConverterException {
      // strict ordering test
      if (m_edi.getStrictOrdering() && m_dialect.isSegmentMapEmpty()) {
         if (m_dialect.getVerRel() == null) {
            if (m_edi.getValidate()) {
               m_edi.fatal(Erc.E81, new EDIContext(this));
            }
            else {
               m_edi.warning(Erc.E81, new EDIContext(this));
            }
         }
         else {
            if (m_edi.getValidate()) {
               m_edi.fatal(Erc.E79, new EDIContext(this), m_dialect.getVerRel());
            }
            else {
               m_edi.warning(Erc.E79, new EDIContext(this), m_dialect.getVerRel());
            }
         }
      }
      // segment counter
      m_dialect.incrementSegmentCount();
      // Special map
      m_dialect.incrementSpecialCount(m_name);
      // Start and stop maps 
      if (m_dialect.isMessageStart(m_name)) {
         m_dialect.incrementMessageCount();
      }
      if (m_dialect.isMessageEnd(m_name)) {
         m_dialect.incrementTrailerCount();
      }
      if (m_dialect.isGroupStart(m_name)) {
         m_dialect.incrementGroupStartCount();
      }
      if (m_dialect.isGroupEnd(m_name)) {
         m_dialect.incrementGroupEndCount();
      }

      if (m_dialect.isFinale(m_name)) {
         if (m_dialect.getFinale()) {
            m_edi.fatal(Erc.E21, new EDIContext(this), m_dialect.getVerRel());
         }
         if (m_dialect.isReset(m_name)) {
            m_dialect.resetFinale();
         }
         else {
            m_dialect.setFinale();
         }
      }
   }

   /**
    * The message type is captured before deduceContext and replaced only if it was null. A segment
    * that changes the type therefore keeps the earlier address, unless there was none. Quoting is
    * recomputed on every write.
    */
   private void state(boolean direction) throws IOException {
      if (direction) {
         if (m_msh) {
            ((HL7) m_dialect).doMSHforXMLtoEDI((HL7Segment) this);
         }
      }
      else {
         if (m_msh) {
            ((HL7) m_dialect).doMSHforEDItoXML((HL7Segment) this);
         }
      }
      m_msgAddress = m_dialect.getMessageType();
      m_dialect.deduceContext(this);
      if (m_msgAddress == null) {
         m_msgAddress = m_dialect.getMessageType();
      }
      m_quotes = _hl7 && ((HL7) m_dialect).useQuotes();
   }

   private void build() throws ConverterException {
      m_struct = m_dialect.getStructure(m_nameAndSuffix);
   }

   /**
    * Every path out of this method, except an exception, calls succeed() exactly once, which
    * flushes or discards the queued tags and ends matching.
    */
   protected void position(XWriter content) throws Exception {
      boolean more = true;
      m_segAddress = null;

      // A segment that the dialect reports as a message start resets the cursor, so matching
      // restarts at the top of a message.
      if (m_messageStart != null) {
         // a new message starts here
         m_cursor.reset();
      }

      // The message definition is loaded into a freshly reset cursor only under strict ordering
      // and once a message type is known. Otherwise the cursor stays reset and the branch below
      // applies.
      if (m_cursor.isReset()
        && m_edi.getStrictOrdering()
        && m_dialect.getMessageType() != null) {
         m_cursor.initMessage(m_dialect.getMessageDefinition(), m_edi.getOptionalize());
      }

      // A reset cursor indicates we are waiting on a message start match
      if (m_cursor.isReset()) {
         more = false;
         succeed(content);
      }
      else {
         // The loop ends when the segment matches a step, when a message end step is reached, or
         // when a required context fails. Steps that do not match are skipped by zeroing their
         // repeats, so the next pass advances.
         m_cursor.startMatching();

         while (more) {
            // if no repeats left continue and step over the element
            if (m_cursor.getRepeatsLeft() == 0) {
               m_cursor.nextStep();
            }

            switch (m_cursor.getStepType()) {
               case 2 : // group start
                  int groupId = m_cursor.getStepGroupId();
                  // push group start tag on queue
                  m_cursor.enqueueStartTag(groupId);
                  // set current group id
                  m_cursor.setGroupId(groupId);
                  // Step into the sub list, keeping a trail off crumbs
                  // should we need to back track.
                  m_cursor.push();
               break;

               // When popEmptyTagPair reports true, the group is left. A required group inside a
               // required context is reported as missing and matching stops. A required group
               // outside such a context makes the cursor skip the enclosing loop.
               case 3 : // group end
                  groupId = m_cursor.getStepGroupId();
                  if (m_cursor.popEmptyTagPair()) {
                     m_cursor.pop();
                     if (m_cursor.isRequired()) {
                        // Will require a missing segment, as the matching
                        // and mandatory logic are alike. This is problematic
                        // as the method used to trigger the error cannot
                        // report the correct location in the source data.
                        if (m_cursor.isInRequiredContext()) {
                           failWithSuggestions(content);
                           succeed(content);
                           return;
                        }
                        groupId = m_cursor.skipParentLoop();
                        m_cursor.pop();
                     }
                     m_cursor.zeroRepeatsLeft();
                     m_cursor.setGroupId(groupId);
                  }
                  else {
                     // push group end tag
                     m_cursor.enqueueEndTag(m_cursor.getGroupId());
                     // A positive result sends the cursor back to the group head and queues a
                     // fresh start tag, so the group repeats. Zero or less pops to the parent and
                     // restores the saved group id.
                     int decFail = m_cursor.decrementParentCounter(m_edi.getStrictCounts());
                     if (decFail > 0) {
                        // backtrack to token head
                        m_cursor.loopBack();
                        // push start tag
                        m_cursor.enqueueStartTag(m_cursor.getGroupId(), -1);
                     }
                     else {
                        // pop and restore parent group id
                        m_cursor.pop();
                        m_cursor.setGroupId(groupId);
                     }
                  }
               break;

               case 4 : // message end
                  // If the current segment is not a message end, it is recorded as a candidate and
                  // reported with suggestions. A message end segment instead captures its address,
                  // flushes and resets the cursor for the next message.
                  if (!m_dialect.isMessageEnd(m_name)) {
                     // we're done, and the matching will avoid shortening the
                     // tail of the structure.
                     m_cursor.addMaybe();
                     failWithSuggestions(content);
                     succeed(content);
                  }
                  else {
                     if (m_edi.getBackmapping() || m_dialect.hasParserListener()) { 
                        m_segAddress = m_cursor.getSegmentAddress();
                     }
                     succeed(content);
                     // reset and make available for another message
                     m_cursor.reset();
                  }
                  more = false;
               break;

               default : // single segment step
                  // A message end segment never matches a single-segment step, so the cursor walks
                  // past those steps until it reaches the message end step.
                  if (m_dialect.isMessageEnd(m_name)) {
                     m_nameAndSuffix = null;
                  }
                  else {
                     m_nameAndSuffix = m_cursor.matches(m_name);
                  }

                  // try to be smart about UItype stuff
                  if ((m_nameAndSuffix == null) && (m_dialect instanceof EDIFACT)) {
                     
                     if(m_dialect.isInteractive()){ //Do we want UIType?
                        if (m_name.matches("UI[BHTZ]")) { //Does the current segment match a UI name that exists outside of INTERACTIVES
                           String temp;
                           if((temp = m_cursor.matches("UN" + m_name.substring(2))) != null){ //Does the UN version of the segment name exist in this message?
                              m_nameAndSuffix = temp.replaceFirst("N","I"); //If so, use it as a stand-in.
                           } 
                        }
                     }     
                     else if (m_name.matches("UN[BHTZ]")) { //Do we not want UNtype?
                        String temp;
                        if ((temp = m_cursor.matches("UI" + m_name.substring(2))) != null) { //Does the UI version of the segment name exist in this message?
                           m_nameAndSuffix = temp.replaceFirst("I", "N"); //If so, use it as a stand-in.
                        }
                     }
                  }

                  // The unmatched step is added as a candidate for later suggestions. A required
                  // step in a required context is reported as missing and matching stops. A
                  // required step outside one makes the cursor skip its parent loop.
                  if (m_nameAndSuffix == null) {
                     m_cursor.addMaybe();
                     if (m_cursor.isRequired()) {
                        if (m_cursor.isInRequiredContext()) {
                           failMissingMandatory(content);
                           succeed(content);
                           return;
                        }
                        int tempGroupId = m_cursor.skipParentLoop();
                        m_cursor.pop();
                        m_cursor.setGroupId(tempGroupId);
                     }
                     m_cursor.zeroRepeatsLeft();
                  }
                  else {
                     // On a match, the repeat counter is consumed, the required flag is cleared,
                     // the address is captured when needed and wildcard matches are reported to
                     // the dialect.
                     more = false;
                     m_cursor.decrementCounter(m_edi.getStrictCounts());
                     
                     // If at last the segment is found, then we can consume
                     // the required() property.
                     m_cursor.setRequired(false);
                     if (m_edi.getBackmapping() || m_dialect.hasParserListener()) {
                        m_segAddress = m_cursor.getSegmentAddress();
                     }                   
                     if (m_cursor.wasWildcard()) {
                        m_dialect.notifyWildcardMatch();
                     }
                     succeed(content);
                  }
            }
         }
      }
   }

   /**
    * Reports E36 when no candidate was recorded and E9 naming the candidate otherwise. HL7 only
    * warns, while other dialects record an error.
    */
   private void failWithSuggestions(XWriter content) throws ConverterException {
      m_cursor.restoreSnapshot();
      CharSequence previous = m_cursor.getMaybe();
      EDIContext ctx = new EDIContext(this);
      if (previous == null) {
         if (_hl7) {
            m_edi.warning(Erc.E36, ctx);
         }
         else {
            m_edi.error(Erc.E36, ctx);
         }
      }
      else {
         if (_hl7) {
            m_edi.warning(Erc.E9, ctx, previous.toString(), null, null, null, null);
         }
         else {
            m_edi.error(Erc.E9, ctx, previous.toString(), null, null, null, null);
         }
      }
   }

   private void failMissingMandatory(XWriter content) throws ConverterException {
      String missing = m_cursor.getStepSegmentName(false);
      StrBuilder backMap = m_cursor.getSegmentAddress();
      String atr = null;
      while (backMap.endsWith(".00")) {
         atr = "trigger";
         backMap.setLength(backMap.length() - 3);
      }
      m_cursor.restoreSnapshot();
      m_edi.error(Erc.E3, new EDIContext(this), missing, null, null, atr, backMap.toString());
   }

   /**
    * With no writer (the EDI direction), queued tags are dropped instead of being emitted.
    */
   private void succeed(XWriter content) throws Exception {
      // message matched, flush tags
      if (m_cursor.getTagCount() > 0) {
         if (content == null) {
            m_cursor.clearTagQueue();
         }
         else {
            m_cursor.emitTagQueue(content, m_edi.getNameTable(), this);
         }
      }
      m_cursor.setContextRequired();

      m_cursor.endMatching();
   }

   /**
    * With a writer, this can close up to three elements in order: a deferred segment root, the
    * message element after its end segment, and the group element, but the last only when messages
    * are grouped.
    */
   protected void cleanup(XWriter content) throws Exception {
      if (content != null) {

         // close a deferred segment root element
         if (m_defer) {
            content.endElement();
         }

         // close the message element after its end segment
         String twinTag = m_dialect.getMessageEnd(this);
         if (twinTag != null) {
            content.endElement();
         }

         // Group close, but ONLY when messages are grouped.
         if (m_edi.getGroupMessages() && m_dialect.isGroupEnd(m_name)) {
            content.endElement();
         }
      }

      // Official end of the message
      if (m_dialect.isReset(m_name)) {
         m_cursor.reset();
      }
   }

   protected void autofill(boolean direction) throws IOException {
      m_dialect.autofill(this, direction);
   }

   /**
    * Each table named in m_reset is cleared by stuffing null before the dialect validates this
    * segment.
    */
   protected void validate() throws ConverterException {
      // any tables or counters that must be zeroed before
      // new counts are added (from automatic or user reports
      // of the number of occurances of an otherwise enumerated
      // element, in particular those not present as tagged segments)
      Iterator it = m_reset.iterator();
      while (it.hasNext()) {
         m_dialect.stuffTable((String) it.next(), null);
      }
      m_dialect.validate(this);
   }

   protected void trigger() throws ConverterException {
      m_dialect.listenerRouter(this);
   }

   /**
    * Any character equal to one of the seven delimiters gets the release character put before it.
    * Example: with element '+' and release '?', "A+B" becomes "A?+B".
    */
   protected void escape(String text, StrBuilder edi) throws ConverterException {
      char segment = m_symbol.peekSegment();
      char element = m_symbol.peekElement();
      char component = m_symbol.peekComponent();
      char release = m_symbol.peekRelease();
      char repeat = m_symbol.peekRepeat();
      char tertiary = m_symbol.peekTertiary();
      char follow = m_symbol.peekFollowing();
      char ch;

      for (int i = 0; i < text.length(); i++) {
         ch = text.charAt(i);
         if (ch == segment
           || ch == element
           || ch == component
           || ch == release
           || ch == repeat
           || ch == tertiary
           || ch == follow) {
            release = checkForRelease(release, ch);
            edi.append(release);
         }
         edi.append(ch);
      }
   }

   protected char checkForRelease(char release, char offender) throws ConverterException {
      // '\uffff' marks an unset release character
      return release != Symbol.UNDEFINED ? release : m_symbol.charRelease();
   }

   protected void startMiscElement(XWriter content, String tag) throws Exception {
      String ntag;

      // A non-null result from doRename means the element was renamed.
      if ((ntag = m_edi.doRename(tag)) != null) {
         content.startElement(ntag);
         // keep the dialect name as the "tag" attribute of the renamed element
         content.attribute("tag", m_dialect.tag(tag, null));
      }
      else {
         content.startElement(m_dialect.tag(tag, null));
      }
   }

   /**
    * This writes the group tag name out and, when the group is renamed,
    * also writes out a "tag" attribute which will have the real EDI tag name.
    * 
    * @param content
    * @throws Exception
    */
   void startGroupElement(XWriter content, String tag, int level) throws Exception {
      // renames[0] holds the element name, and a non-null renames[1] signals that the group was
      // renamed.
      String[] renames = getEDI().getRemappedGroupTag(m_dialect, m_dialect.getMessageType(), tag, level);
      if (renames[1] != null) {
         content.startElement(renames[0]);
         // keep the dialect name as the "tag" attribute of the renamed element
         content.attribute("tag", m_dialect.tag(tag, null));
      }
      else {
         content.startElement(m_dialect.tag(renames[0], null));
      }
   }

   /**
    * Location codes are 1 for comment, 2 for attribute and 3 for body. When the decode goes in the
    * body, the raw value is not written there. Otherwise the value goes in the body if configured,
    * followed by the decode as a comment if configured.
    */
   protected void writeElementText(XWriter content, Token token) throws Exception {
      if (token != null) {
         if (m_decodeLocation == 3) { // body
            String decode = token.getComment();
            if (decode != null) {
               content.characters(decode);
            }
         }
         else {
            if (m_valueLocation == 3) { // body
               String value = token.getValue();
               if (value != null) {
                  content.characters(value);
               }
            }
            if (m_decodeLocation == 1) { // comment
               String decode = token.getComment();
               if (decode != null) {
                  content.comment(decode);
               }
            }
         }
      }
   }

   /**
    * A null value is written as an empty "value" attribute, while a null decode omits the "decode"
    * attribute.
    */
   protected void writeValueAttribute(XWriter content, Token token) throws Exception {
      if (token != null) {
         if (m_decodeLocation == 2) { // attribute
            String decode = token.getComment();
            if (decode != null) {
               content.attribute("decode", decode);
            }
         }
         if (m_valueLocation == 2) { // attribute
            String value = token.getValue();
            if (value == null) {
               value = "";
            }
            content.attribute("value", value);
         }
      }
   }

   /**
    * X_ is the message address, "/", the EDI text and "//". Example: address "M1" with no EDI text
    * gives "M1///". S_ is the hexadecimal segment number followed by " 00", so segment 16 gives
    * "10 00".
    */
   void writeSpecialBackmappingAttribute(XWriter content, StrBuilder edi) throws Exception {
      StrBuilder sb = new StrBuilder();
      if (m_msgAddress != null) {
         sb.append(m_msgAddress);
      }
      sb.append('/');
      if (edi != null) {
         sb.append(edi);
      }
      sb.append("//");
      content.attribute("X_", sb.toString());
      sb.setLength(0);
      sb.appendHex(m_segNum);
      sb.append(" 00"); // must use 00 and not
      // 0 or frame reader treats
      // as parent id. 
      content.attribute("S_", sb.toString());
   }

   protected void writeBackmappingAttributes(XWriter content) throws Exception {
      writeSpecialBackmappingAttribute(content, null);
   }

   //
   // Member variables
   //
   protected boolean m_quotes = false;
   /**
    * Dialect kind flags, set once in init.
    */
   protected boolean _edifact;
   protected boolean _hl7;
   protected boolean _tradacoms;
   protected boolean _x12;
   protected boolean _cargo;
   protected boolean m_msh;
   private boolean m_defer = false;
   protected int m_segNum;
   protected int m_dataOffset;
   /**
    * Cursor address of this segment, filled by position() only for backmapping or a parser
    * listener.
    */
   protected StrBuilder m_segAddress;
   /**
    * Message type captured by state() before context deduction.
    */
   protected String m_msgAddress;
   /**
    * Non-null when the dialect reports that this segment starts a message; position() then resets
    * the cursor.
    */
   protected String m_messageStart;
   /**
    * The name as resolved against the message definition, used by build() to look up the
    * structure. position() leaves it null for message end segments and unmatched steps, and the
    * write methods then fall back to m_name.
    */
   protected String m_nameAndSuffix;
   protected String m_name;

   protected Dialect m_dialect;
   protected Cursor m_cursor;
   protected Symbol m_symbol;
   protected EDI m_edi;
   protected TokenTree m_tokenTree;

   /**
    * Structure for this segment; null until build() runs during a write.
    */
   protected Tree3 m_struct;

   protected StrBuilder m_sb;
   /** tables to reset before validation **/ 
   protected Set m_reset;
   
   // Construction and parsing configuration
   protected int m_decodeLocation;
   protected int m_valueLocation;
   protected boolean m_longer;
   protected boolean m_cshort;
   protected boolean m_clong;
   
   //
   // Public static nested class for unparsed segments
   //
   static public class UnparsedSegment extends Segment {
      public UnparsedSegment(Dialect dialect, StrBuilder sb, String name, int count) throws ConverterException {
         super(dialect, name, sb, count);
      }
      
      protected void init(Dialect dialect, String name, StrBuilder sb, int count) {
         setBuffer(sb);
         setSegNum(count);
         setName(name);
      }

      public StrBuilder getSegAddress() {
         return null;
      }

      protected Token createEnclosingToken(StrBuilder sb, int[] addr) {
         return null;
      }

      public void appendBackmapValue(StrBuilder sb, EDIContext context) {}

      protected void generateEDI(StrBuilder edi) throws Exception {}

      protected void generateXML(XWriter content) {}

      protected void mandatory(boolean direction) throws IOException {
      }

      protected void reorganize(boolean direction) throws IOException {
      }

      protected String getValueRep1(int field) {
         return null;
      }

      protected String getValueRep1(int field, int repetition) {
         return null;
      }

      protected String getValueRep1(int field, int repetition, int component) {
         return null;
      }

      protected String getTokenValue(int field, int repetition, int component, int subcomponent) {
         return null;
      }

      protected String getTokenValueWithCheck(int field, int repetition, int component, int subcomponent) {
         return null;
      }

      protected Token setValueRep1(int field, String value) {
         return null;
      }

      protected Token setValueRep1(int field, int repetition, String value) {
         return null;
      }

      protected void setTokenValue(int field, int repetition, int component, int subcomponent, String value) {
      }

      protected String getElementName(int[] nameId) {
         return null;
      }
      
      protected String elementNameForError(EDIContext ctx) {
         return null;
      }
      
   }
}
