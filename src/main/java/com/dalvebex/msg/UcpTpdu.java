/*
 * Builds and parses frames of the UCP short-message protocol. Each instance holds a Header
 * (transaction number, length, operation or response marker, operation code) and a Body whose
 * concrete class follows from the operation code. Outgoing frames start from the empty-body
 * constructors, which the static createOperation factories then fill from a Message, or from the
 * ack/nack constructor used for replies; buildFrame serialises header and body, sets the length
 * and appends a checksum, all between STX and ETX. Incoming text goes through the parsing
 * constructor, which checks the delimiters, reads the header, builds the matching body and, for
 * some codes, turns the fields into a UcpMessage or StatusReportMessage held in parsedMessage. The
 * Data5x family shares one 33-field layout in which per-operation kind tables choose the fields
 * that are written, while Data6x, Data30, Data01 and Data02 keep their own layouts.
 */
package com.dalvebex.msg;

import com.dalvebex.util.A;
import com.dalvebex.util.B;
import com.dalvebex.util.H;
import com.dalvebex.util.K;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An instance pairs one Header with one Body subclass picked from the operation code. The body's
 * toString output, joined to the header with separators and closed by a checksum, forms the data
 * part of the frame, so the Body subclass alone decides which fields appear and in what order.
 */
class UcpTpdu implements u {
    private static Log LOG = LogService.getLogInstance("com.dalvebex.msg.ucp.TPDU");
    protected static K helper = GsmHelper.B();

    private static final boolean FLAG = false;

    private static final String OT_01 = "01";
    private static final String OT_02 = "02";

    private static final String OT_30 = "30";
    static final String OT_31 = "31";

    /**
     * Response dispatch tests these prefixes with startsWith before it tests the exact
     * two-character codes. So any code beginning with 5 or 6 gets the 5x or 6x response body, even
     * a code that has no Data class of its own.
     */
    private static final String PREFIX_5 = "5";
    private static final String OT_51 = "51";
    private static final String OT_52 = "52";
    static final String OT_53 = "53";
    static final String OT_54 = "54";
    static final String OT_55 = "55";
    static final String OT_56 = "56";
    static final String OT_57 = "57";
    static final String OT_58 = "58";

    private static final String PREFIX_6 = "6";
    private static final String OT_60 = "60";
    private static final String OT_61 = "61";

    /**
     * Every frame built by buildFrame opens with STX and closes with ETX, and the parsing
     * constructor rejects any string that does not. The slash SEPARATOR splits both header and
     * body fields, and it is also the last character covered by the checksum.
     */
    private static final char STX = 2;          // 02
    private static final char ETX = 3;          // 03
    private static final char SEPARATOR = '/';  // 2F

    /**
     * Message type codes kept in the MT field. Data01 and Data02 write the message as it stands
     * only for '2', and pass other values through H.E. The factories in this class only ever set
     * '3' or '4'.
     */
    private static final String MT_NUMERIC = "2";
    private static final String MT_TEXT = "3";
    private static final String MT_TRANSPARENT = "4";

    /** Hex format for checksum */
    private static final B HEX_FORMAT = new B("%02X");

    /** An empty (new) String object */
    private static final String EMPTY = new String();

    /**
     * Date Format for short dates: 'ddMMyy HHmm'.
     * Short form, without seconds.
     */
    private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("ddMMyyHHmm");

    /**
     * Date Format with seconds: 'ddMMyy HHmm ss'.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyHHmmss");
    /**
     * THREE_DIGITS is applied to the RSN field in Data5x.setField and FOUR_DIGITS to a positive
     * protocol identifier in createOperation. Both are shared static instances.
     */
    private static final B THREE_DIGITS = new B("%03d");
    private static final B FOUR_DIGITS = new B("%04d");

    private static final String NEWLINE = "\n";

    /**
     * An opaque object stored and returned through A(Object) and A(). Nothing in this class reads
     * it.
     */
    private Object attachment;
    /**
     * Set by every constructor. Body is never null once a constructor returns, because each path
     * that would leave it null throws instead.
     */
    Header header;
    Body body;

    /**
     * Filled only by the parsing constructor, for incoming operations 52, 53, 57, 58 and 01; for
     * 01 only when building the message succeeds. It stays null for every other frame and for
     * frames built locally.
     */
    Message parsedMessage;

    l pendingInfo;

    /**
     * Construct an Ack/Nack Response type
     *
     * @param operationType The operation type ID
     * @param trn transaction number
     * @param isAccepted True when ack
     * @throws IllegalArgumentException when operation type unkown
     */
    UcpTpdu(String operationType, int trn, boolean isAccepted) {
        // The header gets no length here, because buildFrame sets it. The prefix tests come first,
        // so a code such as 53 gets Response5x, and 30 gets Response30, which parses and prints as
        // a Response5x.
        this.header = new Header(operationType, trn, Header.TYPE_RESPONSE);

        if (header.operationType.startsWith(PREFIX_5)) {
            this.body = new Response5x(isAccepted);
        } else if (header.operationType.startsWith(PREFIX_6)) {
            this.body = new Response6x(isAccepted);
        } else if (header.operationType.equals(OT_01)) {
            this.body = new Response01(isAccepted);
        } else if (header.operationType.equals(OT_02)) {
            this.body = new Response02(isAccepted);
        } else if (header.operationType.equals(OT_30)) {
            this.body = new Response30(isAccepted);
        } else if (header.operationType.equals(OT_31)) {
            this.body = new Response31(isAccepted);
        }

        // A code outside 5x, 6x, 01, 02, 30 and 31 leaves body null and ends here. For example,
        // '40' matches none of the tests.
        if (null == this.body) {
            throw new IllegalArgumentException("UNKNOWN OPERATION TYPE: " + operationType);
        }
    }

    /**
     * Construct an Operation (request) type
     *
     * @param operationType The operation type
     * @param trn transaction number
     * @throws IllegalArgumentException when operation type unkown
     */
    UcpTpdu(String operationType, int trn) {
        // Each known code gets a fresh body with no fields set, which the factory methods fill
        // afterwards. Because this chain uses exact matches, codes such as '59' or '62' are
        // rejected here, although the response constructor accepts any 5x or 6x code.
        this.header = new Header(operationType, trn, Header.TYPE_OPERATION);

        if (OT_51.equals(operationType)) {
            this.body = new Data51();
        } else if (OT_52.equals(operationType)) {
            this.body = new Data52();
        } else if (OT_53.equals(operationType)) {
            this.body = new Data53();
        } else if (OT_54.equals(operationType)) {
            this.body = new Data54();
        } else if (OT_55.equals(operationType)) {
            this.body = new Data55();
        } else if (OT_56.equals(operationType)) {
            this.body = new Data56();
        } else if (OT_57.equals(operationType)) {
            this.body = new Data57();
        } else if (OT_58.equals(operationType)) {
            this.body = new Data58();
        } else if (OT_60.equals(operationType)) {
            this.body = new Data60();
        } else if (OT_61.equals(operationType)) {
            this.body = new Data61();
        } else if (OT_01.equals(operationType)) {
            this.body = new Data01();
        } else if (OT_02.equals(operationType)) {
            this.body = new Data02();
        } else if (OT_30.equals(operationType)) {
            this.body = new Data30();
        } else if (OT_31.equals(operationType)) {
            this.body = new Data31();
        } else {
            throw new IllegalArgumentException("UNKNOWN OPERATION TYPE: " + operationType);
        }
    }

    /**
     * UcpTpdu constructor
     *
     * @param s The string to decode
     * @throws ParseException when the frame can not be parsed
     */
    UcpTpdu(String s, SmsService smsService) throws ParseException {
        // The frame must begin exactly with STX and end exactly with ETX. Only the characters
        // between them, cut off by the substring below, are used to build v.
        if (!s.startsWith(String.valueOf(STX)) || !s.endsWith(String.valueOf(ETX))) {
              throw new ParseException("Unable to parse frame. Doesn't start or end with STX/ETX");
        }
        String rawFrame = s.substring(1, s.length() - 1);

        // The same v is handed first to Header and then to the chosen body constructor, so the
        // header must be read before any body is built.
        A v = new A(rawFrame, SEPARATOR);
        this.header = new Header(v);

        // Only the header type 'R' takes the response chain. Any other type, including 'O', falls
        // through to the operation chain below, which matches exact codes.
        if (this.header.type == Header.TYPE_RESPONSE) {
            if (this.header.operationType.startsWith(PREFIX_5)) {
                this.body = new Response5x(v);
            } else if (this.header.operationType.startsWith(PREFIX_6)) {
                this.body = new Response6x(v);
            } else if (this.header.operationType.equals(OT_01)) {
                this.body = new Response01(v);
            } else if (this.header.operationType.equals(OT_02)) {
                this.body = new Response02(v);
            } else if (this.header.operationType.equals(OT_30)) {
                this.body = new Response30(v);
            } else if (this.header.operationType.equals(OT_31)) {
                this.body = new Response31(v);
            }
        } else if (OT_53.equals(this.header.operationType)) {
            // A 53 operation becomes a StatusReportMessage. Unlike 52, an id that cannot be built
            // aborts the whole parse here.
            Data53 data53 = new Data53(v);
            this.body = data53;
            StatusReportMessage srMsg = new StatusReportMessage();

            // message id
            try {
                // getValue(SCTS) yields null when the timestamp cannot be parsed, and MessageId
                // rejects null. That rejection is turned into the ParseException below.
                MessageId id = new MessageId((Date)data53.getValue(Data5x.SCTS), data53.getString(Data5x.OADC));
                srMsg.setID(id.toString());
            } catch (MessageException e) {
                throw new ParseException("SCTS and OAdC are invalid");
            }
            // sender
            srMsg.setSender(data53.getString(Data5x.OADC));
            // recipient
            srMsg.setRecipient(data53.getString(Data5x.ADC));
            // delivery time
            srMsg.A((Date)data53.getValue(Data5x.DSCTS));
            // MMS is true only for the exact string '1'. A missing or different value gives false.
            srMsg.setMMS("1".equals(data53.getString(Data5x.MMS)));

            UcpStatus status = new UcpStatus(1);
            status.A(data53.getString(Data5x.DST));
            // A missing or non-numeric RSN makes parseInt throw, so the reason call is skipped and
            // parsing goes on.
            try { status.A(Integer.parseInt(data53.getString(Data5x.RSN))); } catch(Exception e) {} // reason is optional
            // getValue(MSG) returns null when decoding fails or the field is unset. new
            // String(null) then throws, and that exception is ignored too.
            try { status.B(new String((byte[])data53.getValue(Data5x.MSG))); }
            catch(Exception e) {/* ignore it, Message field is optional */}

            String s0 = null;
            try {
                // DSCTS is parsed again here with the long format only, with no short-form retry
                // as in getValue. A failure is only logged, so the status gets no date, while the
                // value passed to srMsg above came from getValue.
                s0 = data53.getString(Data5x.DSCTS);

                if (s0 != null) {
                    Date dt;
                    // SimpleDateFormat instances are not thread-safe, so each use of the shared
                    // static formats in this class is wrapped in synchronized on the format object
                    // itself.
                    synchronized(DATE_FORMAT) {
                        dt = DATE_FORMAT.parse(s0);
                    }
                    status.A(dt);
                }
            } catch (Exception e) { LOG.warn(s0 + ": Unable to parse DSCTS.", e); }

            srMsg.A(status);
            this.parsedMessage = srMsg;
        } else if (OT_51.equals(this.header.operationType)) {
            this.body = new Data51(v);
        } else if (OT_52.equals(this.header.operationType)) {
            // Any exception while building the message, including a ParseException from Xser, is
            // logged and rethrown as ParseException. So a 52 frame either yields a complete
            // UcpMessage or no TPDU at all.
            Data52 data52 = new Data52(v);
            this.body = data52;

            try {
                UcpMessage newMessage = new UcpMessage();
                Date timeReceived = (Date)data52.getValue(Data5x.SCTS);

                try {
                    // Unlike 53, an id that cannot be composed is tolerated here and only logged;
                    // the message keeps whatever id it had.
                    MessageId id = new MessageId(timeReceived, data52.getString(Data5x.OADC));
                    newMessage.setID(id.toString());
                } catch (Exception noId) { LOG.warn("Unable to compose Message ID, ID will be zero."); }

                String s_mt = null;
                // getValue(MSG) returns null if decoding fails, so s_mt may stay null, and the
                // text branch then hands that null to gsm2iso.
                byte[] bytes = (byte[])data52.getValue(Data5x.MSG);
                if (bytes != null) {
                    s_mt = new String(bytes);
                }

                String type = data52.getString(Data5x.MT);
                // Only MT '4' keeps the decoded bytes as they are, with type 2. Every other MT
                // value, including a missing one, is treated as text of type 1.
                if (MT_TRANSPARENT.equals(type)) {
                    if (LOG.isDebugEnabled()) { LOG.debug("UCP(String): TRANSPARENT MESSAGE: " + H.A(s_mt)); }
                    newMessage.setType(2);
                    newMessage.setMessage(bytes);
                } else {
                    if (LOG.isDebugEnabled()) { LOG.debug("UCP(String): TEXT MESSAGE: " + H.A(s_mt)); }
                    newMessage.setType(1);
                    newMessage.setMessage(GsmHelper.gsm2iso(s_mt));
                }

                // set sender
                newMessage.setSender(data52.getString(Data5x.OADC));
                // set recipient
                newMessage.setRecipient(data52.getString(Data5x.ADC));
                // set time of receipt
                if (timeReceived != null) {
                    newMessage.A(timeReceived);
                } else {
                    newMessage.A(new Date()); // error recovery in case of empty date
                }
                // set Protocol Identifier
                String s0 = data52.getString(Data5x.RPID);
                // RPID and MCLS are parsed as decimal shorts, so '0127' gives 127. A non-number is
                // logged and that field is skipped.
                if (s0 != null) {
                    try {
                        newMessage.setPID(Short.parseShort(s0));
                    } catch(Exception e) {
                        LOG.warn("Unable to compose Message PID, not a valid number: " + s0);
                    }
                }

                // set More Messages to Send flag (optional)
                newMessage.setMMS("1".equals(data52.getString(Data5x.MMS)));

                // set Message Class flag (optional)
                s0 = data52.getString(Data5x.MCLS);
                if (s0 != null) {
                    try {
                        newMessage.setMessageClass(Short.parseShort(s0));
                    } catch(Exception e) {
                        LOG.warn("Unable to compose Message Class, not a valid number: " + s0);
                    }
                }

                // set Reply Path Included flag (optional)
                newMessage.setReplyPath("1".equals(data52.getString(Data5x.RPI)));

                // parse the XSer field
                for (Xser xser = new Xser(data52.getString(Data5x.XSER)); null != xser && null != xser.type; xser = xser.next) {
                    if (Data5x.TYPE_02.equals(xser.type)) {
                        // Data coding scheme
                        try {
                            // The DCS data is read as hex, so 'F5' becomes 245. Short.parseShort
                            // rejects values above 7FFF.
                            newMessage.A(Short.parseShort(xser.data, 16));
                        } catch(Exception e) {
                            LOG.warn("Unable to compose Data Coding Scheme, not a valid number: " + xser.data);
                        }
                    } else if (Data5x.TYPE_01.equals(xser.type)) {
                        // User Data Header
                        newMessage.setUserDataHeader(H.C(xser.data));
                    } else {
                        // Extra service
                        try {
                            // For any other TLV the type itself is parsed as hex, so type '0C'
                            // becomes extra service 12.
                            newMessage.setExtraService(Short.parseShort(xser.type, 16), H.C(xser.data));
                        } catch(Exception e) {
                            LOG.warn("Illegal Xser: type=" + xser.type + ", data=" + xser.data);
                        }
                    }
                } // end for loop
                this.parsedMessage = newMessage;

            } catch (Exception e) {
                LOG.warn("UCP(): OP52 - could not create UcpMessage (" + e + ")");
                throw new ParseException("UCP(): OP52 - could not create UcpMessage (" + e + ")");
            }
        } else if (OT_54.equals(this.header.operationType)) {
            this.body = new Data54(v);
        } else if (OT_55.equals(this.header.operationType)) {
            this.body = new Data55(v);
        } else if (OT_56.equals(this.header.operationType)) {
            this.body = new Data56(v);
        } else if (OT_57.equals(this.header.operationType)) {
            Data57 data57 = new Data57(v);
            this.body = data57;
            // Operations 57 and 58 yield a report that carries only the recipient and an optional
            // message text. No id, sender or time is taken from the frame.
            StatusReportMessage srMsg = new StatusReportMessage();
            srMsg.setRecipient(data57.getString(Data5x.ADC));

            UcpStatus status = new UcpStatus(2);

            try { status.B(new String((byte[])data57.getValue(Data5x.MSG))); }
            catch(Exception e) {/* ignore it, Message field is optional */}
            srMsg.A(status);
            this.parsedMessage = srMsg;

        } else if (OT_58.equals(this.header.operationType)) {
            Data58 data58 = new Data58(v);
            this.body = data58;
            StatusReportMessage srMsg = new StatusReportMessage();
            srMsg.setRecipient(data58.getString(Data5x.ADC));
            UcpStatus status = new UcpStatus(3);
            try { status.B(new String((byte[])data58.getValue(Data5x.MSG))); }
            catch(Exception e) {/* ignore it, Message field is optional */}
            srMsg.A(status);
            this.parsedMessage = srMsg;
        } else if (OT_01.equals(this.header.operationType)) {
            // Short Message
            Data01 data01 = new Data01(v);
            this.body = data01;
            try {
                UcpMessage newMessage = new UcpMessage();
                // The id uses the local clock, because Data01 has no timestamp field. If oadc is
                // null, MessageId throws; the failure is only logged below, parsedMessage stays
                // null, and the TPDU itself is still returned.
                newMessage.setID(new MessageId(new Date(), data01.oadc).toString());

                // Data01 has already decoded msg for any MT other than '2'. MT '4' stores that
                // decoded string as the message with type 2; any other MT passes it through
                // gsm2iso as text.
                if (MT_TRANSPARENT.equals(data01.mt)) {
                    newMessage.setType(2);
                    newMessage.setMessage(data01.msg);
                } else {
                    newMessage.setType(1);
                    newMessage.setMessage(GsmHelper.gsm2iso(data01.msg));
                }
                // set sender
                newMessage.setSender(data01.oadc);
                // set recipient
                newMessage.setRecipient(data01.adc);
                // set time of receipt
                newMessage.A(new Date());
                this.parsedMessage = newMessage;
            } catch (Exception e) {
                LOG.warn("UCP(): OP01 - could not create UcpMessage (" + e + ")");
            }
        } else if (OT_60.equals(this.header.operationType)) {
            this.body = new Data60(v);
        } else if (OT_61.equals(this.header.operationType)) {
            this.body = new Data61(v);
        } else if (OT_30.equals(this.header.operationType)) {
            this.body = new Data30(v);
        }

        // No branch above handles incoming operations 02 or 31, or any other unlisted code, so
        // such frames reach this check with body null. For example, an incoming 31 frame ends
        // here.
        if (null == this.body) {
            throw new ParseException("UNKNOWN OPERATION: " + H.A(s));
        }        
    }

    /**
     * Rebuilds the frame on every call. The body is serialised first because its length feeds
     * header.length, and that length must be set before header.toString() is appended. For
     * example, a body string of 30 characters gives a length of 47.
     */
    private String buildFrame() {
        String s = this.body.toString();
        this.header.length = 17 + s.length();   // 17 = header (13), two separators and the two checksum digits
        // compose the frame
        StringBuffer sb = new StringBuffer();
        sb.append(this.header.toString()).append(SEPARATOR).append(s).append(SEPARATOR);
        // where the header, body and last separator must be used for the
        // check-sum
        String partial = sb.toString();
        sb.setLength(0); // clean
        // STX is added only after the checksum has been computed over partial, so STX is not
        // covered by it; ETX follows the checksum digits.
        sb.append(STX).append(partial).append(checksum(partial)).append(ETX);
        return sb.toString();
    }

    /**
     * Returns the frame passed through H.A rather than the raw frame. C() is the method that
     * returns the built frame itself as bytes.
     */
    public String toString() {
        return H.A(buildFrame());
    }

    /**
     * Convenience method to dump the content of the TPDU.
     *
     * @return A dump of the TPDU as string.
     */
    String dump() {
        // Only Data5x, Data6x, Data01 and Data02 bodies get field lines; any other body, such as
        // Data30 or a response, gets just the data heading. Values go through String.valueOf, so
        // unset fields show as 'null', and the kind tables are not applied.
        StringBuffer sb = new StringBuffer();
        sb.append("--- UCP header ---");
        appendField(sb, "TRN", String.valueOf(this.header.trn));
        // LEN is zero for a frame built locally until buildFrame has run at least once, because
        // only buildFrame and the parsing constructor set header.length.
        appendField(sb, "LEN", String.valueOf(this.header.length));
        appendField(sb, "TRI", String.valueOf(this.header.type));
        appendField(sb, "OT", String.valueOf(this.header.operationType));

        if (null != this.body) {
            sb.append("\n--- UCP Data ---");
            if (this.body instanceof Data5x) {
                Data5x d5x = (Data5x)this.body;
                for (int i = 0; i < Data5x.FIELD_NAMES.length; i++)
                    appendField(sb, Data5x.FIELD_NAMES[i], String.valueOf(d5x.values[i]));
            } else if (this.body instanceof Data6x) {
                Data6x d6x = (Data6x)this.body;
                for (int i = 0; i < Data6x.FIELD_NAMES.length; i++)
                    appendField(sb, Data6x.FIELD_NAMES[i], String.valueOf(d6x.values[i]));
            } else if (this.body instanceof Data01) {
                Data01 d01 = (Data01)this.body;
                appendField(sb, "AdC", String.valueOf(d01.adc));
                appendField(sb, "OAdC", String.valueOf(d01.oadc));
                appendField(sb, "AC", String.valueOf(d01.ac));
                appendField(sb, "MT", String.valueOf(d01.mt));
                appendField(sb, "Msg", String.valueOf(d01.msg));
            } else if (this.body instanceof Data02) {
                Data02 d02 = (Data02)this.body;
                appendField(sb, "Rads", java.util.Arrays.toString(d02.recipients));
                appendField(sb, "OAdC", String.valueOf(d02.oadc));
                appendField(sb, "AC", String.valueOf(d02.ac));
                appendField(sb, "MT", String.valueOf(d02.mt));
                appendField(sb, "Msg", String.valueOf(d02.msg));
            }
        }

        return sb.toString();
    }

    /**
     * Pads the key with spaces up to 10 characters before ': ', so 'OT' gets 8 spaces. Keys of 10
     * or more characters get no padding.
     */
    private static StringBuffer appendField(StringBuffer sb, String key, String value) {
        // display key
        sb.append(NEWLINE).append(key);
        for (int i = 10; i > key.length(); i--)
            sb.append(" ");
        // display value
        sb.append(": ").append(value);
        return sb;
    }

    //
    // u interface implementation
    //

    UcpTpdu copy(boolean isAccepted) {
        // Builds a fresh response with this frame's operation code and TRN. It carries no status,
        // no error code and no field from this frame's body.
        return new UcpTpdu(this.header.operationType, this.header.trn, isAccepted);
    }

    /**
     * @see u#C()
     */
    public byte[] C() {
        // Encodes with String.getBytes(), which uses the platform default charset. Each call
        // rebuilds the frame and reassigns header.length.
        return buildFrame().getBytes();
    }

    /**
     * @see u#E()
     */
    public Object E() {
        // Returns the TRN boxed as an Integer. A response made with copy() returns the same value
        // as the operation it answers.
        return new Integer(this.header.trn);
    }

    /**
     * @see u#B()
     */
    public boolean B() {
        return this.header.type == Header.TYPE_RESPONSE;
    }

    /**
     * Ignored for operation bodies. For 5x and 6x responses the code only shows in the frame for a
     * NACK, since their toString prints it only then.
     */
    void setErrorCode(int errorCode) {
        if (this.body instanceof AckResponse) {
            ((AckResponse)this.body).setErrorCode(errorCode);
        }
    }

    boolean isAccepted() {
        if (this.body instanceof AckResponse) {
            // Frames whose body is not an AckResponse, which means every operation frame, report
            // false.
            return AckResponse.ACK == ((AckResponse)this.body).ackType;
        }
        return false;
    }

    void setAccepted(boolean isAccepted) {
        if (this.body instanceof AckResponse) {
            ((AckResponse)this.body).ackType = isAccepted ? AckResponse.ACK : AckResponse.NACK;
        }
    }

    /**
     * Returns null for ACKs and operations. A NACK Response5x with code 4 and system message text
     * 'x' gives 'Error code 4 - x'. Response30 is a Response5x and Response01, 02 and 31 are
     * Response6x, so every response class here reaches one of the two branches.
     */
    String getErrorText() {
        if (this.body instanceof AckResponse) {
            AckResponse response = ((AckResponse)this.body);
            if (AckResponse.NACK == response.ackType) {
                if (response instanceof Response6x) {
                    Response6x r6x = (Response6x)response;
                    return "Error code " + r6x.errorCode + " - " + r6x.status.text;
                } else if (response instanceof Response5x) {
                    Response5x r5x = (Response5x)response;
                    return "Error code " + r5x.errorCode + " - " + r5x.status.text;
                }
                return "" + response;
            }
        }
        return null;
    }

/*
 *********************  UCP Factory Methods  *******************************
 */

    /**
     * Factory Method for the 5x operations (51, 54, 55, 56) over UCP transport layer.
     */
    static UcpTpdu createOperation(String operationType, Message msg, boolean isNotifyRequested, int trn, UcpSmsService uss) throws MessageException {
        // Any code other than 54, 55 or 56 is built as operation 51. The steps run in this order:
        // recipient, originator, user data, DCS XSer entry, SmsMessage options, then UcpMessage
        // extras. XSER has to be set with setField before any appendField, because setField
        // replaces the whole field.
        Data5x body = null;
        UcpTpdu tpdu = null;
        if (OT_54.equals(operationType)) {
            tpdu = new UcpTpdu(OT_54, trn);
            body = (Data54)tpdu.body;
            String id = msg.getID();
            // For 54 the message id must be present and in MessageId form; its timestamp becomes
            // SCTS.
            if (null == id) {
                throw new MessageException("Message id must be provided for UCP operation " + OT_54);
            }
            try {
                // The id is in MessageId form, yyMMddHHmmss:number; any parse failure becomes a
                // MessageException.
                body.setField(Data5x.SCTS, new MessageId(id).getTimestamp());
            } catch (Exception e) {
                throw new MessageException("Illegal Service Center Time Stamp: " + e.getMessage());
            }
        } else if (OT_55.equals(operationType)) {
            tpdu = new UcpTpdu(OT_55, trn);
            body = (Data55)tpdu.body;
        } else if (OT_56.equals(operationType)) {
            tpdu = new UcpTpdu(OT_56, trn);
            body = (Data56)tpdu.body;
        } else {
            tpdu = new UcpTpdu(OT_51, trn);
            body = (Data51)tpdu.body;
        }

        // Reciepient = AdC field
        String rec = getAddress(msg, true);
        // When uss is present, the value returned by uss.B replaces the recipient before
        // UcpSmsService.C sees it. With a null uss the address is used as given and AC is set to
        // null.
        if (uss != null)
            rec = uss.B(rec);
        UcpSmsService.C(rec);
        body.setField(Data5x.ADC, rec);
        body.setField(Data5x.AC, null == uss ? null : uss.I());

        // Sender = OAdC field
        String originator = getAddress(msg, false);
        // Only a null or empty sender is rejected here. Length and character checks follow
        // separately for each kind of sender.
        if (null == originator || originator.length() == 0)
            throw new MessageException("Message originator (sender) may not be empty.");

        // check if sender is numeric or alphanumeric
        boolean isNumericSender = true;
        byte[] b = originator.getBytes();
        for (int i = 0; i < b.length; i++) {
            // A plus sign is allowed only as the first character of a sender longer than two
            // characters. So '+4512' counts as numeric, while '+1', or a '+' anywhere else, makes
            // the sender alphanumeric.
            if (b.length > 2 && i == 0 && b[0] == '+')
                continue;               // this must be a plus sign
            // Bytes are tested through a char cast, so only the ASCII digits count and a non-ASCII
            // byte never does.
            if (!Character.isDigit((char)b[i])) {
                isNumericSender = false;
                break;
            }
        }
        if (LOG.isDebugEnabled())
            LOG.debug(originator + (isNumericSender ? " is numeric sender" : " is alphanumeric sender"));

        if (isNumericSender) {
            // remove plus sign and set Sender TON field to international format
            if (originator.startsWith("+")) {
                originator = originator.substring(1);
                body.setField(Data5x.OTOA, "1139");
            }
            if (originator.length() > 16)
                throw new MessageException("Length of Message originator exceeds 16 characters!");
            // set numeric originator
            body.setField(Data5x.OADC, originator);
        } else {
            // encode alphanumeric string in GSM character set
            byte[] br = GsmHelper.iso2gsm(originator).getBytes();
            // calculate the correct length
            int strLength = 2 * ((br.length / 8) * 7 + (br.length % 8));
            if (br.length % 8 == 7)
                strLength--;
            // prefix with hex length
            String strLen = Integer.toString(strLength, 16).toUpperCase();
            // Integer.toString gives no leading zero, so a length below 16 is padded here to two
            // characters.
            if (1 == strLen.length())
                strLen = "0" + strLen;
            // repack encoded string
            br = GsmHelper.B(br);
            // construct final String object
            originator = strLen + GsmHelper.encodeIA5(br);
            // originator string may not exceed 22 characters
            if (originator.length() > 22)
                throw new MessageException("Length of alphanumerical Message originator exceeds 11 characters!");
            // set alphanumeric originator
            body.setField(Data5x.OADC, originator);
            // Alphanumeric senders always get OTOA '5039'.
            body.setField(Data5x.OTOA, "5039");
        }

        // set user data
        if (msg.getType() == 2
            || msg instanceof SmsMessage && ((SmsMessage)msg).getAlphabet() == 8) {
            // Type 2 messages, and SmsMessages with alphabet 8, are passed as raw bytes with MT
            // '4'. All others go as text through msg.getMessage().
            body.setMessageData(msg.getBytes(), MT_TRANSPARENT);
        } else {
            body.setMessageData(msg.getMessage(), MT_TEXT);
        }

        // encode the DCS as XSer field unless disabled
        if (uss != null && uss.L()) {
            if (LOG.isDebugEnabled())
                LOG.debug("init property [ucp.xser.nodcs] is true, will not encode DCS as a XSer field");
        } else {
            // setField, not appendField, puts this DCS entry first in XSER, and the UDH and
            // extra-service entries below are appended after it. When the branch above skips this,
            // XSER stays null and the first later appendField starts it.
            StringBuffer xserData = new StringBuffer(10);
            xserData.append(Data5x.TYPE_02).append("01").append(H.A(L.A(msg)));
            body.setField(Data5x.XSER, xserData.toString());
        }

        if (msg instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage)msg;
            // For a type 1 SmsMessage with alphabet 8, the user data bytes replace the MT, MSG and
            // NB set by setMessageData. NB is the bit count, so 20 bytes give '160'.
            if (smsMessage.getType() == 1 && smsMessage.getAlphabet() == 8) {
                byte[] userData = smsMessage.getUserData();
                body.setField(Data5x.MT, MT_TRANSPARENT);
                body.setField(Data5x.MSG, H.B(userData));
                body.setField(Data5x.NB, String.valueOf(8 * userData.length));
            }
            if (smsMessage.hasValidityPeriod())
                body.setField(Data5x.VP, smsMessage.getValidityPeriodAsDate());

            short pid = smsMessage.getPID();
            // A PID of 0 or below leaves RPID unset. A positive value is written through
            // FOUR_DIGITS.
            if (pid > 0) {
                String rpid = FOUR_DIGITS.A(pid);
                if (LOG.isDebugEnabled())
                    LOG.debug("Setting RPID to " + rpid);
                body.setField(Data5x.RPID, rpid);
            }
            // Without a UcpMessage the notification type defaults to '7'. isNotifyRequested also
            // sets NPID to '0539', which the notification-address block further down replaces with
            // '0100' when a UcpMessage has an address.
            if (smsMessage.requestStatusReport()) {
                body.setField(Data5x.NRQ, "1");
                if (msg instanceof UcpMessage) {
                    UcpMessage ucpMessage = (UcpMessage)msg;
                    setNotificationType(body, ucpMessage.getNotificationType());
                } else {
                    body.setField(Data5x.NT, "7");
                }
                if (isNotifyRequested)
                    body.setField(Data5x.NPID, Data5x.CODE_0539);
            }

            // send user data header as UCP XSer data field
            if (smsMessage.containsUserDataHeader()) {
                byte[] udh = smsMessage.getUserDataHeader();
                // containsUserDataHeader and getUserDataHeader can disagree. A null header is only
                // logged, and no entry is added.
                if (null == udh) {
                    LOG.warn("User data header not present, but SmsMessage.containsUserDataHeader() says so...");
                } else {
                    String udhLen = H.A(udh.length);
                    // The UDH entry is written as type 01, then the length through H.A, then the
                    // bytes through H.B. This is the same type, length, data order that Xser reads
                    // back.
                    String xserData = (Data5x.TYPE_01 + udhLen + H.B(udh));
                    body.appendField(Data5x.XSER, xserData);
                }
            }

            // include Message Class unless it is 1
            if (1 != smsMessage.getMessageClass())
                body.setField(Data5x.MCLS, "" + smsMessage.getMessageClass());
            // does this SMS request a Reply Path?
            if (smsMessage.isReplyPath())
                body.setField(Data5x.RPI, "1");

            // does this SMS a MMS notification?
            if (smsMessage.isMMS())
                body.setField(Data5x.MMS, "1");

            // does this SMS have a deferred delivery time stamp?
            if (smsMessage.hasDeferredDelivery())
                body.setField(Data5x.DDT, smsMessage.getDeferredDeliveryAsDate());
        }

        // check for UcpMessage for extended features
        if (msg instanceof UcpMessage) {
            // Extra services come from the Hashtable returned by Q(), which maps Short types to
            // byte arrays. Hashtable enumeration does not follow insertion order, so the entries
            // may not be appended to XSER in the order they were added.
            UcpMessage ucpMessage = (UcpMessage)msg;

            // append extra XSer services
            Hashtable extraServices = ucpMessage.Q();
            Enumeration keys = extraServices.keys();
            while (keys.hasMoreElements()) {
                // get type from table
                Short s_type = (Short) keys.nextElement();
                // A type outside 1 to 255, or data over 255 bytes, aborts the whole operation with
                // MessageException. A zero-length array yields an entry with no data part.
                short type = s_type.shortValue();
                // throw exception when not in range
                if (type > 255 || type < 1)
                    throw new MessageException("Illegal XSer type: " + type + " type of service value must be beween 1 and 255.");
                // get data from table
                byte[] data = (byte[]) extraServices.get(s_type);
                int len = data.length;

                // limit length of data to 255 bytes
                if (len > 255)
                    throw new MessageException("XSer type " + type + ": Length of data exceeds 255 octets.");
                // construct xser data eg. "08162b0d0a4649"
                StringBuffer xserData = new StringBuffer(len * 2 + 4);
                // 1. type
                xserData.append(H.A(type));
                // 2. length of data
                xserData.append(H.A(len));
                // 3. data
                if(len > 0)
                    xserData.append(H.B(data));
                // construct string from stringbuffer
                String xser = xserData.toString();
                if (LOG.isDebugEnabled()) { LOG.debug ("Adding XSer type " + type + ": " + xser); }
                body.appendField(Data5x.XSER, xser);
            }

            // does this message request message status notification (SMS-SR)?
            if (ucpMessage.getNotificationAddress() != null) {
                // A notification address overrides the NPID and NRQ values set above, and it sets
                // NT again from the UcpMessage.
                body.setField(Data5x.NPID, Data5x.CODE_0100);
                body.setField(Data5x.NADC, ucpMessage.getNotificationAddress());
                body.setField(Data5x.NRQ, "1");
                setNotificationType(body, ucpMessage.getNotificationType());
            }

            // if extra XSer services have been appended, make sure the field is not too long
            String xserString = body.getString(Data5x.XSER);
            // The 400-character limit is checked only for a UcpMessage, after all entries have
            // been appended. An XSER built for any other kind of message is not measured.
            if (null != xserString && xserString.length() > 400) {
                throw new MessageException("XSer field length exceeds 400 characters.");
            }
        }

        return tpdu;
    }
    /**
     * Values 1 to 7 are written as their own digit. Any other value, including 0, a negative
     * number or 9, becomes '0'.
     */
    private static void setNotificationType(Data5x body, int notificationType) {
        switch(notificationType) {
            case 1:
                body.setField(Data5x.NT, "1");
                break;
            case 2:
                body.setField(Data5x.NT, "2");
                break;
            case 3:
                body.setField(Data5x.NT, "3");
                break;
            case 4:
                body.setField(Data5x.NT, "4");
                break;
            case 5:
                body.setField(Data5x.NT, "5");
                break;
            case 6:
                body.setField(Data5x.NT, "6");
                break;
            case 7:
                body.setField(Data5x.NT, "7");
                break;
            default:
                body.setField(Data5x.NT, "0");
                break;
        }
    }

    /**
     * Starts from the plain recipient or sender string. For an SmsMessage whose address is a
     * GsmAddress with TON 1, it adds a missing '+', so '4512345678' becomes '+4512345678'. Any
     * other message or address is returned unchanged.
     */
    private static String getAddress(Message msg, boolean getRecipient) {
        Address addr = null;
        String address = getRecipient ? msg.getRecipient() : msg.getSender();

        if (msg instanceof SmsMessage) {
            if (getRecipient)
                addr = ((SmsMessage)msg).getRecipientAddress();
            else
                addr = ((SmsMessage)msg).getSenderAddress();
        }

        // TON 1: international number
        if (null != addr && addr instanceof GsmAddress
            && ((GsmAddress)addr).getTON() == 1
            && !address.startsWith("+")) {
            address = new StringBuffer("+").append(address).toString();
        }
        return address;
    }

    /**
     * GEN01 Factory Method for Short Messages over UCP transport layer.
     */
    static UcpTpdu createOperation01(Message msg, boolean isNotifyRequested, int trn, UcpSmsService uss) throws MessageException {
        // Operation 01 accepts only a sender made of digits, at most 16 characters long after
        // uss.B. A null sender becomes empty and passes, while a '+' is rejected, whereas the 5x
        // factory strips it.
        UcpTpdu tpdu = new UcpTpdu(OT_01, trn);
        Data01 body = (Data01)tpdu.body;

        // Reciepient = AdC field
        String rec = getAddress(msg, true);
        if (uss != null)
            rec = uss.B(rec);
        UcpSmsService.C(rec);
        body.adc = rec;

        // Sender = OAdC field
        String originator = getAddress(msg, false);
        if (uss != null)
            originator = uss.B(originator);
        if(null == originator)
            originator = new String();
        if (originator.length() > 16) {
            throw new MessageException("Length of Message originator exceeds 16 characters!");
        }
        // only digits are allowed in the originator field
        byte[] b = originator.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (!Character.isDigit((char)b[i]))
                throw new MessageException("Message originator may only consist of digits!: " + originator);
        }
        body.oadc = originator;

        body.ac = (null == uss ? null : uss.I());

        // Only type 2 is refused. Every other type is sent as text with MT '3', which
        // Data01.toString passes through H.E.
        switch(msg.getType()) {
            case 2:
                throw new MessageException("Binary data not supported by Operation 01");
            default: {
                // set text
                String text = msg.getMessage();
                // message type 3 (text)
                body.mt = MT_TEXT;
                body.msg = text;
            }
        }

        return tpdu;
    }

    /**
     * GEN02 Factory Method for Multiple Recipient messages over UCP transport layer.
     *
     * @param msg The message to send
     * @param uss The SMS service, may be null
     * @return the operation
     * @throws MessageException when the message can not be sent with this operation
     */
    static UcpTpdu createOperation02(MultipleRecipientMessage msg, boolean isNotifyRequested, int trn, UcpSmsService uss) throws MessageException {
        // Recipients come from msg.P() in Vector order, and each element must be a String. Each
        // recipient goes through uss.B and UcpSmsService.C as in the single-recipient factories,
        // and the sender rules match createOperation01.
        UcpTpdu tpdu = new UcpTpdu(OT_02, trn);
        Data02 body = (Data02)tpdu.body;

        // get recipients
        Vector recipientVector = msg.P();
        // An empty vector gives zero recipients, and Data02 then writes '0/' as the start of the
        // body.
        body.recipients = new String[recipientVector.size()];
        for (int i = 0; i < body.recipients.length; i++) {
            String rec = (String)recipientVector.get(i);
            if (uss != null)
                rec = uss.B(rec);
            UcpSmsService.C(rec);
            body.recipients[i] = rec;
        }

        // Sender = OAdC field
        String originator = getAddress(msg, false);
        if (uss != null)
            originator = uss.B(originator);
        if(null == originator)
            originator = new String();
        if (originator.length() > 16) {
            throw new MessageException("Length of Message originator exceeds 16 characters!");
        }
        // only digits are allowed in the originator field
        byte[] b = originator.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (!Character.isDigit((char)b[i]))
                throw new MessageException("Message originator may only consist of digits!");
        }
        body.oadc = originator;

        body.ac = (null == uss ? null : uss.I());

        switch(msg.getType()) {
            case 2:
                throw new MessageException("Binary data not supported by Operation 02");
            default: {
                // set text
                String text = msg.getMessage();
                // message type 3 (text)
                body.mt = MT_TEXT;
                body.msg = text;
            }
        }

        return tpdu;
    }

    /**
     * GEN30 Factory Method for Short Messages over UCP transport layer.
     *
     * @param msg The message to send
     * @param uss The SMS service, may be null
     * @throws MessageException when the message can not be sent with this operation
     */
    static UcpTpdu createOperation30(Message msg, boolean isNotifyRequested, int trn, UcpSmsService uss) throws MessageException {
        // Uses the same sender rules as 01, with the fixed ten-field Data30 body. MSG holds H.E of
        // the iso2gsm text directly, with no MT field to select the form.
        UcpTpdu tpdu = new UcpTpdu(OT_30, trn);
        Data30 body = (Data30)tpdu.body;

        // Reciepient = AdC field
        String rec = getAddress(msg, true);
        if (uss != null)
            rec = uss.B(rec);
        UcpSmsService.C(rec);
        body.setField(Data30.ADC, rec);

        body.setField(Data30.AC, null == uss ? null : uss.I());

        // Sender = OAdC field
        String originator = getAddress(msg, false);
        if (uss != null)
            originator = uss.B(originator);
        if(null == originator)
            originator = new String();
        if (originator.length() > 16) {
            throw new MessageException("Length of Message originator exceeds 16 characters!");
        }
        // only digits are allowed in the originator field
        byte[] b = originator.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (!Character.isDigit((char)b[i]))
                throw new MessageException("Message originator may only consist of digits!");
        }
        body.setField(Data30.OADC, originator);

        switch(msg.getType()) {
            case 2:
                throw new MessageException("Binary data not supported by Operation 30");
            default: {
                String message = msg.getMessage();
                // hex dump the message before setting it
                body.setField(Data30.MSG, H.E(GsmHelper.iso2gsm(message)));

                if (msg instanceof SmsMessage) {
                    SmsMessage sms = (SmsMessage)msg;
                    if (sms.hasValidityPeriod()) {
                        body.setField(Data30.VP, sms.getValidityPeriodAsDate());
                    }
                    // A status report request sets NADC to the plain sender string. A UcpMessage
                    // notification address replaces it below.
                    if (sms.requestStatusReport()) {
                        body.setField(Data30.NRQ, "1");
                        // get sender from message object
                        body.setField(Data30.NADC, sms.getSender());
                    }
                }
                // check for UcpMessage for extended features
                if (msg instanceof UcpMessage) {
                    UcpMessage ucpMessage = (UcpMessage)msg;
                    // DDT is set for every UcpMessage. A null deferred date stores null, so DD is
                    // written empty.
                    body.setField(Data30.DDT, ucpMessage.getDeferredDeliveryAsDate());
                    // does this message request message status notification (SMS-SR)?
                    if (ucpMessage.getNotificationAddress() != null) {
                        body.setField(Data30.NT, Data3x.CODE_0100);
                        body.setField(Data30.NADC, ucpMessage.getNotificationAddress());
                    }
                }
            }
        }

        return tpdu;
    }

    /**
     * Calculates the checksum of this TPDU.
     *
     * @param s
     *            string for which we require the checksum calculation
     * @return a String representing the checksum
     */
    protected static String checksum(String s) {
        // Adds every byte of the platform-default encoding and keeps the low 8 bits. Java bytes
        // are signed, but the mask gives the same result as an unsigned sum modulo 256; for
        // example, 'AB' sums to 65 + 66 = 131.
        byte[] bytes = s.getBytes();
        int sum = 0;
        for (int i = 0; i < bytes.length; i++)
            sum += bytes[i];
        return HEX_FORMAT.A(sum & 0xff);
    }

    /**
     * Returns null for null input, and also for an unparsable string, because parse with a
     * ParsePosition signals failure by returning null. Characters after the parsed date are
     * ignored.
     */
    private static Date parseDate(String s) {
        if (s == null) return null;

        ParsePosition pp = new ParsePosition(0);
        Date dt;
        synchronized(DATE_FORMAT) {
            dt = DATE_FORMAT.parse(s, pp);
        }
        // we do not care if the entire string is processed
        return dt;
    }

    private static String formatDate(Date date) {
        // Null becomes the empty string, so the response toString methods never print 'null' for a
        // missing timestamp.
        if (date == null) return "";
        synchronized(DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    private static int parseNumber(String s) {
        // An absent or non-numeric value yields 0, which cannot be told apart from a real 0.
        if (s == null) return 0;
        try { return Integer.parseInt(s); } catch (Exception e) { }
        return 0;
    }

    public void D() {
    }

    public Object A() {
        return this.attachment;
    }

    public void A(Object attachment) {
        this.attachment = attachment;
    }

    public boolean A(u tpdu) {
        return false;
    }

    /**
     * Inside this class the simple name ParseException means this type. The
     * java.text.ParseException thrown by SimpleDateFormat.parse is only ever caught here as
     * Exception.
     */
    static class ParseException extends Exception {
        private static final long serialVersionUID = 3920454666941594814L;

        ParseException(String errorMessage) {
            super(errorMessage);
        }

        public String toString() {
            return "com.dalvebex.msg.ucp.TPDU.ParseException: " + getMessage();
        }
    }

    /**
     * The text form is the timestamp in yyMMddHHmmss, then ':', then the recipient. The string
     * constructor splits at the first ':', so the recipient part may itself contain ':'.
     */
    static class MessageId {
        /**
         * The year comes first here, unlike the day-first DATE_FORMAT used for frame fields, so an
         * id and an SCTS value for the same moment list their digits in a different order.
         */
        private static final SimpleDateFormat ID_DATE_FORMAT = new SimpleDateFormat("yyMMddHHmmss");
        private static final char SEPARATOR = ':';

        private Date timestamp;
        private String recipient;

        MessageId(Date timestamp, String recipient) throws MessageException {
            if (timestamp == null || recipient == null) {
                throw new MessageException("Illegal message id: timestamp and recipient can not be null");
            }
            this.timestamp = timestamp;
            this.recipient = recipient;
        }

        MessageId(String id) throws MessageException {
            try {
                // timestamp
                int pos = id.indexOf(SEPARATOR);
                // Without a ':' indexOf returns -1 and substring throws; the catch turns that into
                // a MessageException, as it does for a timestamp that cannot be parsed.
                String ts = id.substring(0, pos);
                synchronized(ID_DATE_FORMAT) {
                    this.timestamp = ID_DATE_FORMAT.parse(ts);
                }
                // recipient
                this.recipient = id.substring(pos + 1);
            } catch (Exception e) {
                throw new MessageException("Illegal message id: " + id);
            }
        }

        Date getTimestamp() {
            return this.timestamp;
        }

        String getRecipient() {
            return this.recipient;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            synchronized(ID_DATE_FORMAT) {
                sb.append(ID_DATE_FORMAT.format(this.timestamp));
            }
            sb.append(SEPARATOR);
            sb.append(this.recipient);
            return sb.toString();
        }

        /**
         * Compares the formatted text, so two timestamps that differ only by milliseconds compare
         * equal.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof MessageId)) {
                return false;
            }
            return this.toString().equals(String.valueOf(obj));
        }
    }

    /**
     * Representation of a UCP System Message
     */
    static class SystemMessage {
        /** Optional message id (part before the ':') */
        String id;
        /** Timestamp (part after the ':') */
        Date timestamp;
        /**
         * The raw string, kept when it can not be parsed
         */
        String text;

        SystemMessage(String id, Date timestamp, String text) {
            this.id = id;
            this.timestamp = timestamp;
            this.text = text;
        }

        /**
         * Parse the string, create internal members from it. No error exception
         * is thrown by this method.
         * The format 'id:ddMMyyHHmmss' is parsed into id and timestamp,
         * anything else is kept as text.
         *
         * @param s A string to parse
         */
        SystemMessage(String s) throws ParseException {
            // A null s throws inside the try and leaves text as ''. 'abc:' followed by 12 digits
            // gives id 'abc' and a timestamp; 'abc:xyz' fails Long.parseLong and keeps the whole
            // string as text; 'abc', with no colon, is kept as text.
            try {
                int p = s.indexOf(":");
                if (p < 0) {
                    // unparseable format, keep the raw string
                    this.text = s;
                } else {
                    this.id = s.substring(0, p);
                    // timestamp
                    String t = s.substring(p + 1);
                    try {
                        Long.parseLong(t);
                        // Long.parseLong only screens for digits, and parseDate can still return
                        // null, for example for 'abc:12'. Text and timestamp then both stay null,
                        // and toString gives 'abc:'.
                        this.timestamp = UcpTpdu.parseDate(t);
                    } catch (Exception parseError) {
                        LOG.warn("SystemMessage: Error while parsing '" + t + "'", parseError);
                        this.text = s;
                    }
                }
            } catch (Exception e) {
                this.text = "";
            }
        }

        public String toString() {
            // Text, when set, is returned exactly as stored. Otherwise id and timestamp are
            // rebuilt, with the timestamp always in DATE_FORMAT form.
            return (null != this.text) ? this.text : this.id + ":" + UcpTpdu.formatDate(this.timestamp);
        }
    }

    /**
     * Implementation of OP 51
     */
    static class Data51 extends Data5x {
        /**
         * The no-argument constructor leaves every field null for createOperation to fill. The A
         * constructor reads the fields in Data5x order.
         */
        public Data51() {
        }

        public Data51(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2,  2, 2, 2,
            // 14-17
            0, 0, 0, 0,
            // 18-20
            1, 2, 2,
            // 21
            2,
            // 22-24
            2, 2, 2,
            // 25
            2,
            // 26-27
            0, 0,
            // 28
            2,
            // 29
            0,
            // 30
            2,
            // 31-32
            0, 0
        };
        /**
         * The table must hold all 33 Data5x fields, since toString asks kind() for every index.
         * AdC, OAdC and MT are always sent. SCTS through DSCTS, CPg, RPLy, HPLMN, RES4 and
         * RES5 are never sent.
         */
        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 52
     */
    static class Data52 extends Data5x {
        /**
         * Only AdC, OAdC, SCTS and MT are always written. RPID, NB, Msg, MMS, DCs, MCLs, RPI,
         * HPLMN and Xser are written when set, and every other position is left empty.
         */
        public Data52() {
        }

        public Data52(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            // 14 - 18
            1, 0, 0, 0, 1,
            // 19-21
            2, 2, 2,
            // 22
            0,
            // 23-25
            2, 2, 2,
            // 26-28
            0, 0, 0,
            // 29
            2,
            // 30
            2,
            // 31-32
            0, 0
        };
        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 53
     */
    static class Data53 extends Data5x {
        /**
         * AdC, OAdC, SCTS, Dst, Rsn, DSCTS and MT are always written. Msg, MMS and HPLMN are
         * written when set, and Xser is never written.
         */
        public Data53() {
        }

        public Data53(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // 14-16
            1, 1, 1,
            // 17-18
            1, 1,
            // 19
            0,
            // 20
            2,
            // 21 - 22
            2, 0,
            // 23 - 24
            0, 0,
            // 25
            0,
            // 26-28
            0, 0, 0,
            // 29
            2,
            // 30 - 32
            0, 0, 0,
        };

        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 54
     */
    static class Data54 extends Data5x {
        /**
         * AdC, OAdC and SCTS are always written; createOperation sets SCTS from the message id. DD
         * is never written, even when DDT is set.
         */
        public Data54() {
        }

        public Data54(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2,
            // 14-15
            1, 0,
            // 16-17
            0, 0,
            // 18
            2,
            // 19
            2,
            // 20-21
            2, 0,
            // 22-23
            0, 0,
            // 24-25
            2, 2,
            // 26-28
            0, 0, 0,
            // 29
            2,
            // 30
            2,
            // 31-32
            0, 0
        };
        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 55
     */
    static class Data55 extends Data5x {
        /**
         * Only AdC and OAdC are always written. AC and HPLMN are written when set, and every other
         * position stays empty.
         */
        public Data55() {
        }

        public Data55(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // 14 - 28
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // 29
            2,
            // 30 - 32
            0, 0, 0,
        };
        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 56
     */
    static class Data56 extends Data5x {
        /**
         * AdC, OAdC and MT are always written. AC, Msg and HPLMN are written when set.
         */
        public Data56() {
        }

        public Data56(A v) throws ParseException {
            super(v);
        }
        /* 0 */ /*1*/ /*2*/ /*3*/ /*4*/ /*5*/ /*6*/ /*7*/ /*8*/ /*9*/ /*10*/ /*11*/ /*12*/ /*13*/
        static final int[] kinds = {
            1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // 14-17
            0, 0, 0, 0,
            // 18
            1,
            // 19
            0,
            // 20-28
            2, 0, 0, 0, 0, 0, 0, 0, 0,
            // 29
            2,
            // 30
            0,
            // 31-32
            0, 0
        };
        protected int kind(int i) {
            return kinds[i];
        }
    }

    /**
     * Implementation of OP 57
     */
    static class Data57 extends Data5x {
        /**
         * There is no kind override, so every field that holds a value is written and unset ones
         * stay empty.
         */
        public Data57() {
        }

        public Data57(A v) throws ParseException {
            super(v);
        }
    }

    /**
     * Implementation of OP 58
     */
    static class Data58 extends Data5x {
        /**
         * There is no kind override, so every field that holds a value is written and unset ones
         * stay empty.
         */
        public Data58() {
        }

        public Data58(A v) throws ParseException {
            super(v);
        }
    }

    /**
     * Implementation of OP 61
     */
    static class Data61 extends Data6x {
        /**
         * Uses the default kind of Data6x, so every set field is written.
         */
        public Data61() {
        }

        public Data61(A v) throws ParseException {
            super(v);
        }
    }

/*
 **********************  UCP Operation primitives *************************
 */
    static abstract class Body {
        /**
         * The default ignores every call. Bodies that do not override it, namely Data01, Data02,
         * Data31 and the responses, get their fields only through direct assignment or parsing.
         */
        void setField(int fieldNumber, Object value) {
        }
    }

    /**
     * GEN30 Operation
     */
    static class Data30 extends Data3x {
        /**
         * A fixed layout of ten positional fields, numbered 0 to 9 in wire order.
         */
        static final int ADC = 0;
        static final int OADC = 1;
        static final int AC = 2;
        static final int NRQ = 3;
        static final int NADC = 4;
        static final int NT = 5;
        static final int DD = 6;
        static final int DDT = 7;
        static final int VP = 8;
        static final int MSG = 9;
        /** Field values in serialized form */
        String[] values;

        public Data30() {
            this.values = new String[10];
        }

        /**
         * Values past index 9 are read and dropped. A fieldCount below 10 fails only after all
         * values have been read.
         */
        public Data30(A v) throws ParseException {
            // number of fields of this operation
            this.values = new String[10];
            int fieldCount = v.A();
            for (int i = 0; v.B(); i++) {
                String value = v.C();
                if (i < this.values.length) {
                    this.values[i] = value;
                }
            }
            if (fieldCount < this.values.length)
                throw new ParseException("Data30: invalid data field count (" + fieldCount + ")");
        }

        /**
         * DDT and VP are kept in the short date form. A non-Date value there makes the cast fail
         * and stores '', and a null value clears the field.
         */
        void setField(int id, Object value) {
            String val = null;
            if (null != value) {
                try {
                    switch(id) {
                        case DDT:
                        case VP:
                            // need to switch to simple date (short) format
                            synchronized(SHORT_DATE_FORMAT) {
                                val = SHORT_DATE_FORMAT.format((Date)value);
                            }
                            break;
                        default:
                            val = value.toString();
                            break;
                    }
                }catch(Exception ee){
                    val = "";
                }
            }
            this.values[id] = val;
        }

        String getString(int id) {
            String s = this.values[id];
            // DD is derived, not stored. It reads '1' when DDT holds a value and '' otherwise,
            // whatever was set into DD itself.
            if(id == DD) s = (getString(DDT) != null)?"1":"";
            return s;
        }

        /**
         * DDT and VP come back as Date, or as null when they cannot be parsed. Every other field
         * returns the stored string.
         */
        Object getValue(int id) {
            Object val = null;
            String s = getString(id);
            if(s != null)
                try{
                    switch(id){
                        case DDT:
                        case VP:
                            synchronized(SHORT_DATE_FORMAT){
                                return SHORT_DATE_FORMAT.parse(s);
                            }
                        default:
                            val = s;
                    }
                }catch(Exception ee){
                    val = null;
                }
            return val;
        }

        /**
         * All ten fields are written, with nulls as empty strings, so the result always has nine
         * separators. For example, setting only AdC to '123' gives '123' followed by nine '/'.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.values.length; i++) {
                if (i > 0)
                    sb.append(SEPARATOR);
                String s = UcpTpdu.EMPTY;
                String tmp = getString(i);
                if (tmp != null)
                    s = tmp;

                sb.append(s);
            }
            return sb.toString();
        }

    }

    /**
     * Common constants and methods for GEN3x operations
     */
    static class Data3x extends Body {
        /**
         * Of these codes, only CODE_0100 is referenced in this class, as the NT value in
         * createOperation30.
         */
        final static String CODE_0100 = "0100";
        final static String CODE_0122 = "0122";
        final static String CODE_0131 = "0131";
        final static String CODE_0138 = "0138";
        final static String CODE_0139 = "0139";
        final static String CODE_0339 = "0339";
        final static String CODE_0439 = "0439";
        final static String CODE_0539 = "0539";
        final static String CODE_0639 = "0639";
    }

    /**
     * GEN31 Operation
     */
    static class Data31 extends Data3x {
        String first;
        String second;

        public Data31() {
        }
        /**
         * Two fields joined by one separator. With both unset the result is just '/'.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(null != first ? first : "");
            sb.append(SEPARATOR);
            sb.append(null != second ? second : "");
            return sb.toString();
        }

    }

    /**
     * GEN01 Operation
     */
    static class Data01 extends Body {
        String adc;
        String oadc;
        String ac;
        String mt;
        String msg;

        Data01() {
        }

        /**
         * Reads AdC, OAdC, AC, MT and Msg in that order. For MT '2' the message stays as read;
         * otherwise it goes through H.C and becomes a String in the default charset, and the raw
         * text is kept if that throws.
         */
        Data01(A v) throws ParseException {
            this.adc = v.C();
            this.oadc = v.C();
            this.ac = v.C();
            this.mt = v.C();
            if (MT_NUMERIC.equals(this.mt)) {
                this.msg = v.C();
            } else {
                String s = v.C();
                // text messages are hex encoded
                try {
                    s = new String(H.C(s));
                } catch (Exception e) {}
                this.msg = s;
            }
        }

        /**
         * Mirrors the parser: five fields with four separators, and Msg through H.E unless MT is
         * '2'. If H.E throws, Msg is left empty but the separators remain.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(null == adc ? "" : adc).append(SEPARATOR);
            sb.append(null == oadc ? "" : oadc).append(SEPARATOR);
            sb.append(null == ac ? "" : ac).append(SEPARATOR);
            sb.append(null == mt ? "" : mt).append(SEPARATOR);
            if (null != msg) {
                if (MT_NUMERIC.equals(mt)) {
                    sb.append(msg);
                } else {
                    try {
                        sb.append(H.E(msg));
                    } catch (Exception e) {}
                }
            }
            return sb.toString();
        }
    }

    /**
     * GEN02 Operation
     */
    static class Data02 extends Body {
        String[] recipients;
        String oadc;
        String ac;
        String mt;
        String msg;

        /**
         * Writes the recipient count, then each recipient followed by a separator, then OAdC, AC,
         * MT and Msg. For example, recipients '111' and '222' start the body with '2/111/222/'.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("" + recipients.length).append(SEPARATOR);
            for (int i = 0; i < recipients.length; i++) {
                sb.append(recipients[i]).append(SEPARATOR);
            }
            sb.append(null == oadc ? "" : oadc).append(SEPARATOR);
            sb.append(null == ac ? "" : ac).append(SEPARATOR);
            sb.append(null == mt ? "" : mt).append(SEPARATOR);
            if (null != msg) {
                if (MT_NUMERIC.equals(mt)) {
                    sb.append(msg);
                } else {
                    try {
                        sb.append(H.E(msg));
                    } catch (Exception e) {}
                }
            }
            return sb.toString();
        }
    }

    /**
     * Common fields of 6x operations
     */
    static abstract class Data6x extends Body {
        final static String ZERO = "0";
        final static String ONE = "1";
        final static String TWO = "2";
        final static String THREE = "3";
        final static String FOUR = "4";
        final static String FIVE = "5";
        final static String SIX = "6";
        final static String SEVEN = "7";

        /**
         * Holds 12 names, matching FIELD_COUNT and the index constants below; FIELD_NAMES[i] names
         * values[i].
         */
        final static String[] FIELD_NAMES = {
            "OAdC", "OTON", "ONPI", "STYP", "PWD", "NPWD", "VERS",
            "LAdC", "LTON", "LNPI", "OPID", "RES1"
        };

        final static int FIELD_COUNT = 12;

        final static int OADC = 0;
        final static int OTON = 1;
        final static int ONPI = 2;
        final static int STYP = 3;
        final static int PWD = 4;
        final static int NPWD = 5;
        final static int VERS = 6;

        final static int LADC = 7;
        final static int LTON = 8;
        final static int LNPI = 9;
        final static int OPID = 10;
        final static int RES1 = 11;
        /** Field values in serialized form */
        String[] values = new String[FIELD_NAMES.length];

        static final int[] kinds = new int[FIELD_NAMES.length];

        public Data6x() {
        }

        /**
         * A frame with fewer than 12 declared fields fails after all its values have been read.
         * Values beyond the twelfth are dropped.
         */
        public Data6x(A v) throws ParseException {
            int fieldCount = v.A();
            for (int i = 0; v.B(); i++) {
                String value = v.C();
                if (i < FIELD_NAMES.length) {
                    this.values[i] = value;
                }
            }
            if (fieldCount < Data6x.FIELD_COUNT)
                throw new ParseException("Data6x: invalid data field count (" + fieldCount + ")");
        }

        /**
         * PWD and NPWD are stored as H.E of their string form, and other values through toString.
         * A null value clears the field.
         */
        void setField(int id, Object value) {
            String val = null;
            if (null != value) {
                switch(id) {
                        case PWD:
                        case NPWD:
                            value = H.E(UcpTpdu.EMPTY + value);
                            break;
                        default:
                            break;
                }
                val = value.toString();
            }
            this.values[id] = val;
        }

        /**
         * Adds the new value onto any existing one instead of replacing it. With no previous value
         * it behaves like setField.
         */
        void appendField(int id, Object val) {
            String prev = this.values[id];
            setField(id, val);
            if (null != prev) {
                this.values[id] = prev + this.values[id];
            }
        }

        String getField(int id) {
            return this.values[id];
        }

        Object getFieldValue(int id) {
            return getField(id);
        }

        /**
         * All 12 positions are always written, so the field count never changes. A kind 0 field is
         * written empty even when it holds a value.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.values.length; i++) {
                if (i > 0)
                    sb.append(SEPARATOR);
                String s = UcpTpdu.EMPTY;
                String tmp = getField(i);
                // kind 1: always sent, kind 2: sent when set
                if (this.kind(i) == 1
                    || this.kind(i) == 2 && tmp != null)
                    s = tmp;
                sb.append(s);
            }
            return sb.toString();
        }

        protected int kind(int idx) {
            return 2;
        }
    }

    /**
     * GEN60 Operation
     */
    static class Data60 extends Data6x {
        /**
         * Hides Data6x.kinds. Only Data60.kind reads this table, which the static block below
         * fills.
         */
        static final int[] kinds = new int[FIELD_NAMES.length];

        public Data60() {
        }

        public Data60(A v) throws ParseException {
            super(v);
        }

        // 0 = never sent, 1 = always sent, 2 = sent when set
        static {
            // OAdC, STYP, PWD and VERS are always written; LAdC, LTON, LNPI and RES1 are never
            // written.
            kinds[Data6x.OADC] = 1;
            kinds[Data6x.OTON] = 2;
            kinds[Data6x.ONPI] = 2;
            kinds[Data6x.STYP] = 1;
            kinds[Data6x.PWD] = 1;
            kinds[Data6x.NPWD] = 2;
            kinds[Data6x.VERS] = 1;
            kinds[Data6x.LADC] = 0;
            kinds[Data6x.LTON] = 0;
            kinds[Data6x.LNPI] = 0;
            kinds[Data6x.OPID] = 2;
            kinds[Data6x.RES1] = 0;
        }

        protected int kind(int idx) {
            return kinds[idx];
        }
    }

    /**
     * LEN holds the count computed in buildFrame: the header, both separators, the body and the
     * two checksum characters.
     */
    static class Header {

        static final char TYPE_OPERATION = 'O';
        static final char TYPE_RESPONSE = 'R';

        /* transaction reference number */
        int trn;
        /* [serialized form length] */
        int length;
        /* O=operation; R=response */
        char type;
        String operationType;

        private static B TRN_FORMAT = new B("%02d");
        private static B LENGTH_FORMAT = new B("%05d");

        Header(String operationType, int trn, char type) {
            this.trn = trn;
            this.type = type;
            this.operationType = operationType;
        }

        /**
         * At least four fields are needed. The type is the first character of the third field, so
         * an empty third field fails with a ParseException that names it.
         */
        Header(A v) throws ParseException {
            String s = null;
            int fieldCount = v.A();
            if (fieldCount < 4)
                throw new ParseException("Not enough fields in Header!");
            try {
                s = v.C();
                this.trn = Integer.parseInt(s);
                s = v.C();
                this.length = Integer.parseInt(s);
                s = v.C();
                this.type = s.charAt(0);
                s = v.C();
                this.operationType = s;
            } catch (Exception e) {
                throw new ParseException("UCP.header: Error while parsing '" + s + "'");
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(TRN_FORMAT.A(this.trn)).append(SEPARATOR);
            sb.append(LENGTH_FORMAT.A(this.length)).append(SEPARATOR);
            sb.append(this.type).append(SEPARATOR);
            sb.append(this.operationType);
            return sb.toString();
        }
    }

    static class Xser {
        Xser previous;
        Xser next;
        String type;
        String data;

        /**
         * Reads consecutive type, length, data entries, where two hex length digits give the octet
         * count. '0201F5' gives type '02', 1 octet and data 'F5'; '01020A0B0201F5' gives '01' with
         * '0A0B', then '02' with 'F5'. A null or empty input leaves type null as the end marker,
         * and a length that runs past the string makes substring throw, reported as a
         * ParseException.
         */
        Xser(String xser) throws ParseException {
            if (null == xser || xser.length() == 0)
                return; // end of list
            try {
                this.type = xser.substring(0, 2);
                int octets = Integer.parseInt(xser.substring(2, 4), 16);
                this.data = xser.substring(4, 4 + octets * 2);
                xser = xser.substring(4 + octets * 2);
                if (xser.length() == 0)
                    return;
                this.next = new UcpTpdu.Xser(xser);
                this.next.previous = this;
            } catch (Exception e) {
                throw new ParseException("Illegal XSer: " + xser);
            }
        }

    }

    /**
     * Common base of ACK/NACK responses.
     */
    static abstract class AckResponse extends Body {
        /**
         * ACK is 'A' and NACK is 'N'. The no-argument constructor leaves ackType as the zero char
         * until a subclass parser sets it.
         */
        final static char ACK = 'A';
        final static char NACK = 'N';
        char ackType;

        AckResponse() {
        }

        AckResponse(boolean isAccepted) {
            this.ackType = isAccepted ? AckResponse.ACK : AckResponse.NACK;
        }

        abstract void setErrorCode(int error);
    }

    /**
     * ACK/NACK response for 6x operations
     */
    static class Response6x extends AckResponse {
        int errorCode;
        SystemMessage status;
        private static B ERROR_FORMAT = new B("%02d");

        /**
         * An ACK prints 'A/' followed by the system message. A NACK also inserts the ERROR_FORMAT
         * output of the code and a separator between the two.
         */
        public String toString() {
            return ""
                + this.ackType
                + SEPARATOR
                + (this.ackType == AckResponse.ACK ? "" : "" + ERROR_FORMAT.A(this.errorCode) + SEPARATOR)
                + (null != this.status ? this.status.toString() : "");
        }

        Response6x(boolean isAccepted) {
            super(isAccepted);
        }

        /**
         * An ACK carries two fields (A, system message) and a NACK three (N, error code, system
         * message). Any other ack character, or a missing first field, becomes a ParseException
         * that carries the offending text.
         */
        Response6x(A v) throws ParseException {
            String s = null;
            try {
                /* data[0] A/N */
                s = v.C();
                this.ackType = s.charAt(0);
                /* data[1] ERRORCODE if NACK */
                if (this.ackType == AckResponse.NACK) {
                    s = v.C();
                    this.errorCode = parseNumber(s);
                } else if (this.ackType != AckResponse.ACK) {
                    throw new ParseException("Illegal ack type '" + this.ackType + "'");
                }
                /* data[2] System Msg */
                s = v.C();
                // A missing system message becomes '', which SystemMessage keeps as its text.
                this.status = new SystemMessage((s == null) ? "" : s);
            } catch (Exception e) {
                throw new ParseException("Response6x: Error while parsing '" + s + "'");
            }
        }

        void setErrorCode(int error) {
            this.errorCode = error;
        }

    }

    /**
     * Response to OP 01
     */
    static class Response01 extends Response6x {
        Response01(boolean isAccepted) {
            super(isAccepted);
        }

        Response01(A v) throws ParseException {
            super(v);
        }

        /**
         * The system message id fills the recipient slot of MessageId, so the result prints as
         * timestamp:id. It returns null when either part is missing.
         */
        MessageId getMessageId() {
            try {
                return new MessageId(this.status.timestamp, this.status.id);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Response to OP 02
     */
    static class Response02 extends Response6x {
        Response02(boolean isAccepted) {
            super(isAccepted);
        }

        Response02(A v) throws ParseException {
            super(v);
        }

        /**
         * @return the message ids of the comma separated system message, or null on error
         */
        MessageId[] getMessageIds() {
            // The status holds comma-separated id:timestamp entries; a single entry is rebuilt by
            // toString. Entries lacking either part are skipped, and any exception makes the whole
            // result null.
            String s = this.status.toString();
            try {
                StringTokenizer tokenizer = new StringTokenizer(s, ",");
                Vector ids = new Vector();
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    SystemMessage sm = new SystemMessage(token);
                    // For example, 'a:' plus 12 digits, a comma, then 'b:' plus 12 digits gives
                    // two ids, while 'a,b:' plus 12 digits gives one, because 'a' has no
                    // timestamp.
                    if (sm.timestamp != null && sm.id != null) {
                        ids.addElement(new MessageId(sm.timestamp, sm.id));
                    }
                }
                MessageId[] result = new MessageId[ids.size()];
                ids.toArray(result);
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Response to OP 31
     */
    static class Response31 extends Response6x {
        Response31(boolean isAccepted) {
            super(isAccepted);
        }

        Response31(A v) throws ParseException {
            super(v);
        }
    }

    /**
     * ACK/NACK response for 5x operations
     */
    static class Response5x extends AckResponse {
        Date timestamp;
        int errorCode;
        SystemMessage status;
        private static B ERROR_FORMAT = new B("%02d");

        /**
         * An ACK prints the timestamp through formatDate (empty when null) followed by the system
         * message. A NACK prints the error code in the timestamp's place, so both forms always
         * have three fields.
         */
        public String toString() {
            String string = null;
            if (this.ackType == AckResponse.ACK) {
                string = "" + this.ackType + SEPARATOR + UcpTpdu.formatDate(this.timestamp) + SEPARATOR + (null != this.status ? this.status.toString() : "");
            } else {
                string = "" + this.ackType + SEPARATOR + ERROR_FORMAT.A(this.errorCode) + SEPARATOR + (null != this.status ? this.status.toString() : "");
            }
            return string;
        }

        Response5x(boolean isAccepted) {
            super(isAccepted);
        }

        Response5x(A v) throws ParseException {
            // The second field is a timestamp for an ACK, which becomes null if it cannot be
            // parsed rather than causing an error. For a NACK it is an error code, which becomes 0
            // if it is not numeric.
            if (v.A() < 3) {
                throw new ParseException("Response5x: Not enough fields in Data!");
            }

            String s = null;
            try {
                /* data[0] A/N */
                s = v.C();
                this.ackType = s.charAt(0);
                /* data[1] TIMESTAMP if ACK; ERRORCODE if NACK */
                s = v.C();
                if (this.ackType == AckResponse.ACK) {
                    this.timestamp = parseDate(s);
                } else if (this.ackType == AckResponse.NACK) {
                    this.errorCode = parseNumber(s);
                } else {
                    throw new ParseException("Response5x: Illegal ack type '" + this.ackType + "'");
                }

                /* data[2] System Msg */
                s = v.C();
                this.status = new SystemMessage(s);
            } catch (Exception e) {
                LOG.warn("Response5x: Error while parsing '" + s + "'", e);
                throw new ParseException("Response5x: Error while parsing '" + s + "'");
            }
        }

        /**
         * Unlike Response01, a failure is logged before null is returned.
         */
        MessageId getMessageId() {
            MessageId id = null;
            try {
                id = new MessageId(this.status.timestamp, this.status.id);
            } catch (Exception e) {
                LOG.warn("MessageId Error:" + H.A(this.toString()) + " (" + e + ")");
            }
            return id;
        }

        void setErrorCode(int error) {
            this.errorCode = error;
        }

    }

    /**
     * Response to OP 30
     */
    static class Response30 extends Response5x {
        /**
         * Inherits the three-field 5x layout, so a response to operation 30 carries a timestamp on
         * ACK.
         */
        Response30(boolean isAccepted) {
            super(isAccepted);
        }

        Response30(A v) throws ParseException {
            super(v);
        }
    }

    /**
     * Common fields of 5x operations
     */
    static abstract class Data5x extends Body {
        final static String ZERO = "0";
        final static String ONE = "1";
        final static String TWO = "2";
        final static String THREE = "3";
        final static String FOUR = "4";
        final static String FIVE = "5";
        final static String SIX = "6";
        final static String SEVEN = "7";
        final static String CODE_0100 = "0100";
        final static String CODE_0339 = "0339";
        final static String CODE_0439 = "0439";
        final static String CODE_0539 = "0539";
        final static String TYPE_01 = "01";
        final static String TYPE_02 = "02";
        final static String ZERO_ALT = "0";
        final static String ONE_ALT = "1";
        final static String TWO_ALT = "2";

        /**
         * The order defines the wire position. FIELD_NAMES[i] names the field stored in values[i],
         * which is indexed by the constant of the same name, and the 33 entries match FIELD_COUNT.
         */
        final static String[] FIELD_NAMES = {
            "AdC", "OAdC", "AC", "NRq", "NAdC", "NT", "NPID",
            "LRq", "LRAd", "LPID", "DD", "DDT", "VP", "RPID",
            "SCTS", "Dst", "Rsn", "DSCTS", "MT", "NB", "Msg",
            "MMS", "PR", "DCs", "MCLs", "RPI", "CPg", "RPLy",
            "OTOA", "HPLMN", "Xser","RES4","RES5"
        };

        final static int FIELD_COUNT = 33;

        final static int ADC = 0;
        final static int OADC = 1;
        final static int AC = 2;
        final static int NRQ = 3;
        final static int NADC = 4;
        final static int NT = 5;
        final static int NPID = 6;
        final static int LRQ = 7;
        final static int LRAD = 8;
        final static int LPID = 9;
        final static int DD = 10;
        final static int DDT = 11;
        final static int VP = 12;
        final static int RPID = 13;
        final static int SCTS = 14;
        final static int DST = 15;
        final static int RSN = 16;
        final static int DSCTS = 17;

        final static int MT = 18;

        final static int NB = 19;
        final static int MSG = 20;
        final static int MMS = 21;
        final static int PR = 22;
        final static int DCS = 23;
        final static int MCLS = 24;
        final static int RPI = 25;
        final static int CPG = 26;
        final static int RPLY = 27;
        final static int OTOA = 28;
        final static int HPLMN = 29;
        final static int XSER = 30;
        final static int RES4 = 31;
        final static int RES5 = 32;

        /** Field values in serialized form */
        String[] values = new String[FIELD_NAMES.length];

        public Data5x() {
        }

        public Data5x(A v) throws ParseException {
            // number of fields in parsed string..
            int fieldCount = v.A();
            for (int i = 0; v.B(); i++) {
                // data values..
                String value = v.C();
                // limit to total nr of possible values .. (if too many values are set
                // these are dropped. This is OK)
                if (i < this.values.length) {
                    this.values[i] = value;
                }
            }

            if (fieldCount < Data5x.FIELD_COUNT)
                throw new ParseException("Data5x: invalid data field count (" + fieldCount + ")");
        }

        /**
         * Dates are kept as text: DDT and VP in the 10-digit short form, SCTS and DSCTS with
         * seconds, and RSN goes through THREE_DIGITS. A value of the wrong type, such as a String
         * for VP, makes the cast fail and stores ''; a null value clears the field.
         */
        void setField(int id, Object value) {
            String val = null;
            if (null != value) {
                try {
                    switch(id) {
                            case DDT:
                            case VP:
                                // short date format, without seconds
                                synchronized(SHORT_DATE_FORMAT) {
                                    val = SHORT_DATE_FORMAT.format((Date)value);
                                }
                                break;
                            case DSCTS:
                            case SCTS:
                                // date format with seconds
                                synchronized(DATE_FORMAT) {
                                    val = DATE_FORMAT.format((Date)value);
                                }
                                break;
                            case RSN:
                                // 3 digits
                                val = THREE_DIGITS.A(value);
                                break;
                            default:
                                val = value.toString();
                                break;
                    }
                } catch(Exception e) {
                    val = "";
                }
            }
            this.values[id] = val;
        }

        /**
         * Used to chain XSER entries, so a previous 'aa' plus a new 'bb' gives 'aabb'.
         */
        void appendField(int id, Object val) {
            String prev = this.values[id];
            setField(id, val);
            if (null != prev) {
                this.values[id] = prev + this.values[id];
            }
        }

        String getString(int id) {
            String s = this.values[id];
            // DD is derived from DDT here too, so whatever was stored in DD is never returned.
            if (id == DD)
                s = (getString(DDT) != null) ? "1" : "";
            return s;
        }

        /**
         * Returns a Date for the four date fields, H.C of the text for MSG, and the stored string
         * for everything else. An unset field returns null.
         */
        Object getValue(int id) {
            String s = getString(id);
            if(null != s)
                try{
                    switch(id){
                        case SCTS:
                        case DSCTS:
                            // we need to be liberal with time syntax...
                            try {
                                synchronized(DATE_FORMAT){
                                    return DATE_FORMAT.parse(s);
                                }
                            } catch (Exception e) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug (s +
                                               ": illegal date format (Expected: DDMMYYHHmmss), Using alternative format (DDMMYYHHmm)...");
                                }
                                synchronized(SHORT_DATE_FORMAT){
                                    return SHORT_DATE_FORMAT.parse(s);
                                }
                            }
                        case DDT:
                        case VP:
                            synchronized(SHORT_DATE_FORMAT){
                                return SHORT_DATE_FORMAT.parse(s);
                            }
                        case MSG:
                            return H.C(s);
                        default:
                            return s;
                    }
                }catch(Exception ee){
                    LOG.warn("Unable to parse/decode value. " + ee.getMessage());
                    switch(id){
                        case SCTS:
                        case DSCTS:
                        case DDT:
                        case VP:
                            return null; // parser has failed on the date field
                        case MSG:
                            return null; // decoding has failed..
                        default:
                            return s;    // not a date, not a hexdump -> leave as is!
                    }
                }
            else
                return s;
        }

        /**
         * MT is set to '3' before the null check, so even a message without data carries an MT.
         * '3' stores MSG as H.E of the iso2gsm text and clears NB; '2' clears NB and leaves MSG
         * untouched; '4' needs a byte[] and sets NB to the bit count, so 140 bytes give '1120',
         * with MCLS and DCS set to '1'. Any other mt leaves only MT '3'.
         */
        void setMessageData(Object data, String mt) {

            // needs to be done before anything else
            setField(MT, THREE);

            if (data == null)
                return;

            if (THREE.equals(mt)) {
                setField(MT, THREE);
                setField(MSG, H.E(GsmHelper.iso2gsm(data.toString())));
                setField(NB, null);
            } else if (TWO.equals(mt)) {
                setField(MT, TWO);
                setField(NB, null);
            } else if (FOUR.equals(mt)) {
                byte[] b = (byte[])data;
                setField(MT, FOUR);
                setField(MSG, H.B(b));
                setField(NB, UcpTpdu.EMPTY + (8 * b.length));
                setField(MCLS, ONE);
                setField(DCS, ONE);
            }

        }

        /**
         * All 33 positions are always written, so the field count stays at 33. The subclass kind
         * table decides which positions carry their value.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.values.length; i++) {
                if (i > 0)
                    sb.append(SEPARATOR);
                String s = UcpTpdu.EMPTY;
                String tmp = getString(i);
                // kind 1: always sent, kind 2: sent when set
                if (this.kind(i) == 1
                    || this.kind(i) == 2 && tmp != null)
                    s = tmp;
                sb.append(s);
            }
            return sb.toString();
        }

        /**
         * Selects fields the same way as toString, one field per line. The key, including ': ', is
         * padded to 10 characters, so 'AdC: ' gets five spaces.
         */
        String describe() {
            StringBuffer sb = new StringBuffer("Data5x");
            sb.append(NEWLINE);

            for (int i = 0; i < this.values.length; i++) {
                String s = UcpTpdu.EMPTY;
                String tmp = getString(i);
                if (this.kind(i) == 1
                    || this.kind(i) == 2 && tmp != null)
                    s = tmp;

                String key = Data5x.FIELD_NAMES[i] + ": ";

                sb.append(key);
                for (int j = 10; j > key.length(); j--)
                    sb.append(" ");
                sb.append(s);
                sb.append(NEWLINE);
            }
            return sb.toString();
        }

        // 0 = never sent, 1 = always sent, 2 = sent when set
        protected int kind(int idx) {
            // Subclasses without a table of their own, such as Data57 and Data58, write every
            // field that is set.
            return 2;
        }
    }

}
