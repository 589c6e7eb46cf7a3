/*
 * Loads a frame table and a list of frame sequences from a binary resource, then plays one
 * sequence at a time over a single image. The constructors parse the data, setAnimation and
 * setFrame choose the sequence and the position in it, and each draw or drawFlipped call goes
 * through step, which blits the current entry and then advances its timing. The playMode and
 * frameStep fields shape playback: the first chooses between play-once and looping, the second
 * sets speed and direction.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frame sequences over one image, read from a .dat file:
// u8 frameCount, frameCount x {s16 sx, sy, w, h, anchorX, anchorY},
// u8 sequenceCount, sequenceCount x {u8 n, n x {u8 frame, u8 ticks}}.
public final class Animation
{
    /**
     * A value of 1 plays the sequence once and then holds the last entry reached; any other value
     * loops.
     */
    public int playMode;
    /**
     * Added to the position each time an entry's ticks run out; a negative value plays backwards,
     * and setAnimation then starts from the last entry.
     */
    public int frameStep = 1;
    private Image image;
    /**
     * Each row is sx, sy, w, h, anchorX, anchorY: the source rectangle in the image and the anchor
     * offset within it.
     */
    private short[][] frames;
    private byte[][] sequenceFrames;
    private byte[][] sequenceTicks;
    private int sequence;
    private int position;
    private int tick;
    private boolean done;

    public Animation(String dat, String png) throws Exception
    {
        this(dat, Image.createImage(png));
    }

    public Animation(String dat, Image img) throws Exception
    {
        image = img;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dat));
        frames = new short[in.readUnsignedByte()][6];
        for (int i = 0; i < frames.length; i++)
            for (int j = 0; j < 6; j++)
                frames[i][j] = in.readShort();
        int count = in.readUnsignedByte();
        sequenceFrames = new byte[count][];
        sequenceTicks = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            int n = in.readUnsignedByte();
            sequenceFrames[i] = new byte[n];
            sequenceTicks[i] = new byte[n];
            for (int j = 0; j < n; j++)
            {
                sequenceFrames[i][j] = in.readByte();
                sequenceTicks[i][j] = in.readByte();
            }
        }
        in.close();
    }

    // Selects a sequence; it restarts only when it changes.
    public void setAnimation(int s)
    {
        if (s != sequence)
        {
            sequence = s;
            setFrame(frameStep < 0 ? sequenceFrames[s].length - 1 : 0);
        }
    }

    public void setFrame(int f)
    {
        // The position wraps, so f = 5 in a 4-entry sequence gives 1; clearing done lets a
        // finished play-once sequence run again.
        position = f % sequenceFrames[sequence].length;
        tick = 0;
        done = false;
    }

    public boolean draw(Graphics g, int x, int y)
    {
        return step(g, x, y, false);
    }

    public boolean drawFlipped(Graphics g, int x, int y)
    {
        return step(g, x, y, true);
    }

    // Draws entry k of the frame table, without timing.
    public void drawFrame(Graphics g, int x, int y, int k)
    {
        blit(g, k % frames.length, x, y, false);
    }

    public void release()
    {
        image = null;
        frames = null;
        sequenceFrames = null;
        sequenceTicks = null;
    }

    // Draws the current frame, then advances by frameStep; true once a play-once sequence has ended.
    private boolean step(Graphics g, int x, int y, boolean flipped)
    {
        byte[] order = sequenceFrames[sequence];
        blit(g, order[position], x, y, flipped);
        // The tick counts up after the blit, so a ticks value of 3 shows an entry on 3 consecutive
        // draws, and 0 or 1 both show it for one draw.
        if (!done && ++tick >= sequenceTicks[sequence][position])
        {
            tick = 0;
            int next = position + frameStep;
            // Stepping past either end either sets done, leaving the position on the last entry
            // shown, or wraps to the last entry (backwards) or to 0 (forwards).
            if (next < 0 || next >= order.length)
            {
                if (playMode == 1)
                    done = true;
                else
                    position = next < 0 ? order.length - 1 : 0;
            }
            else
            {
                position = next;
            }
        }
        return playMode == 1 && done;
    }

    private void blit(Graphics g, int f, int x, int y, boolean flipped)
    {
        if (image == null)
            return;
        short[] r = frames[f];
        // This keeps the anchor column at x. For example, with w = 20 and anchorX = 5, left is x -
        // 5 normally and x - 15 when mirrored.
        int left = flipped ? x - (r[2] - r[4]) : x - r[4];
        g.drawRegion(image, r[0], r[1], r[2], r[3], flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                left, y - r[5], Graphics.TOP | Graphics.LEFT);
    }
}
