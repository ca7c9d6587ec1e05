// Stand-in for Brigadier's com.mojang.brigadier.StringReader (plain host stand-in, not the real class).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Reads words, numbers and quoted strings from a command line. */
public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    @Override public String getString() { return string; }
    @Override public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    @Override public int getRemainingLength() { return string.length() - cursor; }
    @Override public String getRemaining() { return string.substring(cursor); }
    @Override public boolean canRead(int length) { return cursor + length <= string.length(); }
    @Override public boolean canRead() { return canRead(1); }
    @Override public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    public static boolean isAllowedNumber(char c) { return (c >= '0' && c <= '9') || c == '.' || c == '-'; }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /**
     * Each error gets a new SimpleCommandExceptionType with its text already filled in, unlike
     * Brigadier, which throws its shared built-in exception types.
     */
    private CommandSyntaxException error(String what) {
        return new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage(what)).createWithContext(this);
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        if (n.isEmpty()) throw error("Expected integer");
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid integer '" + n + "'"); }
    }
    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        if (n.isEmpty()) throw error("Expected long");
        try { return Long.parseLong(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid long '" + n + "'"); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        if (n.isEmpty()) throw error("Expected double");
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid double '" + n + "'"); }
    }
    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String n = readNumber();
        if (n.isEmpty()) throw error("Expected float");
        try { return Float.parseFloat(n); } catch (NumberFormatException e) { cursor = start; throw error("Invalid float '" + n + "'"); }
    }
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char q = peek();
        if (!isQuotedStringStart(q)) throw error("Expected quote to start a string");
        skip();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != q && c != '\\') { cursor--; throw error("Invalid escape sequence '" + c + "' in quoted string"); }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }
    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String v = readString();
        if (v.isEmpty()) throw error("Expected bool");
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + v + "'");
    }
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }
}
