/*
 * Reads an SVG document from a file, a resource name or a class-relative resource and builds
 * drawing entities from its elements. load parses the XML with DOM, and readDocument finds the
 * root element and sets paper size and origin from its viewBox attribute. readStyles then collects
 * CSS layer blocks and turns defs children into named blocks, and readEntities converts the
 * remaining elements into entities. The three fields are set per document and shared by all these
 * steps, so readDocument must run before toX, toY or readEntities. SVG y grows downward, so every
 * y value and transform is mirrored.
 */
package zalsaro.formats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zalsaro.common.util.StringParser;
import zalsaro.common.util.XArrays;
import zalsaro.formats.dom.DomReader;
import zalsaro.formats.svg.SvgAttributes;
import zalsaro.formats.svg.SvgInsertParser;
import zalsaro.formats.svg.SvgStyleParser;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Display;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SVGReader extends DomReader implements SvgAttributes
{
	/**
	 * Reference frame for lengths: toX and toY pass its width and height to strToLength, and
	 * readDocument sets them from the viewBox.
	 */
	private E_Paper paper;
	/**
	 * Three-slot template passed to new polylines, polygons and rects; readDocument fills every
	 * slot with the same E_Vt instance.
	 */
	private E_Vt[] vertices;
	/**
	 * Style and layer parser; readStyles loads CSS into it and readEntities applies it to each
	 * entity.
	 */
	private SvgStyleParser styles;


	/**
	 * The File overloads read the file itself. The String-only overloads pass the string to the
	 * parser as a system id. The Class overloads read it through getResourceAsStream.
	 */
	public void open(File svgFile, E_Dwg dwg)				{ load(svgFile, null, null, dwg); }
	public void open(String resource, E_Dwg dwg)		 	{ load((File) null, (Class<?>) null, resource, dwg); }
	public void open(Class c, String resource, E_Dwg dwg){ load(null, c, resource, dwg); }

	public void open(File svgFile, E_Display disp)				{ load(svgFile, null, null, disp); }
	public void open(String resource, E_Display disp)			{ load((File) null, (Class<?>) null, resource, disp); }
	public void open(Class c, String resource, E_Display disp){ load(null, c, resource, disp); }


	/**
	 * disp_dwg is either an E_Display, whose drawing is cleared before reading, or an E_Dwg, which
	 * keeps its entities and receives the new ones. On any parse failure a dialog shows the
	 * message, the stream is closed and nothing is read.
	 */
	private void load(File fileName, Class<?> c, String resource, Object disp_dwg)
	{
		Document doc;
		InputStream is = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// External DTDs and external general and parameter entities are switched off, so
			// parsing does not fetch outside content.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setIgnoringComments(true);

			DocumentBuilder docBuilder = dbf.newDocumentBuilder();

			if (fileName != null) {
				is = new FileInputStream(fileName);
				doc = docBuilder.parse(new InputSource(is));
			} else if (c == null) {
				doc = docBuilder.parse(new InputSource(resource));
			} else {
				is = c.getResourceAsStream(resource);
				doc = docBuilder.parse(new InputSource(is));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
			if (is != null) try { is.close(); } catch (Exception ex2){}
			return;
		}

		E_Display disp;
		E_Dwg dwg;

		if (disp_dwg instanceof E_Display) {
			disp = (E_Display) disp_dwg;
			dwg = disp.getDwg();
			dwg.clear();
		} else {
			disp = null;
			dwg = (E_Dwg) disp_dwg;
		}

		// The stream stays open until the document has been read and is closed only afterwards.
		readDocument(doc, disp, dwg);

		if (is != null) {
			try {is.close();}
			catch (IOException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(parentComponent, ex.getMessage());
			}
		}
  	}


	private void readDocument(Document doc, E_Display disp, E_Dwg dwg)
	{
		Node root;
		String s;
		final String[] svg = SVG_ATTRIBUTES;

		// Skips top-level nodes such as processing instructions or a doctype until it reaches the
		// element whose name is svg[0]; without one, nothing is read.
		for (root = doc.getFirstChild(); root != null; root = root.getNextSibling()) {
			if ((root instanceof Element) && (root.getNodeName().compareTo(svg[0]) == 0)) break;
		}

		if (root == null) return;

		// A display's paper is reused so its size and origin take the viewBox values; otherwise a
		// fresh paper only serves as the length basis.
		paper = disp != null ? disp.getPaper() : null;
		if (paper == null) paper = new E_Paper();

		s = getNonEmptyAttribute(root, svg[1]);
		if (s != null) {
			double[] r;

			// The viewBox holds x, y, width, height. For example, "0 0 200 100" gives width 200,
			// height 100 and origin (100, -50, 0), the centre with y mirrored. The viewport then
			// gets size 200, the larger side.
			r = strToReals(s, 4, 0.0);
			paper.setWidth(r[2]);
			paper.setHeight(r[3]);
			paper.getOrigin().setCoordinates(r[0] + r[2]/2, -r[1] - r[3]/2, 0.0);

			{
				E_Viewport vp;

				vp = disp != null ? disp.getViewport() : null;
				if (vp != null) {
					vp.getOrigin().setCoordinates(paper.getOrigin());
					vp.setSize(r[2] > r[3] ? r[2] : r[3]);
				}
			}
		}

		// Styles must exist before readStyles runs, because CSS blocks and defs entities are
		// parsed into it.
		styles = new SvgStyleParser(this, items);

		vertices = new E_Vt[3];
		vertices[0] = vertices[1] = vertices[2] = new E_Vt();

		readStyles(root);
		readEntities(root, dwg, null);
	}




	/**
	 * Descends only into defs and group elements. Defs children go to readEntities with no
	 * drawing, so they become blocks. A style element is read only when its type is text/css,
	 * case-insensitive.
	 */
	private void readStyles(Node parent)
	{
		Node n;

		for (n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name;
			boolean isDefs;

			name = n.getNodeName();
			isDefs = name.compareTo("defs") == 0;

			if (isDefs) {
				readEntities(n, null, null);
			} else if (name.compareTo(STYLE_ATTRIBUTES[0]) == 0) {
				String type;

				type = getNonEmptyAttribute(n, STYLE_ATTRIBUTES[1]);
				if(type != null && type.compareToIgnoreCase("text/css") == 0){
					String css;

					css = n.getTextContent();
					styles.parseLayerBlocks(css);

				}
			}

			if (isDefs || name.compareTo(GROUP_ATTRIBUTES_EXTENDED[0]) == 0) {
				readStyles(n);
			}
		}
	}




	/**
	 * Converts each child element to an entity and adds it to dwg; with dwg null, an entity is
	 * stored as a block named by its id. styles holds the enclosing group inserts, outermost
	 * first, and is null at top level. Returns true when at least one entity was accepted, which
	 * lets an empty group be dropped.
	 */
	private boolean readEntities(Node parent, E_Dwg dwg, Object[] styles)
	{
		Node n;
		boolean ok;

		ok = false;

		for (n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name;

			name = n.getNodeName();

			// Names starting with '#' are text, comment and similar DOM nodes; title, desc, style
			// and defs carry no geometry here.
			if (name.startsWith("#")) continue;
			if (name.compareTo("title") == 0) continue;
			if (name.compareTo("desc") == 0) continue;
			if (name.compareTo(STYLE_ATTRIBUTES[0]) == 0) continue;
			if (name.compareTo("defs") == 0) continue;

			{
				E_Ntt item = null;
				String[] attrs;

				// Walks the attribute tables in a fixed order until one's first entry equals the
				// element name; attrs ends as null when none matches.
				for (attrs = LINE_ATTRIBUTES;
						name.compareTo(attrs[0]) != 0;)
				{
					if (attrs == LINE_ATTRIBUTES) attrs = POLYLINE_ATTRIBUTES;
					else if (attrs == POLYLINE_ATTRIBUTES) attrs = POLYGON_ATTRIBUTES;
					else if (attrs == POLYGON_ATTRIBUTES) attrs = RECT_ATTRIBUTES;
					else if (attrs == RECT_ATTRIBUTES) attrs = CIRCLE_ATTRIBUTES;
					else if (attrs == CIRCLE_ATTRIBUTES) attrs = ELLIPSE_ATTRIBUTES;
					else if (attrs == ELLIPSE_ATTRIBUTES) attrs = PATH_ATTRIBUTES;
					else if (attrs == PATH_ATTRIBUTES) attrs = TEXT_ATTRIBUTES;
					else if (attrs == TEXT_ATTRIBUTES) attrs = GROUP_ATTRIBUTES_EXTENDED;
					else if (attrs == GROUP_ATTRIBUTES_EXTENDED) attrs = USE_ATTRIBUTES;
					else {
						attrs = null;
						break;
					}
				}

				if (attrs == null) {
					showInvalidElement(name);
					continue;
				}

				SvgInsertParser ip = null;

				if (attrs == LINE_ATTRIBUTES) {
					item = new E_Line(0,0,0, 0,0,0);
				} else if (attrs == POLYLINE_ATTRIBUTES) {
					item = new E_Polyline(vertices);
				} else if (attrs == POLYGON_ATTRIBUTES) {
					item = new E_Polygon(vertices);
				} else if (attrs == RECT_ATTRIBUTES) {
					item = new E_Polygon(vertices);
				} else if (attrs == CIRCLE_ATTRIBUTES) {
					item = new E_Ellipse(0,0,0, null,0,0,0);
				} else if (attrs == ELLIPSE_ATTRIBUTES) {
					item = new E_Ellipse(0,0,0, null,0,0,0);
				} else if (attrs == PATH_ATTRIBUTES) {
					item = new E_Insert(null, 0,0,0,null,1,0);
					ip = new SvgInsertParser(this, (E_Insert) item);
				} else if (attrs == TEXT_ATTRIBUTES) {
					String s;

					s = n.getTextContent().trim();
					if (s == null || s.isEmpty()) continue;

					item = new E_Text(s, 0,0,0, null,0,0,0);
				} else {
					item = new E_Insert(null, 0,0,0,null,1,0);
				}

				// Inside a group, colour, linetype, fill and font default to BYINSERT so that they
				// follow the enclosing insert.
				if (styles != null) {
					item.setNttColor(E_NttColor.BYINSERT);
					item.setLinetype(E_Linetype.BYINSERT);
					item.setFilltype(E_Filltype.BYINSERT);
					item.setTextFont(E_TextFont.BYINSERT);
				}

				this.styles.beginLayer(styles, (E_NttLayer) null);

				{
					int i;

					// Index i selects the meaning of each attribute in the table. The cases per
					// element type are coordinates first, then transform, layer name, and a value
					// parsed as a whole style property; any later index is applied as one named
					// style property.
					for (i = 1; i < attrs.length; ++i) {	//for each attribute
						String a;

						a = getNonEmptyAttribute(n, attrs[i]);

						if (a != null) {
							if (attrs == LINE_ATTRIBUTES) {
								switch (i) {
								case 1: ((E_Line) item).getP1().setX(toX(a, 0)); break;
								case 2: ((E_Line) item).getP1().setY(toY(a, 0)); break;
								case 3: ((E_Line) item).getP2().setX(toX(a, 0)); break;
								case 4: ((E_Line) item).getP2().setY(toY(a, 0)); break;
								case 5: applyTransform(name, attrs[i], a, item); break;
								case 6: this.styles.applyLayerByName(a, item); break;
								case 7: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == POLYLINE_ATTRIBUTES || attrs == POLYGON_ATTRIBUTES) {
								switch (i) {
								case 1:
									{
										E_Vt[] polyline;

										// A two-vertex list becomes a plain line built from its
										// two points; three or more vertices keep the polyline or
										// polygon.
										polyline = strToVts(a, 2, -1,-1);

										if (polyline.length >= 3) {
											((E_Polyline) item).setVts(polyline);
										} else {
											item = new E_Line(polyline[0], polyline[1]);
										}

										break;
									}

								case 2: applyTransform(name, attrs[i], a, item); break;
								case 3: this.styles.applyLayerByName(a, item); break;
								case 4: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == RECT_ATTRIBUTES) {
								switch (i) {
								case 1: case 2: case 3: case 4: case 5: case 6:
									{
										double v;
										E_Vt vt;

										// Indices 1–6 fill the three rect vertices in pairs,
										// (i-1)/2 giving slots 0,0,1,1,2,2. Only index 2 is
										// mirrored, so slot 0 holds the corner (x, -y), slot 1
										// holds width and height and slot 2 holds the two corner
										// radii, as toRoundedHatch expects.
										v = i == 2 ? toY(a, 0) : toX(a, 0);
										vt = ((E_Polygon) item).getVts()[(i - 1)/2];

										if (i%2 == 1) {
											vt.setX(v);
										} else {
											vt.setY(v);
										}

										break;
									}
								// The rect is built into its final polygon or hatch before the
								// transform, so the transform acts on the real outline and not on
								// the size and radius slots.
								case 7:
									item = toRoundedHatch((E_Polygon) item);
									applyTransform(name, attrs[i], a, item);

									break;
								case 8: this.styles.applyLayerByName(a, item); break;
								case 9: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == CIRCLE_ATTRIBUTES) {
								switch (i) {
								case 1: ((E_Ellipse) item).getCenter().setX(toX(a, 0)); break;
								case 2: ((E_Ellipse) item).getCenter().setY(toY(a, 0)); break;
								case 3: ((E_Ellipse) item).setRadius(toX(a, 0)); break;
								case 4: applyTransform(name, attrs[i], a, item); break;
								case 5: this.styles.applyLayerByName(a, item); break;
								case 6: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == ELLIPSE_ATTRIBUTES) {
								switch (i) {
								case 1: ((E_Ellipse) item).getCenter().setX(toX(a, 0)); break;
								case 2: ((E_Ellipse) item).getCenter().setY(toY(a, 0)); break;
								case 3: ((E_Ellipse) item).setRadiusX(toX(a, 0)); break;
								case 4: ((E_Ellipse) item).setRadiusY(toX(a, 0)); break;
								case 5: applyTransform(name, attrs[i], a, item); break;
								case 6: this.styles.applyLayerByName(a, item); break;
								case 7: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == PATH_ATTRIBUTES) {
								switch (i) {
								case 1: ip.insert(name, attrs[i], a); break;
								case 2: applyTransform(name, attrs[i], a, ip); break;
								case 3: this.styles.applyLayerByName(a, item); break;
								case 4: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else if (attrs == TEXT_ATTRIBUTES) {
								switch (i) {
								case 1: ((E_Text) item).getPosition().setX(toX(a, 0)); break;
								case 2: ((E_Text) item).getPosition().setY(toY(a, 0)); break;

								// Text anchor values map to 1 for middle, 2 for end and 0 for
								// anything else.
								case 3:
									((E_Text) item).setAnchor(a.compareToIgnoreCase("middle") == 0 ? 1
											: a.compareToIgnoreCase("end") == 0 ? 2
											: 0);
									break;

								case 4: applyTransform(name, attrs[i], a, item); break;
								case 5: this.styles.applyLayerByName(a, item); break;
								case 6: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							} else {	//insert
								switch (i) {
								case 1:
									{
										String s;
										E_Block block;

										// The first character of the reference is dropped before
										// the block lookup, so "#arrow" looks up "arrow"; a
										// one-character value finds nothing.
										s = a.length() > 1 ? a.substring(1) : null;
										block = s != null ? items.getBlock(s) : null;

										if (block != null) {
											((E_Insert) item).setBlock(block);
										} else {
											showError("Block not found: " + a);
										}

										break;
									}

								case 2: ((E_Insert) item).setOriginX(toX(a, 0)); break;
								case 3: ((E_Insert) item).setOriginY(toY(a, 0)); break;
								case 4: applyTransform(name, attrs[i], a, item); break;
								case 5: this.styles.applyLayerByName(a, item); break;
								case 6: this.styles.applyStyleProperty(styles, item, a,  null); break;
								default:this.styles.applyStyleProperty(styles, item, attrs[i], a); break;
								}
							}
						}
					}
				}

				this.styles.applyLayerByType(styles, item, attrs == RECT_ATTRIBUTES);
				this.styles.applyInheritedStyle(styles, item);

				boolean entity_ok;
				entity_ok = true;

				// A group's children are read into the insert's own drawing with this insert
				// appended to the style chain. A path with nothing parsed is dropped. A rect still
				// a three-vertex polygon, because it had no transform, is converted here.
				if (attrs == GROUP_ATTRIBUTES_EXTENDED) {
					entity_ok = readEntities(n, ((E_Insert) item).getAttributes(), XArrays.add(styles, item));
				} else if (attrs == PATH_ATTRIBUTES) {
					entity_ok = !ip.hasNoAttributes();
					if (!entity_ok) continue;
				} else if ((attrs == RECT_ATTRIBUTES)
					&& (item.type == 4)
					&& ((E_Polygon) item).getVts().length == 3)
				{
					item = toRoundedHatch((E_Polygon) item);
				}

				if (!entity_ok) continue;

				// Any accepted element marks the call as successful, even when the defs branch
				// below stores nothing.
				ok = true;

				{
					E_Hatch hatch;
					E_Dwg hpath;

					hatch = null;
					hpath = null;

					// The switch decides the hatch. Type 0 uses default only when it came from a
					// path, and default builds a hatch when a fill type resolves. Types 1 and 512
					// never get one. For 256, the item is already a hatch; without a fill it is
					// exploded into an outline drawing that is added in its place.
					switch (item.type) {
					case 0:
						if (attrs != PATH_ATTRIBUTES) break;
					default:
						if (E_Ntt.getProperty(E_Filltype.class, styles, item) != null) hatch = toHatch(item);
						break;

					case 1:
					case 512:
						break;

					case 256:
						hatch = (E_Hatch) item;

						if (E_Ntt.getProperty(E_Filltype.class, styles, item) == null) {
							hpath = hatch.createNtts(E_Multiple.EXPLODE_UTILIZATION, null, null, new E_Dwg());
						}

						break;
					}

					// With a target drawing the entity is added directly. Otherwise, as in defs,
					// it is kept only when its id is non-empty and not yet a block name.
					if (dwg != null) {
						addEntity(attrs, item, ip, hatch, hpath, dwg);
						continue;
					}

					name = ((Element) n).getAttribute("id");
					if (name.isEmpty()) continue;

					{
						E_Block block;
						block = items.getBlock(name);

						if (block != null) {
							showExistingItemName(block);
							continue;
						}

						block = new E_Block(name);
						addEntity(attrs, item, ip, hatch, hpath, block);
						items.add(block);
					}
				}
			}	//end of scope
		}

		return ok;
	}




	/**
	 * Only one form of the entity is added: the exploded hatch outline, the hatch, the path's
	 * exported entities, a group's contents when the target is a block, or the item itself.
	 */
	private static void addEntity(final String[] attrs, E_Ntt item, SvgInsertParser ip,
		E_Hatch hatch, E_Dwg hatch_path,
		E_Dwg dwg)
	{
			if (hatch != null) {
				if (hatch_path != null) {
					dwg.add(hatch_path);
				} else {
					dwg.add(new E_Ntt[]{hatch});
				}
			} else if (attrs == PATH_ATTRIBUTES) {
				ip.exportTo(dwg);
			} else if (item.type == 0 && dwg instanceof E_Block) {
				dwg.add(((E_Insert) item).getAttributes());
			} else {
				dwg.add(new E_Ntt[]{item});
			}
	}




	/**
	 * Horizontal lengths, including radii, are measured against the paper width.
	 */
	public double toX(String a, double defval){return strToLength(a, 9.0, 9.0, paper.getWidth(), defval);}
	/**
	 * Negated so that SVG's downward y maps onto the drawing's upward axis.
	 */
	private double toY(String a, double defval){return -strToLength(a, 9.0, 9.0, paper.getHeight(), defval);}




	/**
	 * Parses a transform list such as "translate(10,20) rotate(30)" into one matrix. A bad
	 * function name, a missing parenthesis, bad numbers or a value with no function at all leave
	 * tm null, report the error and apply nothing. A path parser receives the matrix through
	 * transform2, any other item through transform.
	 */
	private void applyTransform(String elementName, String attrName, String value, Object item)
	{
		E_Mt tm, trans;
		final double[] r = new double[6];
		StringParser sp;

		tm = trans = null;

		sp = new StringParser(value, new char[] {});

		while (true) {
			{
				String key;
				Character op;

				key = sp.nextLiteralString();
				if (key == null) break;

				op = sp.nextChar();
				if (op == null || op.charValue() != '(') {
					tm = null;
					break;
				}

				// The first function writes tm directly. Before each later one, the product so far
				// is saved into trans, tm is overwritten with the new function, and multiply
				// combines the two again.
				if (tm == null) {
					tm = new E_Mt();
				} else if (trans == null) {
					trans = new E_Mt(tm);
				} else {
					trans.setElems(tm);
				}

				if (key.compareTo("matrix") == 0) {
					if (!parseNumbers(sp, r.length, r.length, r)) {
						tm = null;
						break;
					}

					// SVG matrix(a,b,c,d,e,f) is stored with b, c and f negated, which is the same
					// mapping seen through the y mirror.
					tm.setElems(
						  r[0], -r[1], 0,0,
						 -r[2],  r[3], 0,0,
						     0,      0, 1,0,
						  r[4], -r[5], 0,1);

					// The z diagonal is set from tm.getScale(0) and not left at 1.
					tm.setElem(2, 2, tm.getScale(0));

				} else if (key.compareTo("translate") == 0 || key.compareTo("scale") == 0) {
					// Cleared first because parseNumbers keeps old slot values for missing
					// arguments, so translate(5) gets ty 0.
					r[1] = 0;

					if (!parseNumbers(sp, 2, 1, r)) {
						tm = null;
						break;
					}

					if (key.compareTo("translate") == 0) {
						tm.setToTranslation(r[0], -r[1], 0);
					} else {
						// A zero second value gives uniform scaling, as in scale(2) becoming 2,2;
						// z is scaled by the x factor.
						if (r[1] == 0) r[1] = r[0];

						tm.setElems(
							    r[0], 0, 0,0,
							       0, r[1], 0,0,
							       0, 0, r[0], 0,
							       0, 0, 0, 1);
					}
				} else if (key.compareTo("rotate") == 0) {
					{
						r[2] = 0;
						r[1] = 0;
						if (!parseNumbers(sp, 3, 1, r)) {
							tm = null;
							break;
						}
					}

					// The angle is negated below because of the y mirror: rotate(90) passes -π/2.
					// The optional centre's y is negated too.
					r[0] = Math.toRadians(r[0]);	//degrees to radians

					if (r[1] == 0 && r[2] == 0) {
						tm.setToTransform(0, 1,false, -r[0]);
					} else {
						tm.setToTransform(0,r[1],-r[2],0, 1, false, -r[0]);
					}
				} else if (key.compareTo("skewX") == 0 || key.compareTo("skewY") == 0) {
					if (!parseNumbers(sp, 1, 1, r)) {
						tm = null;
						break;
					}

					// The shear factor is tan of the negated angle: skewX(45) puts -1 in the
					// x-shear slot and skewY the y-shear slot.
					r[2] = Math.tan(Math.toRadians(-r[0]));	//degrees, clockwise
					r[0] = r[1] = 0;

					if (key.compareTo("skewX") == 0) {
						r[0] = r[2];
					} else {
						r[1] = r[2];
					}

					tm.setElems(
						   1, r[1], 0,0,
						r[0],    1,  0,0,
						   0,    0,  1,0,
						   0,    0,  0,1);
				} else {
					tm = null;
					break;
				}

				{
					Character p;

					// Each function must close with ')'; parseNumbers stops before it and leaves
					// it for this check.
					p = sp.nextChar();
					if (p == null || p.charValue() != ')') {
						tm = null;
						break;
					}
				}

				if (trans != null) {
					tm.multiply(trans);
				}
			}	//end scope
		}	//end of while-true loop

		if (tm == null) {
			showError("Invalid attribute '" + elementName + "." + attrName +"':\n" + value);
			return;
		}

		if (item instanceof SvgInsertParser) {
			((SvgInsertParser) item).transform2(tm);
		} else {
			((E_Ntt) item).transform(tm);
		}
	}




	/**
	 * Reads up to max_args numbers into r and succeeds only when at least n were read. Slots not
	 * reached keep their earlier values. A token that does not parse as a double fails at once.
	 */
	private static boolean parseNumbers(StringParser sp, int max_args, int n, double[] r)
	{
		int i;
		i = 0;

		for (; i < max_args; ++i) {
			String arg;

			{
				// Between numbers the parser advances, stops at ')', and skips one comma, so both
				// "1,2" and "1 2" are accepted.
				if (i > 0) {
					if (!sp.moveToNextPosition()) {
						break;
					}

					{
						char c;

						c = sp.currentChar();
						if (c == ')') break;

						if (c == ',') {
							if (!sp.skip(1)) break;
						}
					}
				}

				arg = sp.nextSubstring(true, new char[] {',', ')'});
				if (arg == null || arg.isEmpty()) break;

				try {
					r[i] = Double.parseDouble(arg);
				} catch (Exception ex) {
					return false;
				}
			}
		}

		if (i < n) return false;

		return true;
	}




	/**
	 * vt[0] is the top-left corner, vt[1] holds width and height and vt[2] the radii. A zero
	 * radius takes the other's value. With both zero, a plain four-corner polygon is returned.
	 * Otherwise four quarter arcs make a hatch outline.
	 */
	private E_Ntt toRoundedHatch(E_Polygon polygon)
	{
		final E_Vt[] vt = polygon.getVts();

		double
			x0,y0, w,h,	rx,ry;

		x0 = vt[0].getX();	y0 = vt[0].getY();

		w = vt[1].getX();	h = vt[1].getY();
		rx = vt[2].getX();	ry = vt[2].getY();

		if (rx == 0) {
			rx = ry;
		} else if (ry == 0) {
			ry = rx;
		}

		// Corners run down the left edge first, since y0-h lies below y0 in the mirrored frame.
		if (rx == 0) {	//rectangle
			polygon.setVts(new E_Vt[] {
				new E_Vt(x0,y0, 0),
				new E_Vt(x0,y0-h, 0),
				new E_Vt(x0+w,y0-h, 0),
				new E_Vt(x0+w,y0, 0),
			});

			return polygon;
		}

		double pi2;
		pi2 = Math.PI/2;

		{
			double rx2;
			rx2 = w/2;

			// Radii are clamped to half the side. For example, w 100, h 40, rx 30, ry 0 gives ry
			// 30, clamped to 20, while rx stays 30.
			if (rx > rx2) rx = rx2;
		}

		{
			double ry2;
			ry2 = h/2;

			if (ry > ry2) ry = ry2;
		}

		E_Path path;
		path = new E_Path();

		// Quarter arcs around the corner centres, starting at 90°, 180°, 270° and 0°, trace
		// top-left, bottom-left, bottom-right, then top-right.
		path.arcTo(x0 + rx, y0 - ry, rx, ry, 0, pi2, pi2);
		path.arcTo(x0 + rx, y0-h + ry, rx, ry, 0, 2*pi2, pi2);
		path.arcTo(x0+w - rx, y0-h + ry, rx, ry, 0, -pi2, pi2);
		path.arcTo(x0+w - rx, y0 - ry, rx, ry, 0, 0, pi2);

		{
			E_Hatch hatch;
			hatch = new E_Hatch(path);
			hatch.setProperties(polygon);
			return hatch;
		}
	}




	/**
	 * Returns null when no boundary is accepted. A non-insert becomes a single boundary. A path
	 * insert holds one sub-insert per subpath, and each subpath becomes a boundary; the first
	 * creates the hatch and later ones are added. Boundaries rejected with
	 * IllegalArgumentException are skipped.
	 */
	private static E_Hatch toHatch(E_Ntt item)
	{
		E_Hatch hatch;
		hatch = null;

		if (item.type != 0) {
			E_Path p;
			p = new E_Path();
			appendPath(-1, item, p);

			try {
				hatch = new E_Hatch(p);	//or throw an IAE
			} catch (IllegalArgumentException ex) {}
		} else {	//from path, union
			{
				E_Path p;
				p = null;

				{
					E_Dwg src;
					src = ((E_Insert) item).getAttributes();

					{
						E_Dwg sub;
						int i, size;

						size = src.size();

						// The same E_Path object is cleared and refilled for each subpath.
						for (i = 0; i < size; ++i) {
							if (p == null) {
								p = new E_Path();
							} else {
								p.clear();
							}

							sub = ((E_Insert) src.get(i)).getAttributes();

							{
								int a, asize;
								asize = sub.size();

								for (a = 0; a < asize; ++a) {
									// Passing the child index makes only the first segment start
									// the path, so the rest continue from the previous end point.
									appendPath(a, sub.get(a), p);
								}
							}

							{
								try {
									if (hatch == null) {
										hatch = new E_Hatch(p);
									} else {
										hatch.addBoundary(p);
									}
								} catch (IllegalArgumentException ex) {}
							}
						}
					}
				}
			}
		}

		if (hatch != null) {
			hatch.setProperties(item);
		}

		return hatch;
	}




	/**
	 * Appends one entity's outline to path. An index at or below zero starts a new subpath at the
	 * first vertex. Types 2 and 4 add straight segments; other vertex types add Bézier segments.
	 * Ellipses add a full turn and arcs their own sweep.
	 */
	private static void appendPath(int i, E_Ntt attr, E_Path path)
	{
		switch (attr.type) {
		default:
			{
				E_Vt[] vt;

				vt = ((E_Polyline) attr).getVts();

				if (i <= 0) path.startFrom(vt[0].getX(), vt[0].getY());

				switch (attr.type) {
				case 2:
				case 4:
					path.lineTo(vt, 1, vt.length-1);
					break;

				default:
					path.bezierTo(vt, 1, vt.length-1);
					break;
				}
			}

			break;

		case 1:
			// A line is skipped when it stands alone (index -1), as it encloses no area; inside a
			// subpath only its end point is added after the start.
			if (i < 0) break;

			{
				E_Vt vt;

				vt = ((E_Line) attr).getP1();
				if (i == 0) path.startFrom(vt.getX(), vt.getY());

				{
					vt = ((E_Line) attr).getP2();
					path.lineTo(new double[] {vt.getX(), vt.getY()});
				}
			}

			break;

		case 64:
			{
				E_Vt center;

				center = ((E_Ellipse) attr).getCenter();

				path.arcTo(center.getX(), center.getY(),
					((E_Ellipse) attr).getRadiusX(), ((E_Ellipse) attr).getRadiusY(),
					((E_Ellipse) attr).getRotation(),
					0, 2*Math.PI);
			}

			break;

		case 128:
			{
				E_Vt center;

				center = ((E_Arc) attr).getCenter();

				path.arcTo(center.getX(), center.getY(),
					((E_Arc) attr).getRadiusX(), ((E_Arc) attr).getRadiusY(),
					((E_Arc) attr).getRotation(),
					((E_Arc) attr).getAngleStart(), ((E_Arc) attr).getAngle());
			}

			break;
		}
	}

}
