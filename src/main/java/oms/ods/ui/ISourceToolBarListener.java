package oms.ods.ui;

/**
 * Hears the buttons of a page's tool bar; action is the code the bar gives the pressed button.
 */
public interface ISourceToolBarListener {

	void action(int action);
}
