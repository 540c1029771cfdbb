/*
 * Plain mutable record of one list item; subtitle and title start empty, not null.
 */
package unnamed;

public final class ItemData {
	public int index;
	public String type;
	public String name;
	public String values;
	public String subtitle = "";
	public String extra;
	public String iconPath;
	public String title = "";
	public String kind;
	public String author;
}
