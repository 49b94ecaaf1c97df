package jp.co.valrozo.trepwin;

/**
 * Window that can be shown with a request code and a parameter.
 */
public interface BasicWindow {

	public BasicWindow show(int todo, int param);

}
