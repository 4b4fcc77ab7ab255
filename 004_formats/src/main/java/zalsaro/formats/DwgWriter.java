/*
 * Provides a DWG writer whose save only tells the user the operation is not supported and returns
 * false, while the E_AbstractWriter section hooks do nothing, so no file is written.
 */
package zalsaro.formats;

import java.io.File;

import javax.swing.JOptionPane;

import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.io.E_AbstractWriter;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

public class DwgWriter extends E_AbstractWriter {

	public boolean save(E_Paper paper, E_Viewport modelVport, E_Parameters parms, E_Dwg dwg, File file) {
		JOptionPane.showMessageDialog(parentComponent,
				"Dwg save operation not supported yet.");
		return false;
	}

	protected void init(Object[][] data) {
	}

	protected void beginSection(Class clas) {
	}

	protected void endSection() {
	}

	protected void store(E_Storable item) {
	}
}
