/*
 * Holds one bubble record: grid column and row, a position and a type or colour code, all public
 * and mutable. BubbleGame also reuses column/row as a fixed-point position and x/y as velocity or
 * start time for animations.
 */
package de.ralrirel.bubble;

public class Bubble {
	private final Object owner;
	
	public Bubble(BubbleGame owner,int column, int row, int x, int y) {
		this.owner=owner;
		this.type=0;   
		this.column=column;
		this.row=row;
		this.x=x;
		this.y=y;
	}
	
    public Bubble(BubbleCanvas owner, int column, int row, int posX, int posY)
    {
        this.owner = owner;
        this.color = 0;
        this.column = column;
        this.row = row;
        this.posX = posX;
        this.posY = posY;
    }
	
	public String toString() {
		return "("+column+" "+row+")";
	}
	
	public int column;
	public int row;
	
	public int x;
	public int y;
	public int type;
    public int posX;
    public int posY;
    public int color;
}
