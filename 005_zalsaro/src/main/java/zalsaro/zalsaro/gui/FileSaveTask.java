/*
 * Saves the displayed drawing to a file on a worker thread. start raises the panel's confirming
 * flag and launches the task. run reads paper, viewport, parameters and drawing from the canvas
 * display and passes them to the file manager's save.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.io.File;

import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;

class FileSaveTask implements Runnable {
    private Component parent;
    private CommandPanel busyIndicator;
    private E_Desk desk;
    private File file;


    static void start(Component parent, CommandPanel busyIndicator,
                      E_Desk desk, File file) {
        busyIndicator.setConfirming(true);
        new Thread(new FileSaveTask(parent, busyIndicator, desk, file)).start();
    }


    private FileSaveTask(Component parent, CommandPanel busyIndicator,
                         E_Desk desk, File file) {
        this.parent = parent;
        this.busyIndicator = busyIndicator;
        this.desk = desk;
        this.file = file;
    }


    @Override
    public void run() {
        E_FileManager fm = desk.getFileManager();
        // Locking the shared file manager makes two save tasks using it run one after the other.
        synchronized(fm) {
            E_Display display = busyIndicator.getCanvas().getDisplay();
            try {
                if (fm.save(parent, true, display.getPaper(),
                            display.getViewport(), display.getParameters(),
                            display.getDwg(), file)) {
                    // The saved flag is set only when save reports success, while confirming is
                    // cleared in every case.
                    busyIndicator.setSaved(true);
                }
            } finally {
                busyIndicator.setConfirming(false);
            }
        }
    }
}
