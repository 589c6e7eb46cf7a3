/*
 * Wraps a list of paragraphs into lines with Game.wrapText, draws a window of visibleLines of them
 * starting at top, and scrolls that window on UP/DOWN actions mapped through Main.gameCanvas. The
 * String constructor runs layout immediately, but the array constructor does not. Until layout
 * runs, lineCount stays 0, so draw shows nothing and isFinished returns true.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A box of wrapped text lines that scrolls one line per UP/DOWN key.
public final class TextBox
{
    private String[] paragraphs;
    private String[] lines;
    private int x, y, width, lineHeight, visibleLines;
    private Font font;
    public int lineCount;
    /**
     * This is the index of the first visible line; keyPressed keeps it within 0 to max(0,
     * lineCount - visibleLines).
     */
    private int top;
    private byte mode;
    private int textColor = 0xFFFFFF;
    private int edgeColor = -1;

    public TextBox(String[] paragraphs, int x, int y, int width, int lineHeight, int visibleLines, Font font)
    {
        this.paragraphs = paragraphs;
        this.x = x;
        this.y = y;
        this.width = width;
        this.lineHeight = lineHeight;
        this.visibleLines = visibleLines;
        this.font = font;
    }

    public TextBox(String text, int x, int y, int width, int lineHeight, int visibleLines, Font font)
    {
        this(new String[] {text}, x, y, width, lineHeight, visibleLines, font);
        layout();
    }

    // Wraps every paragraph to the box width; "" stays a blank line.
    public void layout()
    {
        Vector all = new Vector();
        for (int i = 0; i < paragraphs.length; i++)
        {
            // An empty paragraph comes back from wrapText as a single "" line, so blank lines keep
            // their height.
            String[] wrapped = Game.wrapText(paragraphs[i], width, font, true);
            for (int j = 0; j < wrapped.length; j++)
                all.addElement(wrapped[j]);
        }
        lines = new String[all.size()];
        all.copyInto(lines);
        lineCount = lines.length;
    }

    public void reset()
    {
        top = 0;
    }

    // mode 3 centres each line in the box, otherwise left-aligned; edgeColor < 0 draws no outline.
    public void setStyle(byte mode, int textColor, int edgeColor, int flag)
    {
        this.mode = mode;
        this.textColor = textColor;
        this.edgeColor = edgeColor;
    }

    public void draw(Graphics g)
    {
        g.setFont(font);
        for (int i = top; i < lineCount && i < top + visibleLines; i++)
        {
            int lineX = mode == 3 ? x + (width - font.stringWidth(lines[i])) / 2 : x;
            int lineY = y + (i - top) * lineHeight;
            // The line is drawn at all nine one-pixel offsets in the edge colour before the text
            // is drawn on top, giving a one-pixel outline.
            if (edgeColor >= 0)
            {
                g.setColor(edgeColor);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        g.drawString(lines[i], lineX + dx, lineY + dy, 0);
            }
            g.setColor(textColor);
            g.drawString(lines[i], lineX, lineY, 0);
        }
    }

    public void keyPressed(int key)
    {
        int action = Main.gameCanvas.getGameAction(key);
        // For example, with 10 lines and 4 visible, top stops at 6 going down and at 0 going up.
        if (action == Canvas.UP && top > 0)
            top--;
        else if (action == Canvas.DOWN && top + visibleLines < lineCount)
            top++;
    }

    public boolean isFinished()
    {
        // This is true once the last line is on screen, and it is also true when every line fits
        // at once.
        return top + visibleLines >= lineCount;
    }
}
