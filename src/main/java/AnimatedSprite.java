import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sheet of equal cells, addressed by 1-based row and column.
public final class AnimatedSprite
{
    private Image image;
    private int cellWidth;
    private int cellHeight;

    public AnimatedSprite(String png, int cellWidth, int cellHeight) throws Exception
    {
        image = Image.createImage(png);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    // A cell outside the sheet (such as the trap cell of a unit without a trap) draws nothing.
    public void draw(Graphics g, int x, int y, int row, int col)
    {
        if (row < 1 || col < 1 || row * cellHeight > image.getHeight() || col * cellWidth > image.getWidth())
            return;
        g.drawRegion(image, (col - 1) * cellWidth, (row - 1) * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
