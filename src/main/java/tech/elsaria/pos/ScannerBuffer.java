/*
 * Assembles characters arriving one at a time into a code, which is returned when a carriage
 * return, newline or tab ends it.
 */
package tech.elsaria.pos;

final class ScannerBuffer {
    private final StringBuilder value = new StringBuilder();
    private long last;
    private boolean overflow;

    void clear() { value.setLength(0); last = 0; overflow = false; }

    String accept(char ch, long now) {
        // A pause longer than a second starts a new scan
        if (last > 0 && now - last > 1_000) clear();
        last = now;
        if (ch == '\r' || ch == '\n' || ch == '\t') {
            // A code that grew past 120 characters is dropped, and a terminator with nothing
            // buffered returns null.
            String code = overflow ? "" : value.toString();
            clear();
            return code.isEmpty() ? null : code;
        }
        if (ch >= 32 && ch != 127 && !overflow) {
            if (value.length() >= 120) { value.setLength(0); overflow = true; }
            else value.append(ch);
        }
        return null;
    }
}
