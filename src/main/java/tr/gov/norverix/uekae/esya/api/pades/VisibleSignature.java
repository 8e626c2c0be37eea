/*
 * Mutable holder for a visible signature's position, location, image URL and text, each null until
 * set. PAdESSignature.sign passes it to the appearance builder.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import java.net.URL;

public class VisibleSignature {

    private Position position;
	private String location;
	private URL image;
	private String text;
    public static boolean defaultVisible;

    public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public URL getImage() {
		return image;
	}

	public void setImage(URL image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
