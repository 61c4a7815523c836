/*
 * Holds a title line's text, alignment and font size; the constructors that take no size set it to
 * 15.
 */
package me.torvilix.epos.report;

public class TitleLabel{
	public String name;
	public int gravity;
	public int fontsize;
	public TitleLabel() {
		super();
		fontsize = 15;
	}
	public TitleLabel(String name, int gravity) {
		super();
		this.name = name;
		this.gravity = gravity;
		fontsize = 15;
	}
	public TitleLabel(String name,int gravity, int fontsize) {
		super();
		this.name = name;
		this.gravity = gravity;
		this.fontsize = fontsize;
	}


}
