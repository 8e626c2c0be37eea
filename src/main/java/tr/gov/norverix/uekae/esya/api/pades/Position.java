/*
 * Holds a page number and a rectangle (x, y, width, height) fixed at construction, exposed only
 * through read accessors.
 */
package tr.gov.norverix.uekae.esya.api.pades;

public class Position {

	float posX, posY, width, height;
	int page;
	
	public static int instanceCount=0;

	public Position(int page, float x, float y, float width, float height) {
		this.page = page;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
	}

	public int getPage() {
		return page;
	}

	public float getX() {
		return posX;
	}

	public float getY() {
		return posY;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
