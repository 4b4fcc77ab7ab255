/*
 * Opens a drawing on a worker thread while the window shows a busy state. start sets the wait
 * cursor and the panel's loading flag on the caller's thread, then launches the task. run picks a
 * source and hands it to the desk's file manager. Its finally block clears the flag and restores
 * the default cursor even if opening throws.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;

import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

class FileOpenTask implements Runnable {
    private Component parent;
    private DocumentTabs loader;
    private CommandPanel busyIndicator;
    private E_Desk desk;
    private File file;
    private Class classRef;
    private String name;
    private E_Display display;


    static void start(Component parent, DocumentTabs loader,
                      CommandPanel busyIndicator, E_Desk desk, File file,
                      Class classRef, String name, E_Display display) {
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        busyIndicator.setLoading(true);
        new Thread(new FileOpenTask(parent, loader, busyIndicator, desk, file,
                                    classRef, name, display)).start();
    }


    private FileOpenTask(Component parent, DocumentTabs loader,
                         CommandPanel busyIndicator, E_Desk desk, File file,
                         Class classRef, String name, E_Display display) {
        this.parent = parent;
        this.loader = loader;
        this.busyIndicator = busyIndicator;
        this.desk = desk;
        this.file = file;
        this.classRef = classRef;
        this.name = name;
        this.display = display;
    }


    @Override
    public void run() {
        try {
            // With a tab holder, only the file is used: an existing file is opened, while a
            // missing one resets the display with false and then true.
            if (loader != null) {
                if (file.exists()) {
                    desk.getFileManager().open(parent, file, display);
                } else {
                    display.reset(false);
                    display.reset(true);
                }
            } else if (file != null) {
                desk.getFileManager().open(parent, file, display);
            } else if (classRef != null) {
                desk.getFileManager().open(parent, classRef, name, display);
            } else {
                desk.getFileManager().open(parent, name, display);
            }
        } finally {
            busyIndicator.setLoading(false);
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
