/*
 * Holds the fixed 240x320 screen size, a small system font, a shared tick counter and the
 * line-wrapping routine that TextBox.layout uses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Screen facts and text helpers shared by every screen.
public final class Game
{
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static int ticks;

    // Splits text into lines no wider than maxWidth; breaks at spaces when wordWrap is set, and at '\n'.
    public static String[] wrapText(String text, int maxWidth, Font f, boolean wordWrap)
    {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets text that ends in '\n' (or is empty) produce a final empty line: "a\n" gives
        // "a" and "".
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String paragraph = text.substring(start, end);
            while (f.stringWidth(paragraph) > maxWidth)
            {
                int cut = paragraph.length() - 1;
                // The cut shrinks one character at a time until the prefix fits, but it never goes
                // below 1, so each pass consumes at least one character.
                while (cut > 1 && f.stringWidth(paragraph.substring(0, cut)) > maxWidth)
                    cut--;
                int space = wordWrap ? paragraph.lastIndexOf(' ', cut) : -1;
                // A space at index 0 is ignored; a break at a space drops the space itself (cut +
                // 1), while without one the word is split mid-word.
                if (space > 0)
                    cut = space;
                lines.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(space > 0 ? cut + 1 : cut);
            }
            lines.addElement(paragraph);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
