/*
 * Registers file formats as parallel arrays of extensions, reader classes, writer classes and
 * chooser filters, then uses them to pick a file and to load or save a drawing. A file chooser is
 * built lazily from the filters. choose shows it, appends the selected filter's extension to a
 * save name that has none, and confirms overwrites or reports missing files. Save and open look up
 * the format by file extension, create the writer or reader by reflection, and show any failure in
 * a dialog instead of throwing.
 */
package zalsaro.zalsaro.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import zalsaro.common.gui.Platform;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.format.NttReader;
import zalsaro.zalsaro.format.NttWriter;
import zalsaro.zalsaro.io.E_AbstractReader;
import zalsaro.zalsaro.io.E_AbstractWriter;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.tools.E_Desk;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

public class E_FileManager {
	private E_Desk desk;
	private Object[] extensions; // String[]
	private Object[] filters; // FileFilter[]
	private Object[] writerClasses; // Class[]
	private Object[] readerClasses; // Class[]
	private JFileChooser chooser;
	/**
	 * Static, so every manager shares it; it holds the last chosen file and is the starting point
	 * only for choosers created after it was set.
	 */
	private static File lastDirectory = null;
	public static final String EXT = ".ntt";
	public static final String PROTOTYPE = "prototype" + EXT;

	public E_FileManager(E_Desk desk) {
		this.desk = desk;
		init();
	}
	private void init() {
		readerClasses = null;
		writerClasses = null;
		filters = null;
		extensions = null;
		// Registered first, so the built-in format holds index 0, the fallback for both extension
		// lookups.
		addFormat("ntt", "ZalsaRo", NttWriter.class, NttReader.class);
		chooser = null;
	}
	public void addFormat(final String ext1, final String desc1, Class writerClass, Class readerClass) {
		writerClasses = XArrays.add(writerClasses, writerClass);
		readerClasses = XArrays.add(readerClasses, readerClass);
		// E.g. ext1 "NTT" and desc1 "ZalsaRo" give ".ntt" and "ZalsaRo - *.ntt"; the filter
		// compares names in lower case, so "A.Ntt" also matches.
		final String ext = "." + ext1.toLowerCase();
		final String desc = desc1 + " - *" + ext;
		extensions = XArrays.add(extensions, ext);
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().
					toLowerCase().endsWith(ext);
			}
			@Override
			public String getDescription() {
				return desc;
			}
		};
		filters = XArrays.add(filters, filter);
	}
	/**
	 * Adds a read-only format: only the reader and extension arrays grow, so it gets no chooser
	 * filter and no writer entry.
	 */
	public void addFormat(String ext, Class readerClass) {
		readerClasses = XArrays.add(readerClasses, readerClass);
		extensions = XArrays.add(extensions, "." + ext.toLowerCase());
	}
	File getCurrentDirectory() {
		return getChooser().getCurrentDirectory();
	}
	void setSelectedFile(File file) {
		getChooser().setSelectedFile(file);
	}
	public File choose(Component parent, boolean save) {
		JFileChooser chooser = getChooser();
		int result = save ? chooser.showSaveDialog(parent) :
							chooser.showOpenDialog(parent);
		if (result != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		// The filter scan runs down from the last entry and stops at 0 when the current filter is
		// not one of these, such as the accept-all filter, so the first format's extension is
		// used; e.g. "plan" becomes "plan.ntt".
		if (save && file.getName().lastIndexOf('.') == -1) {
			FileFilter filter = chooser.getFileFilter();
			int i;
			for (i = filters.length - 1;
				 i > 0 && filters[i] != filter;
				 i--);
			file = new File(file.getPath() + extensions[i]);
		}
		if (file.exists()) {
			// Saving over an existing file needs a Yes, and opening a missing file shows a
			// message; both cases return null.
			if (save && JOptionPane.showConfirmDialog(parent,
					Messages.getMessage("FILE_EXISTS", file.getPath()), "",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return null;
		}
		else if (!save)	{
			JOptionPane.showMessageDialog(parent,
					Messages.getMessage("FILE_NOT_FOUND",	file.getPath()));
			return null;
		}
		lastDirectory = file;
		return file;
	}
	private JFileChooser getChooser() {

		if (chooser != null)
			return chooser;
		chooser = new JFileChooser(lastDirectory);
		for (Object filter : filters) {
			chooser.addChoosableFileFilter((FileFilter)filter);
		}
		// At least one format must be registered, or this index fails.
		chooser.setFileFilter((FileFilter)filters[0]);
		return chooser;
	}
	public boolean save(Component parent, boolean progress,
			E_Paper paper, E_Viewport viewport, E_Parameters parameters,
			E_Dwg dwg, File file) {

		Class cl = findFormatClass(false, file.getName());
		E_AbstractWriter writer;
		try {
			writer = (E_AbstractWriter)cl.newInstance();
		} catch (Exception e) {
			System.err.println(e);
			JOptionPane.showMessageDialog(parent, e);
			return false;
		}
		// The desk must be a Desk; when the timer reports a foreign host, save returns false
		// without writing or showing anything.
		RegistrationTimer timer = ((Desk)desk).getSettings();
		if (timer.getForeignHost())
			return false;
		timer.sendMessage(1);
		boolean result = false;
		writer.setParentComponent(parent);
		writer.setProgressEnabled(progress);
		writer.showProgress(0, Messages.getMessage("FILE_SAVING"),
			file.getName());
		// Any exception leaves result false and is shown in a dialog; the progress display is
		// closed either way.
		try {
			result = writer.save(paper, viewport, parameters, dwg, file);
		} catch (Exception e) {
			e.printStackTrace();
			Platform.showExceptionDialog(parent, e);
		} finally {
			writer.closeProgress();
			System.gc();
		}
		return result;
	}
	public void open(Component parent, File file, E_Dwg dwg) {
		doOpen(parent, file, null, null, dwg, null);
	}
	public void open(Component parent, String path, E_Dwg dwg) {
		doOpen(parent, null, null, path, dwg, null);
	}
	public void open(Component parent, Class rootClass,
			String fileName, E_Dwg dwg) {
		doOpen(parent, null, rootClass, fileName, dwg, null);
	}
	public void open(Component parent, File file, E_Display display) {
		doOpen(parent, file, null, null, null, display);
	}
	public void open(Component parent, String path, E_Display display) {
		doOpen(parent, null, null, path, null, display);
	}
	public void open(Component parent, Class rootClass, String fileName,
			E_Display display) {
		doOpen(parent, null, rootClass, fileName, null, display);
	}
	private void doOpen(Component parent, File file, Class rootClass,
			String fileName, E_Dwg dwg, E_Display display) {
		Class cl = findFormatClass(true,
				file != null ? file.getName() : fileName);
		E_AbstractReader reader;
		try {
			reader = (E_AbstractReader)cl.newInstance();
		} catch (Exception e) {
			System.err.println(e);
			JOptionPane.showMessageDialog(parent, e);
			return;
		}
		// The reader is bound to the parent and the desk's items before any open call.
		reader.init(parent, desk.getItems());
		// The display is reset with false before reading and with true afterwards, which still
		// happens when the read throws because that exception is caught; a failed reader
		// instantiation returns before either reset.
		if (display != null)
			display.reset(false);
		try {
			// Source precedence: a File first, then a root class with a file name, then the name
			// alone; the target is the drawing when given, otherwise the display.
			if (file != null)
				if (dwg != null)
					reader.open(file, dwg);
				else
					reader.open(file, display);
			else
			if (rootClass != null)
				if (dwg != null)
					reader.open(rootClass, fileName, dwg);
				else
					reader.open(rootClass, fileName, display);
			else
				if (dwg != null)
					reader.open(fileName, dwg);
				else
					reader.open(fileName, display);
		} catch (Exception e) {
			e.printStackTrace();
			Platform.showExceptionDialog(parent, e);
		} finally {
			System.gc();
		}
		if (display != null)
			display.reset(true);
	}
	/**
	 * Scans from the last registered extension down, so a later format wins when two extensions
	 * both match the name; the name is lower-cased before matching because stored extensions are
	 * lower case.
	 */
	private Class findFormatClass(boolean readFlag, String fName) {
		int i;
		// falls back to the first registered format if no extension matches
		for (i = extensions.length - 1;
			i > 0 && !fName.toLowerCase().endsWith((String)extensions[i]);
			i--);
		return (Class)(readFlag ? readerClasses[i] : writerClasses[i]);
	}
}
