/*
 * Tokenizes a JSON character stream on demand. Each public read method goes through peek, which
 * looks at the scope on top of a stack, reads just far enough to classify the next token, and
 * caches that token in peeked and its text in value. Consuming methods check the cached token and
 * clear it, and the begin and end calls push and pop scopes, so calls must follow the document's
 * nesting. Input is pulled through a 1024-char buffer, and after close every later read throws.
 */
package com.valdatix.atl.mobile.util.json;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A streaming reader of one JSON document (RFC 7159). The caller walks the document with
 * begin/end for objects and arrays, nextName for keys and nextString/nextInt/nextLong/nextDouble
 * for values. Strict by default; lenient also takes unquoted and single-quoted strings and names.
 */
public class JsonReader implements Closeable {

    private final Reader in;
    /**
     * buffer holds chars taken from in; pos is the next unread index and limit the count of valid
     * chars, so pos == limit means a refill is due.
     */
    private final char[] buffer = new char[1024];
    private int pos = 0;
    private int limit = 0;
    private boolean lenient = false;

    /**
     * One scope per open level, with the bottom entry tracking the document itself, so the stack
     * is never empty; close replaces its contents with CLOSED.
     */
    private final List<JsonScope> stack = new ArrayList<JsonScope>();
    /**
     * peeked holds the token found by peek until a consuming method clears it; value holds the
     * text of the last name, string, number or literal read.
     */
    private JsonToken peeked;
    private String value;

    public JsonReader(Reader in) {
        this.in = in;
        // Starting in EMPTY_DOCUMENT makes the first peek read the top-level value.
        stack.add(JsonScope.EMPTY_DOCUMENT);
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void beginObject() throws IOException {
        expect(JsonToken.BEGIN_OBJECT);
        stack.add(JsonScope.EMPTY_OBJECT);
    }

    public void endObject() throws IOException {
        expect(JsonToken.END_OBJECT);
        // Pops the scope pushed by beginObject; the parent scope was already moved to its nonempty
        // or dangling-free state when the object began.
        stack.remove(stack.size() - 1);
    }

    public void beginArray() throws IOException {
        expect(JsonToken.BEGIN_ARRAY);
        stack.add(JsonScope.EMPTY_ARRAY);
    }

    public void endArray() throws IOException {
        expect(JsonToken.END_ARRAY);
        stack.remove(stack.size() - 1);
    }

    /**
     * True while the current object or array has another element.
     */
    public boolean hasNext() throws IOException {
        // Asks peek without consuming, so the following next or end call reuses the cached token.
        JsonToken t = peek();
        return t != JsonToken.END_OBJECT && t != JsonToken.END_ARRAY && t != JsonToken.END_DOCUMENT;
    }

    public String nextName() throws IOException {
        expect(JsonToken.NAME);
        return value;
    }

    /**
     * The next string value; a number is returned as its text.
     */
    public String nextString() throws IOException {
        // A number token is accepted here and value already holds its text, so 42.50 comes back as
        // "42.50" and is not parsed.
        if (peek() == JsonToken.NUMBER) {
            peeked = null;
            return value;
        }
        expect(JsonToken.STRING);
        return value;
    }

    public int nextInt() throws IOException {
        double d = number();
        // Casting back detects fractions and out-of-range values: 1.5 gives 1, which differs from
        // 1.5, so it throws, while 3.0 returns 3.
        if ((int) d != d) {
            throw new NumberFormatException("Expected an int but was " + value);
        }
        return (int) d;
    }

    public long nextLong() throws IOException {
        String text = numberText();
        try {
            // Long.parseLong is tried first so large values keep full precision; text such as 1e3
            // fails there and falls back to double, giving 1000.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(text);
            if ((long) d != d) {
                throw new NumberFormatException("Expected a long but was " + text);
            }
            return (long) d;
        }
    }

    public double nextDouble() throws IOException {
        return number();
    }

    public void close() throws IOException {
        peeked = null;
        stack.clear();
        stack.add(JsonScope.CLOSED);
        in.close();
    }

    private double number() throws IOException {
        return Double.parseDouble(numberText());
    }

    /**
     * A number, or a string holding one, as text.
     */
    private String numberText() throws IOException {
        JsonToken t = peek();
        if (t != JsonToken.NUMBER && t != JsonToken.STRING) {
            throw new IllegalStateException("Expected a number but was " + t);
        }
        // Quoted numbers are accepted too; the caller's parse throws NumberFormatException when
        // the text is not numeric.
        peeked = null;
        return value;
    }

    private void expect(JsonToken expected) throws IOException {
        JsonToken t = peek();
        if (t != expected) {
            throw new IllegalStateException("Expected " + expected + " but was " + t);
        }
        peeked = null;
    }

    /**
     * Returns the cached token if there is one, so repeated peeks read no input.
     */
    private JsonToken peek() throws IOException {
        if (peeked != null) {
            return peeked;
        }
        int top = stack.size() - 1;
        JsonScope scope = stack.get(top);
        int c;
        switch (scope) {
        case EMPTY_ARRAY:
        case NONEMPTY_ARRAY:
            // Marking the array nonempty before reading means every later element must be preceded
            // by a comma.
            stack.set(top, JsonScope.NONEMPTY_ARRAY);
            c = nextNonWhitespace(true);
            if (c == ']') {
                return peeked = JsonToken.END_ARRAY;
            }
            if (scope == JsonScope.NONEMPTY_ARRAY) {
                if (c != ',') {
                    throw syntaxError("Unterminated array");
                }
            } else {
                // For the first element the char just read belongs to the value, so it is pushed
                // back for readValue; with [1,2] this reads 1, then a comma and 2, then ].
                pos--;
            }
            return peeked = readValue();
        case EMPTY_OBJECT:
        case NONEMPTY_OBJECT:
            c = nextNonWhitespace(true);
            if (c == '}') {
                return peeked = JsonToken.END_OBJECT;
            }
            if (scope == JsonScope.NONEMPTY_OBJECT) {
                if (c != ',') {
                    throw syntaxError("Unterminated object");
                }
                // After the comma, the next non-blank char must start the name.
                c = nextNonWhitespace(true);
            }
            // DANGLING_NAME makes the next peek demand a colon and then the value.
            stack.set(top, JsonScope.DANGLING_NAME);
            if (c == '"' || (lenient && c == '\'')) {
                value = readString((char) c);
            } else if (lenient) {
                pos--;
                value = readLiteral();
            } else {
                throw syntaxError("Expected a name");
            }
            return peeked = JsonToken.NAME;
        case DANGLING_NAME:
            if (nextNonWhitespace(true) != ':') {
                throw syntaxError("Expected ':'");
            }
            stack.set(top, JsonScope.NONEMPTY_OBJECT);
            return peeked = readValue();
        case EMPTY_DOCUMENT:
            stack.set(top, JsonScope.NONEMPTY_DOCUMENT);
            JsonToken first = readValue();
            // In strict mode the top-level value must be an object or an array, so a bare 5 or "x"
            // is rejected.
            if (!lenient && first != JsonToken.BEGIN_OBJECT && first != JsonToken.BEGIN_ARRAY) {
                throw syntaxError("Expected an object or an array");
            }
            return peeked = first;
        case NONEMPTY_DOCUMENT:
            // Only white space may follow the top-level value; false lets end of input return -1
            // here instead of throwing.
            if (nextNonWhitespace(false) == -1) {
                return peeked = JsonToken.END_DOCUMENT;
            }
            throw syntaxError("Expected the end of the document");
        default:
            throw new IllegalStateException("JsonReader is closed");
        }
    }

    private JsonToken readValue() throws IOException {
        int c = nextNonWhitespace(true);
        switch (c) {
        case '{':
            return JsonToken.BEGIN_OBJECT;
        case '[':
            return JsonToken.BEGIN_ARRAY;
        case '"':
            value = readString('"');
            return JsonToken.STRING;
        case '\'':
            if (lenient) {
                value = readString('\'');
                return JsonToken.STRING;
            }
            throw syntaxError("Unexpected character '");
        default:
            pos--;
            value = readLiteral();
            if ("true".equals(value) || "false".equals(value)) {
                return JsonToken.BOOLEAN;
            }
            if ("null".equals(value)) {
                return JsonToken.NULL;
            }
            // JSON number grammar: optional minus, no leading zeros, optional fraction and
            // exponent; 01 fails it, so it becomes a string when lenient and an error otherwise.
            if (value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                return JsonToken.NUMBER;
            }
            if (lenient && value.length() > 0) {
                return JsonToken.STRING;
            }
            throw syntaxError("Unexpected value '" + value + "'");
        }
    }

    private String readLiteral() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) != -1) {
            // Stops at white space, a structural char or a quote and pushes that char back for the
            // caller; a delimiter right away yields an empty literal.
            if (" \t\r\n,:[]{}\"'".indexOf(c) >= 0) {
                pos--;
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private String readString(char quote) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1) {
                throw syntaxError("Unterminated string");
            }
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            c = read();
            switch (c) {
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'u':
                int code = 0;
                for (int i = 0; i < 4; i++) {
                    int digit = Character.digit(read(), 16);
                    if (digit < 0) {
                        throw syntaxError("Malformed \\u escape");
                    }
                    code = code * 16 + digit;
                }
                sb.append((char) code);
                break;
            case '"': case '\'': case '\\': case '/':
                sb.append((char) c);
                break;
            default:
                throw syntaxError("Invalid escape");
            }
        }
    }

    /**
     * The next character that is not white space, or -1 at the end when the end is allowed.
     */
    private int nextNonWhitespace(boolean endIsError) throws IOException {
        int c;
        do {
            c = read();
        } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
        // With endIsError true, end of input becomes an EOFException rather than -1.
        if (c == -1 && endIsError) {
            throw new EOFException("End of input");
        }
        return c;
    }

    private int read() throws IOException {
        if (pos == limit) {
            limit = in.read(buffer, 0, buffer.length);
            pos = 0;
            // A read of 0 or -1 chars counts as end of input and resets the window, so a later
            // call asks the reader again.
            if (limit <= 0) {
                limit = 0;
                pos = 0;
                return -1;
            }
        }
        return buffer[pos++];
    }

    private MalformedJsonException syntaxError(String message) {
        return new MalformedJsonException(message);
    }
}
