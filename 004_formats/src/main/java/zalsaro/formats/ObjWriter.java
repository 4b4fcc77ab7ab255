/*
 * Writes a drawing as text records that ObjReader can load. collectDrawing walks the entities and
 * descends into inserts with a combined transformation. collectElement turns lines, polylines and
 * polygons into records, while registerVertex gathers each distinct vertex into the shared vts
 * list. save then writes every vertex line before any record, because the indices in the records
 * point into that list.
 */
package zalsaro.formats;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_AbstractWriter;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

public class ObjWriter extends E_AbstractWriter {
	private Object[]
		vts,
		lines;
public boolean save(E_Paper paper,E_Viewport viewport,E_Parameters pars,E_Dwg dwg,File file) {
	DataOutputStream stream;
	try{stream=new DataOutputStream(new FileOutputStream(file));}
	catch(IOException e) {e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage()); return false;}
	// Resetting both lists on each save makes vertex indices start again at 1.
	vts=new Object[0];
	lines=new Object[0];
	collectDrawing(null,dwg);
	boolean ok=true;
	try {
		// Coordinates are separated by single spaces, one vertex per line in registration order,
		// so line k holds index k.
		for(int i=0;i<vts.length;i++) stream.writeBytes(ObjReader.linePrefixes[0]+((E_Vt)vts[i]).getX()+' '+((E_Vt)vts[i]).getY()+' '+((E_Vt)vts[i]).getZ()+'\n');
		for(int i=0;i<lines.length;i++) stream.writeBytes((String)lines[i]);
		}
	catch(IOException e) {e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage()); ok=false;}
	finally {
		try{stream.close();}catch(IOException e){e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage());}
		}
	return ok;
	}
//Protected Area
protected void init(Object[][] pars) {}
protected void beginSection(Class cls) {}
protected void endSection() {}
protected void store(E_Storable object) {}
//Private Area
private void collectDrawing(E_Mt mt,E_Dwg dwg) {
	E_Mt vtm=new E_Mt();
	for(int j=0,m=dwg.size();j<m;j++) {
		E_Ntt element=dwg.get(j);
		// type 0: insert
		if(element.type==0) {
			((E_Insert)element).getViewTransformation(true,vtm);
			// Nested inserts accumulate their transformations before their block and attribute
			// entities are collected.
			if(mt!=null) vtm.multiply(mt);
			collectDrawing(vtm,((E_Insert)element).getBlock());
			collectDrawing(vtm,((E_Insert)element).getAttributes());
			continue;
			}
		collectElement(mt,element);
		}
	}
private void collectElement(E_Mt mt,E_Ntt element) {
	int i;
	E_Vt[] vts;
	String s,line=null;
	switch(element.type) {
		// line
		case 1:{
			line=ObjReader.linePrefixes[1]+registerVertex(mt,((E_Line)element).getP1())+' '+registerVertex(mt,((E_Line)element).getP2());
			lines=XArrays.add(lines,line+'\n');
			break;
			}
		// polyline
		case 2:{
			vts=((E_Polyline)element).getVts();
			// A polyline of n vertices becomes n-1 separate two-point "l" records, e.g. 3 vertices
			// give 2; no closing segment is written.
			for(i=1;i<vts.length;i++) {
				line=ObjReader.linePrefixes[1]+registerVertex(mt,vts[i-1])+' '+registerVertex(mt,vts[i]);
				lines=XArrays.add(lines,line+'\n');
				}
			break;
			}
		// polygon
		case 4:{
			vts=((E_Polygon)element).getVts();
			for(i=0;i<vts.length;i++) {
				// Builds "f " followed by space-separated indices, e.g. "f 1 2 3"; an empty
				// polygon leaves line null and writes nothing.
				if(i==0) s=ObjReader.linePrefixes[2]; else s=line+' ';
				line=s+registerVertex(mt,vts[i]);
				}
			if(line!=null) lines=XArrays.add(lines,line+'\n');
			break;
			}
		}
	}
private int registerVertex(E_Mt mt,E_Vt vt) {
	if(mt!=null) {
		// Transforming a copy leaves the drawing's own vertex unchanged.
		vt=new E_Vt(vt);
		vt.transform(mt);
		}
	int i=0;
	// A linear search by equals gives equal vertices one shared index; the result is 1-based, so
	// the first vertex returns 1.
	while(i<vts.length) {
		if(vt.equals((E_Vt)vts[i])) break;
		i++;
		}
	if(i==vts.length) vts=XArrays.add(vts,vt);
	return i+1;
	}
}
