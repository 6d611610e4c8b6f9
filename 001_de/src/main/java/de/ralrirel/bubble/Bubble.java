package de.ralrirel.bubble;

/**
 * In falling bubbles column/row hold position and posX/posY velocity; in cells, color counts the
 * burn animation.
 */
public class Bubble
{
    public int column;
    public int row;
    public int posX;
    public int posY;
    public int color;
    private final BubbleCanvas owner;

    public Bubble(BubbleCanvas owner, int column, int row, int posX, int posY)
    {
        this.owner = owner;
        this.color = 0;
        this.column = column;
        this.row = row;
        this.posX = posX;
        this.posY = posY;
    }

    public String toString() 
    {
        return "(" + column + " " + row + ")";
    }
}
