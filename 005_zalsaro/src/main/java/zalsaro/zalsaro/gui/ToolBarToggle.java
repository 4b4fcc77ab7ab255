package zalsaro.zalsaro.gui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import zalsaro.common.gui.Platform;

/**
 * Ties a command-bar check box to a tool bar. Each click flips the bar's visibility.
 */
public class ToolBarToggle implements ActionListener {
    private String iconName;
    private boolean vertical;
    //Barra che appare e scompare alla pressione del bottone.
    private JToolBar toolBar;
    //Classe passata a Platform.addButton per il bottone che controlla la
    //barra degli strumenti.
    private Class buttonClass;
    //Testo del bottone.
    private String buttonText;


    ToolBarToggle(String iconName, boolean vertical) {
        this.iconName = iconName;
        this.vertical = vertical;
        toolBar = null;
        buttonClass = null;
    }


    String getIconName() {
        return iconName;
    }


    boolean getVertical() {
        return vertical;
    }


    public JToolBar getToolBar() {
        // The bar is built once, and later calls return the same bar. Vertical bars cannot float.
        if (toolBar != null) {return toolBar;}
        toolBar = new JToolBar(vertical ? SwingConstants.VERTICAL :
                                                  SwingConstants.HORIZONTAL);
        toolBar.setFloatable(!vertical);
        toolBar.setRollover(true);
        return toolBar;
    }


    //Imposta la classe e il testo del bottone che appare nella barra dei
    //comandi.
    public void setButton(Class cls, String buttonText) {
        buttonClass = cls;
        this.buttonText = buttonText;
    }


    void addToContainer(Container container) {
        // No button is added until setButton has supplied a class. For iconName "grid", the icons
        // are "grid.png" and "grid_selected.png".
        if (buttonClass == null) {return;}
        JCheckBox m = (JCheckBox)Platform.addButton(
            buttonText, container, buttonClass, iconName + ".png",
            iconName + "_selected.png", new JCheckBox());
        m.addActionListener(this);
    }


    //Agisce sul bottone che richiede la comparsa/scomparsa della barra degli
    //strumenti.
    @Override
    public void actionPerformed(ActionEvent ev) {
        // getToolBar must have been called before the first click, since toolBar stays null until
        // then.
        toolBar.setVisible(!toolBar.isVisible());
    }
}
