/*
 * Holds three public strings with no behavior.
 */
package unnamed;

public final class TextTriple {
	public String first;
	public String second;
	public String third;
}
