/*
 * Turns a server error document into an XQueryException, working as a SAX handler. startElement
 * picks a top-level state, or a sub-state while inside a frame. characters collects text into a
 * growable char buffer that every start and end tag empties, so endElement reads only the text
 * since the last tag. Each finished frame becomes a stack element appended to stackFrames, and
 * reset then clears the per-frame fields for the next frame. Once parsing ends, buildException
 * puts the message, code, name, data, stack and the first frame's uri and line into either a plain
 * or a retryable exception.
 */
package net.dravitix.marklogic.bin;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQStackTraceVariable;

import net.dravitix.marklogic.MarkLogicXQStackTraceElement;
import net.dravitix.marklogic.exceptions.XQueryException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/* An event handler for processing the XML error body content
 * returned by the server. This handler keeps the state of only
 * one stack frame and one variable at any one time.
 * After the document has been parsed, buildException creates
 * the final XQueryException instance.
 */
public class ErrorXmlHandler extends DefaultHandler {
    /**
     * Top-level parser position: a frame start moves it to IN_FRAME, the end of that frame moves
     * it to IN_ERROR_STACK, and each simple top-level element returns it to START when it closes.
     */
    private int state = START;
    /**
     * Position within the current frame; it is only read while state is IN_FRAME, and most frame
     * children set it back to 0 when they end.
     */
    private int subState = 0;
    /**
     * Text of the current element; only the first bufferLength chars are valid, and the array is
     * enlarged but never shrunk.
     */
    private char[] buffer = new char[1024];
    private int bufferLength = 0;

    /**
     * The per-frame fields below are filled while inside one frame and cleared by reset after that
     * frame is stored.
     */
    private String uri = null;
    private int line = -1;
    private String operation = null;
    private List variables = null;
    private String contextItem = null;
    private long contextPosition = -1;
    private String frameXqueryVersion = null;
    private String variableName = null;
    private String variableValue = null;

    /**
     * Error-level fields, set from the top-level elements and read by buildException.
     */
    private String code = null;
    private String name = null;
    private String xqueryVersion = null;
    private String message = null;
    private String formatString = null;
    private boolean retryable = false;
    private String expr = null;
    private List datums = null;
    private List stackFrames = null;

    /**
     * Uri and line of the first frame that carries them, used as the exception's location.
     */
    private String baseUri = null;
    private int firstLine = -1;

    private final static int START = 0;
    private final static int IN_ERROR_CODE = 1;
    private final static int IN_ERROR_NAME = 2;
    private final static int IN_ERROR_XQUERY_VERSION = 3;
    private final static int IN_ERROR_MESSAGE = 4;
    private final static int IN_ERROR_FORMAT_STRING = 5;
    private final static int IN_ERROR_RETRYABLE = 6;
    private final static int IN_ERROR_EXPR = 7;
    private final static int IN_ERROR_DATA = 8;
    private final static int IN_ERROR_STACK = 9;
    /**
     * Values from 100 up keep the frame and datum states apart from the top-level states 0 to 9.
     */
    private final static int IN_FRAME = 100;
    private final static int IN_FRAME_VARIABLE = 200;
    private final static int IN_DATUM_VALUE = 300;
    private final static int IN_FRAME_URI = 101;
    private final static int IN_FRAME_LINE = 102;
    private final static int IN_FRAME_OPERATION = 103;
    private final static int IN_FRAME_VARIABLES = 104;
    private final static int IN_FRAME_CONTEXT_ITEM = 105;
    private final static int IN_FRAME_CONTEXT_POSITION = 106;
    private final static int IN_FRAME_XQUERY_VERSION = 107;

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) {
        // Clearing here drops the whitespace between tags, so a leaf element's text starts fresh.
        bufferLength = 0;
        // Inside a frame, children set only subState while state stays IN_FRAME, so a frame's
        // xquery-version is not taken for the top-level one; unmatched children such as name and
        // value inside a variable leave subState unchanged.
        if (state == IN_FRAME) {
            // Need a new local state here.
            if (localName.equals("uri")) {
                subState = IN_FRAME_URI;
            } else if (localName.equals("line")) {
                subState = IN_FRAME_LINE;
            } else if (localName.equals("operation")) {
                subState = IN_FRAME_OPERATION;
            } else if (localName.equals("variables")) {
                subState = IN_FRAME_VARIABLES;
            } else if (localName.equals("variable")) {
                subState = IN_FRAME_VARIABLE;
            } else if (localName.equals("context-item")) {
                subState = IN_FRAME_CONTEXT_ITEM;
            } else if (localName.equals("context-position")) {
                subState = IN_FRAME_CONTEXT_POSITION;
            } else if (localName.equals("xquery-version")) {
                subState = IN_FRAME_XQUERY_VERSION;
            }
        } else {
            // An unrecognized element outside a frame leaves the state as it was.
            if (localName.equals("code")) {
                state = IN_ERROR_CODE;
            } else if (localName.equals("name")) {
                state = IN_ERROR_NAME;
            } else if (localName.equals("xquery-version")) {
                state = IN_ERROR_XQUERY_VERSION;
            } else if (localName.equals("message")) {
                state = IN_ERROR_MESSAGE;
            } else if (localName.equals("format-string")) {
                state = IN_ERROR_FORMAT_STRING;
            } else if (localName.equals("retryable")) {
                state = IN_ERROR_RETRYABLE;
            } else if (localName.equals("expr")) {
                state = IN_ERROR_EXPR;
            } else if (localName.equals("data")) {
                state = IN_ERROR_DATA;
            } else if (localName.equals("stack")) {
                state = IN_ERROR_STACK;
            } else if (localName.equals("frame")) {
                state = IN_FRAME;
            } else if (localName.equals("datum")) {
                state = IN_DATUM_VALUE;
            }
        }
    }

    private void appendChars(char[] ch, int start, int length) {
        // Growth adds the larger of the incoming length and twice the current size, so a full
        // 1024-char buffer receiving 100 more chars becomes 1024 + 2048 = 3072 chars; this is
        // always enough because bufferLength never exceeds the buffer size.
        if (bufferLength + length > buffer.length) {
            buffer = growBuffer(buffer,
                    Math.max(length, buffer.length << 1));
        }

        // SAX may deliver one element's text in several calls, so chars are appended rather than
        // replaced.
        System.arraycopy(ch, start, buffer, bufferLength, length);
        bufferLength += length;
    }

    private void addDatum(String stringValue) {
        if (datums == null) {
            datums = new ArrayList();
        }

        // Each datum is typed xs:string. A value that fails to parse is printed and
        // left out of the data sequence.
        try {
            ResultItemBase datum =
                    ValueFactory.createItem(ValueFactory.parse(stringValue));
            datum.setItemType(ItemTypes.fromCode(XQItemType.XQBASETYPE_STRING));
            datums.add(datum);
        } catch (XQException e) {
            e.printStackTrace();
        }
    }

    public void addVariable(String name, String value) {
        if (variables == null) {
            variables = new ArrayList();
        }

        // The QName is built from a local name only, so the variable has no namespace; a null name
        // (no name element) makes the QName constructor throw IllegalArgumentException.
        variables.add(new XQStackTraceVariable(new QName(name), value));
    }

    public void addStackFrame(MarkLogicXQStackTraceElement frame) {
        if (stackFrames == null) {
            stackFrames = new ArrayList();
        }

        stackFrames.add(frame);
    }

    /**
     * Clears only per-frame state, so it must run after the finished frame has been copied out;
     * the variables list is emptied in place rather than replaced.
     */
    public void reset() {
        bufferLength = 0;

        uri = null;
        line = -1;
        operation = null;
        contextItem = null;
        contextPosition = -1;
        frameXqueryVersion = null;
        variableName = null;
        variableValue = null;
        if (variables != null) {
            variables.clear();
        }
        // Note: stackFrames must be kept.
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Both text and ignorable whitespace go into the buffer, so values keep any surrounding
        // whitespace as delivered.
        appendChars(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        appendChars(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Frame children are matched by end-tag name; apart from variable content, each one stores
        // its text and sets subState back to 0.
        if (state == IN_FRAME) {
            // Inside a variable, the name and value are held until the variable ends and then
            // paired; subState returns to IN_FRAME_VARIABLES so the closing variables tag falls
            // through to the branch below.
            if (subState == IN_FRAME_VARIABLE) {
                if (localName.equals("name")) {
                    variableName = new String(buffer, 0, bufferLength);
                } else if (localName.equals("value")) {
                    variableValue = new String(buffer, 0, bufferLength);
                } else if (localName.equals("variable")) {
                    addVariable(variableName, variableValue);
                    subState = IN_FRAME_VARIABLES;
                }
            } else if (localName.equals("uri")) {
                uri = new String(buffer, 0, bufferLength);

                // Only update if the first frame.
                if (baseUri == null) {
                    baseUri = uri;
                }
                subState = 0;
            } else if (localName.equals("line")) {
                // Integer.parseInt throws NumberFormatException on text that is not a whole
                // number, which ends the parse; Long.parseLong does the same for context-position
                // below.
                line = Integer.parseInt(new String(buffer, 0, bufferLength));

                // Only update if the first frame.
                if (firstLine == -1) {
                    firstLine = line;
                }
                subState = 0;
            } else if (localName.equals("operation")) {
                operation = new String(buffer, 0, bufferLength);
                subState = 0;
            } else if (localName.equals("variables")) {
                // Nothing since this behavior is tied to the end
                // of a variable element.
                subState = 0;
            } else if (localName.equals("context-item")) {
                contextItem = new String(buffer, 0, bufferLength);
                subState = 0;
            } else if (localName.equals("context-position")) {
                contextPosition =
                        Long.parseLong(new String(buffer, 0, bufferLength));
                subState = 0;
            } else if (localName.equals("xquery-version")) {
                frameXqueryVersion = new String(buffer, 0, bufferLength);
                subState = 0;
            } else if (localName.equals("frame")) {
                // Finish frame.
                state = IN_ERROR_STACK;

                // The list is copied into an array before reset clears it, so the stored frame
                // keeps its own variables; a frame with no variables gets an empty array.
                XQStackTraceVariable[] vars = null;
                if (variables == null) {
                    vars = new XQStackTraceVariable[0];
                } else {
                    vars = new XQStackTraceVariable[variables.size()];
                    variables.toArray(vars);
                }

                String functionName = null;
                if (operation != null) {
                    // The function name is the text before the first '(', so "local:f($x)" gives
                    // "local:f"; an operation without '(' is the name as a whole.
                    int paren = operation.indexOf('(');
                    functionName = operation.substring(0,
                            paren < 0 ? operation.length() : paren);
                }
                // The column and offset do not appear in the error body, so -1 is passed for both.
                MarkLogicXQStackTraceElement mlStackFrame =  new
                        MarkLogicXQStackTraceElement(
                        uri, line, -1, -1,
                        (functionName != null) ? new QName(functionName) : null,
                        vars,
                        operation, contextItem, contextPosition,
                        frameXqueryVersion);

                addStackFrame(mlStackFrame);

                // Clear per-frame state.
                reset();
            }
        } else {
            // Each simple top-level element stores its text and returns the state to START.
            if (localName.equals("code")) {
                code = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("name")) {
                name = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("xquery-version")) {
                xqueryVersion = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("message")) {
                message = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("format-string")) {
                formatString = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("retryable")) {
                // Boolean.parseBoolean yields true only for the text true, ignoring case, so 1 or
                // yes leave retryable false.
                retryable = Boolean.parseBoolean(new String(buffer, 0, bufferLength));
                state = START;
            } else if (localName.equals("expr")) {
                expr = new String(buffer, 0, bufferLength);
                state = START;
            } else if (localName.equals("data")) {
                // The data and stack ends only leave their container state; datums and frames are
                // stored as their own elements end.
                state = START;
            } else if (localName.equals("stack")) {
                state = START;
            } else if (localName.equals("datum")) {
                // The state is not changed here; the next datum start sets it again, and the
                // closing data tag returns it to START.
                addDatum(new String(buffer, 0, bufferLength));
            }
        }

        // Emptied after every end tag so the parent element's trailing text starts fresh.
        bufferLength = 0;
    }

    /**
     * Call this after parsing completes; a name element must have been parsed, because new QName
     * with a null local part throws IllegalArgumentException.
     */
    public XQueryException buildException() {
        SequenceValue dataSequence = null;
        // Without datum elements the data sequence stays null, while a missing stack still gives
        // an empty array.
        if (datums != null) {
            dataSequence = ValueFactory.fromList(datums);
        }

        MarkLogicXQStackTraceElement[] stack = null;
        if (stackFrames == null) {
            stack = new MarkLogicXQStackTraceElement[0];
        } else {
            stack = new MarkLogicXQStackTraceElement[stackFrames.size()];
            stackFrames.toArray(stack);
        }

        XQueryException e = null;
        // The retryable flag picks the subclass and is also passed to both constructors.
        if (retryable) {
            e = new RetryableXQueryException(
                    message, code,
                    new QName(name), firstLine, -1, -1,
                    baseUri, dataSequence, stack, xqueryVersion,
                    formatString, retryable, expr);
        } else {
            e = new XQueryException(
                    message, code,
                    new QName(name), firstLine, -1, -1,
                    baseUri, dataSequence, stack, xqueryVersion,
                    formatString, retryable, expr);
        }

        return e;
    }

    /**
     * Returns a copy of the buffer enlarged by the given number of chars.
     */
    public static char[] growBuffer(char[] buf, int extra) {
        // A null buffer gives a fresh array of extra chars; otherwise all old chars are copied
        // into a longer array, so 1024 chars plus 2048 extra gives 3072.
        if (buf == null) {
            return new char[extra];
        } else {
            char[] array = buf;
            int length = array.length;

            char[] newbuf = new char[length + extra];
            System.arraycopy(array, 0, newbuf, 0, length);
            return newbuf;
        }
    }
}
