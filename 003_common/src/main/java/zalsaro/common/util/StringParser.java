/*
 * Walks a string with a single cursor, pos, that every reading method advances. Most readers first
 * skip a run of the standard delimiters, then collect one kind of token: letters, a number, text
 * up to a delimiter, or one character. They return null once only delimiters remain. The static
 * split and firstNumericSubstring build a parser and loop those readers over the whole text.
 */
package zalsaro.common.util;

/**
 * テキスト解析クラス
 */
public class StringParser {
    private final String text;
    private int          pos;
    /**
     * The standard delimiters are skipped before a token and end tokens read with moveFirst true.
     * An empty argument list means space, tab, CR and LF.
     */
    private final char[] delimiters;

    public StringParser(String text, char... delimiters) {
        this.text       = text;
        this.pos        = 0;
        if(delimiters.length == 0) {
            delimiters = new char[] { ' ', '\t', '\r', '\n' };
        }
        this.delimiters = delimiters;
    }

    public char currentChar() {
        return text.charAt(pos);
    }

    public boolean skip(int count) {
        int newPos = pos + count;
        // A move that would land at or past the end is refused and leaves pos unchanged, so skip
        // can never put the cursor on the end position.
        if(newPos < 0 || newPos >= text.length())
            return false;
        pos = newPos;
        return true;
    }

    /**
     * 次の英字列を返す。
     * テキストの終端に達した場合は null を返す。
     * ※ 文字a～z, A～Z でない文字種が含まれる場合は、その位置までの文字列を返す。
     */
    public String nextLiteralString() {
        if(!moveToNextPosition())
            return null;
        StringBuilder text  = new StringBuilder();
        final int len       = this.text.length();
        // If the first non-delimiter is not an ASCII letter, an empty string comes back with pos
        // unchanged. Callers that loop on this must move past that character themselves.
        while(pos < len) {
            final char ch   = this.text.charAt(pos);
            if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                text.append(ch);
                pos++;
            }
            else {
                break;
            }
        }
        return text.toString();
    }

    /**
     * 次の数値列を返す。
     * テキストの終端に達した場合は null を返す。
     */
    public String nextNumericString() {
        if(!moveToNextPosition())
            return null;
        char prevCh         = 0;
        StringBuilder text  = new StringBuilder();
        boolean dotMet      = false;
        final int len       = this.text.length();
        while(pos < len) {
            final char ch   = this.text.charAt(pos);
            boolean skip    = true;
            // The first character may be a digit, a sign or a dot; later ones may be digits, e/E,
            // a sign right after e/E, or the first dot. Example: "-1.5e+3x" yields "-1.5e+3" and
            // leaves pos on x, while "1.2.3" yields "1.2".
            if(prevCh == 0) {
                if((ch >= '0' && ch <= '9') || (ch == '+') || (ch == '-') || (ch == '.')) {
                    skip    = false;
                    if(ch == '.')
                        dotMet = true;
                }
            }
            else {
                if((ch >= '0' && ch <= '9')) {
                    skip        = false;
                }
                else if((ch == '+') || (ch == '-')) {
                    //符号の直前は 'e', 'E' であること
                    if(prevCh == 'e' || prevCh == 'E')
                        skip    = false;
                }
                else if(ch == '.') {
                    skip        = dotMet;   //２個目以降はスキップ
                    dotMet      = true;
                }
                else if((ch == 'e') || (ch == 'E')) {
                    skip        = false;
                }
                else {
                }
            }
            if(skip)
                break;
            text.append(ch);
            pos++;
            if(pos == len)
                break;
            prevCh          = ch;
        }
        return text.toString();
    }

    /**
     * 次のデリミタまでの部分文字列を返す。
     * もし moveFirst = true で、次のデータ項目がない場合は null を返す。
     * moveFirst = false で、現在位置が既にデリミタ位置にある場合は、空文字を返す。
     *
     * @param moveFirst １項目目の読み出しの場合は、値を渡す。２項目目を読み出したい場合は false にする。
     */
    public String nextSubstring(boolean moveFirst, char... extraDelimiters) {
        // With moveFirst false nothing is skipped and only extraDelimiters end the token, so
        // standard delimiters become part of it; with no extras it reads to the end. Example over
        // "key value" with the defaults: true gives "key", then false gives " value".
        if(moveFirst) {
            if(!moveToNextPosition())
                return null;
        }
        final StringBuilder text    = new StringBuilder();
        final int len               = this.text.length();
        while(pos < len) {
            final char ch           = this.text.charAt(pos);
            if(!isDelimiter(ch, moveFirst, extraDelimiters)) {
                text.append(ch);
                pos++;
            }
            else {
                break;
            }
        }
        return text.toString();
    }

    /**
     * 次の文字を返す。
     */
    public Character nextChar() {
        if(!moveToNextPosition())
            return null;
        return new Character(text.charAt(pos++));
    }

    /**
     * 次の非デリミタ位置に移動。
     * テキストの終端に達した場合は、false を返す。
     */
    public boolean moveToNextPosition() {
        final int len   = this.text.length();
        while(pos < len) {
            final char ch   = this.text.charAt(pos);
            // Only the standard delimiters are skipped here, never any extra ones.
            if(isDelimiter(ch, true)) {
                pos++;
            }
            else {
                break;
            }
        }
        return(pos < len);
    }

    private boolean isDelimiter(char ch, boolean firstItem, char... extraDelimiters) {
        // Extra delimiters always count, while the standard set counts only when firstItem is
        // true.
        if(firstItem) {
            int ii;
            for(ii = 0; ii < delimiters.length; ii++) {
                if(delimiters[ii] == ch)
                    break;
            }
            if(ii < delimiters.length)
                return true;
        }

        int ii;
        for(ii = 0; ii < extraDelimiters.length; ii++) {
            if(extraDelimiters[ii] == ch)
                break;
        }
        return ii < extraDelimiters.length;
    }

    /**
     * 現在位置を文字列 s の直後に移動。
     * 移動後の位置がテキスト内にある場合は true を、終端に達した場合は false を返す。
     */
    public boolean moveAfter(String s) {
        final int len   = this.text.length();
        int idx         = -1;
        final int len1  = s.length() - 1;
        // idx is the number of characters of s matched so far minus one. On a mismatch pos falls
        // back by idx and then advances one, so scanning restarts just after where the partial
        // match began. Example: for text "aab" and s "ab", the match fails at index 1, restarts
        // there and ends with pos 3. A match that ends the text and no match both return false. s
        // must not be empty.
        while(pos < len) {
            final char ch   = this.text.charAt(pos);
            idx++;
            if(s.charAt(idx) == ch) {
                if(idx == len1) {
                    pos++;
                    break;
                }
            }
            else {
                pos        -= idx;
                idx         = -1;
            }
            pos++;
        }
        return pos < len;
    }

    /**
     * 指定のデリミタで、文字列を分解する。
     */
    public static String[] split(String text, char... delimiters) {
        final StringParser parser = new StringParser(text, delimiters);
        return parser.parseAll();
    }

    private String[] parseAll() {
        XArray items          = new XArray(16, true);
        while(true) {
            // Runs of delimiters are skipped, so no empty items appear. For example, split("a,,b",
            // ',') gives {"a", "b"}, and passing ',' replaces the whitespace default.
            String text         = nextSubstring(true);
            if(text == null)
                break;
            items.add(text);
        }
        return (String[])items.toArray(String.class);
    }

    /**
     * 文字列中の最初の数字列を返す。
     * 該当するものがない場合は、null を得る。
     */
    public static String firstNumericSubstring(String text, char... delimiters) {
        StringParser parser = new StringParser(text, delimiters);
        while(true) {
            String s        = parser.nextNumericString();
            // An empty result means the character at pos cannot start a number, so step over it
            // and retry. For example, "ab12" tries 'a' and 'b', then returns "12". Null comes back
            // when the text runs out, including when the last character is not numeric.
            if(s == null || !s.isEmpty())
                return s;
            if(!parser.skip(1))
                return null;
        }
    }
}
