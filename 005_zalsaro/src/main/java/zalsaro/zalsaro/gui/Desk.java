/*
 * Desk adds to the base desk the platform, settings timer, mode handler and item actions the GUI
 * uses, plus a growing registry of toolbar toggles keyed by icon name and orientation. The snap,
 * pan and antialias setters store the mode in the base desk first and then call the mode handler,
 * so a handler must be set before any of them runs.
 */
package zalsaro.zalsaro.gui;

import zalsaro.common.gui.Platform;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.tools.E_Desk;

public class Desk extends E_Desk {
	private Platform platform;
	private RegistrationTimer settings;
	private Object[] entries = null;
	private ViewMenuController modeHandler;

	private ItemsActions itemsActions;
	
	Desk() {
		entries = new Object[0];
	}
	public Platform getPlatform() {
		return platform;
	}
	void setPlatform(Platform platform) {
		this.platform = platform;
	}
	RegistrationTimer getSettings() {
		return settings;
	}
	void setSettings(RegistrationTimer settings) {
		this.settings = settings;
	}
	Object[] getEntries() {
		return entries;
	}
	/**
	 * Linear search: when no entry matches, the loop ends with i equal to the length and a new
	 * toggle is appended. An empty registry therefore always creates one on the first call, and
	 * every entry must be a ToolBarToggle for the cast to hold.
	 */
	public ToolBarToggle findLayer(String iconName, boolean vertical) {
		ToolBarToggle layer = null;
		int i;
		for (i = 0; i < entries.length; i++) {
			layer = (ToolBarToggle)entries[i];
			if (layer.getIconName().compareTo(iconName) == 0 &&
				layer.getVertical() == vertical)
				break;
		}
		if (i == entries.length) {
			layer = new ToolBarToggle(iconName, vertical);
			entries = XArrays.add(entries, layer);
		}
		return layer;
	}
	
	public ViewMenuController getModeHandler() {
		return modeHandler;
	}
	void setModeHandler(ViewMenuController modeHandler) {
		this.modeHandler = modeHandler;
	}
	public ItemsActions getItemsActions() {
		return itemsActions;
	}
	void setItemsActions(ItemsActions itemsActions) {
		this.itemsActions = itemsActions;
		getItems().init(this);
	}
	@Override
	public void setSnapMode(int snapMode) {
		super.setSnapMode(snapMode);
		modeHandler.UpdateSnapMode();
	}
	@Override
	public void setPanMode(int panMode) {
		super.setPanMode(panMode);
		modeHandler.UpdatePanMode();
	}
	@Override
	public void setAntialiasingEnabled(boolean enabled) {
		super.setAntialiasingEnabled(enabled);
		modeHandler.UpdateAntialias();
	}
}
