/*
 * Reads a text file of vertex, line and face records into a drawing. Every open variant goes
 * through openSource, which picks the source and target, and readElements then reads the lines in
 * order. It keeps each vertex read so far in a list, so later line and face records can refer to
 * them by 1-based index. A record that names a vertex not yet read is rejected, so vertices must
 * come before the records that use them.
 */
package zalsaro.formats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import javax.swing.JOptionPane;

import zalsaro.common.util.StringParser;
import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_AbstractReader;
import zalsaro.zalsaro.tools.E_Display;

public class ObjReader extends E_AbstractReader {
/**
 * Each trimmed line is tested against these prefixes in array order, and the trailing space stops
 * "fo " from matching "f ". ObjWriter uses the same prefixes.
 */
static final String[]
	linePrefixes={"v ","l ","f ","fo "};
static final int
	PREFIX_VERTEX=0,
	PREFIX_LINE=1,
	PREFIX_FACE=2,
	PREFIX_FACE_OUTLINE=3;
public ObjReader() {
	}
public void open(File file,E_Dwg dwg) {
	openSource(file,null,null,dwg);
	}
public void open(String fileName,E_Dwg dwg) {
	openSource(null,null,fileName,dwg);
	}
public void open(Class cls,String resourceName,E_Dwg dwg) {
	openSource(null,cls,resourceName,dwg);
	}
public void open(File file,E_Display display) {
	openSource(file,null,null,display);
	}
public void open(String fileName,E_Display display) {
	openSource(null,null,fileName,display);
	}
public void open(Class cls,String resourceName,E_Display display) {
	openSource(null,cls,resourceName,display);
	}
/**
 * The source is the first non-null of file and cls; with neither, resourceName is taken as a URI
 * string. An E_Display's drawing is cleared before reading and findExtension runs on it
 * afterwards, while a plain E_Dwg is appended to without clearing.
 */
private void openSource(File file,Class cls,String resourceName,Object display) {
	BufferedReader stream;
	try {
		if(file!=null) stream=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		else {
			if(cls!=null) stream=new BufferedReader(new InputStreamReader(cls.getResourceAsStream(resourceName)));
			else stream=new BufferedReader(new InputStreamReader(new FileInputStream(new File(new URI(resourceName)))));
			}
		}
	catch(Exception e) {e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage()); return;}
	E_Dwg dwg;
	E_Display disp=null;
	if(display instanceof E_Display) {
		disp=(E_Display)display;
		dwg=disp.getDwg();
		dwg.clear();
		}
	else dwg=(E_Dwg)display;
	try {
		readElements(stream,dwg);
		if(disp!=null) dwg.findExtension(true,0,disp,disp.getParameters(),disp.getViewport());
		}
	catch(IOException e) {e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage());}
	finally {
		try{stream.close();}catch(IOException e){e.printStackTrace(); JOptionPane.showMessageDialog(parentComponent,e.getMessage());}
		}
}
//Private Area
private void readElements(BufferedReader stream,E_Dwg dwg) throws IOException {
	E_Ntt element;
	Object[] vts=null;
	String s,content=null;
	for(;;) {
		s=stream.readLine();
		if(s==null) break;
		s=s.trim();
		int i;
		for(i=0;i<linePrefixes.length;i++) {
			if(s.startsWith(linePrefixes[i])) {
				content=s.substring(linePrefixes[i].length());
				break;
				}
			}
		// No prefix matched, so the line (blank, or starting with "#") is skipped without an
		// error.
		if(i==linePrefixes.length) continue;
		element=null;
		switch(i) {
			case PREFIX_VERTEX: {
				// Vertices are only collected and never added to the drawing; continue skips the
				// invalid-element check.
				vts=XArrays.add(vts,strToVt(content,new E_Vt()));
				continue;
				}
			case PREFIX_LINE: {
				Object[] nodes=parseIndices(content,vts);
				if(nodes!=null&&nodes.length>=2) element=new E_Line((E_Vt)nodes[0],(E_Vt)nodes[1]);
				break;
				}
			case PREFIX_FACE:
			case PREFIX_FACE_OUTLINE:{
				Object[] nodes=parseIndices(content,vts);
				if(nodes!=null&&nodes.length>=3) element=new E_Polygon(nodes);
				break;
				}
			}
		// element stays null when an index is bad or too few remain, e.g. "l 5" with five vertices
		// gives only one node; "fo" records build the same polygon as "f".
		if(element==null) {
			showError("Invalid element:\n"+s);
			continue;
			}
		dwg.add(new E_Ntt[]{element});
		}
	}
// Resolves the 1-based vertex indices of a line or face record.
private static Object[] parseIndices(String content,Object[] vts) {
	Object[] nodes=null;
	StringParser sp=new StringParser(content,new char[]{' '});
	while(true) {
		String subString=sp.nextSubstring(true,new char[0]);
		if(subString==null) break;
		int index;
		try{index=Integer.parseInt(subString);}
		catch(Exception e){return null;}
		// With three vertices read, "2 3" yields vts[1] and vts[2], but "4" or "0" rejects the
		// whole record; empty content also returns null.
		if(vts==null||index<1||index>vts.length) return null;
		nodes=XArrays.add(nodes,vts[index-1]);
		}
	return nodes;
	}
}
