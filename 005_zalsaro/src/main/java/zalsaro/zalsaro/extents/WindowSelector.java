package zalsaro.zalsaro.extents;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Hatch;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiline;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_PatternLine;
import zalsaro.zalsaro.drawing.E_Polygon;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_TextMetrics;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * This class is able to select entities from a drawing and add them to another.
 * <p>
 * The selection area is either a window given by two corners or a polygon
 * given by its points. Every entity is tested by the segments it is made of.
 **/
public class WindowSelector {
  
  private boolean skipFrozen;
  private boolean skipLocked;
  private boolean approximate;
  
  private E_Parameters parameters;
  private Double tolerance;
  
  /**
   * true accepts an entity only when it lies wholly in the area; false accepts any entity that
   * touches it.
   */
  private boolean inside;
  private E_Vt corner1, corner2;
  /**
   * probeLines[j] is always paired with boundaryEdges[j], so both arrays have the same length.
   */
  private E_Line[] probeLines, boundaryEdges;
  
  private E_Dwg scratchDwg, hatchSegments;
  private E_PatternLine selectionPattern;

  /**
   * Constructor.
   * @param approximate If to simplify curves and arcs when determining
   *                    <i>selectable</i> state.
   * @param parameters The graphic parameters.
   * @param tolerance Optional (only for selecting inside hatches).
   **/
  public WindowSelector(boolean skipFrozen, boolean skipLocked,
                        boolean approximate, E_Parameters parameters, Double tolerance) {
    this.skipFrozen = skipFrozen;
    this.skipLocked = skipLocked;
    this.approximate = approximate;
    this.parameters = parameters;
    this.tolerance = tolerance;
    this.hatchSegments = this.scratchDwg = null;
    this.selectionPattern = null;
  }

  public void setArea(boolean inside, E_Vt corner1, E_Vt corner2, E_Vt[] segments) {
    this.inside = inside;
    this.corner1 = corner1;
    this.corner2 = corner2;

    // A non-null corner1 selects the window. corner2 must then be non-null, and segments is
    // ignored.
    if(corner1 != null) {
      // window
      // create boundaryEdges
      boundaryEdges = new E_Line[] {
        new E_Line(corner1.getX(), corner1.getY(), 0.0,
                   corner2.getX(), corner1.getY(), 0.0), // bottom
        new E_Line(corner2.getX(), corner1.getY(), 0.0,
                   corner2.getX(), corner2.getY(), 0.0), // right
        new E_Line(corner2.getX(), corner2.getY(), 0.0,
                   corner1.getX(), corner2.getY(), 0.0), // top
        new E_Line(corner1.getX(), corner2.getY(), 0.0,
                   corner1.getX(), corner1.getY(), 0.0)  // left
      };
      // one probe line per edge, created on first use
      probeLines = new E_Line[boundaryEdges.length];
      return;
    }

    // polygon
    int len = segments.length;
    // Two points form a single segment, and a closing edge would repeat it, so only one edge is
    // built. With one edge, segmentHit has no pair of edges to enclose a segment, so only
    // crossings count.
    if(len == 2) {
      if(inside)
        throw new IllegalArgumentException("segments.length==2 and inside==true");
      // entity is always 'not inside' boundaries
      len = 1;
    } else if(len < 2) {
      throw new IllegalArgumentException("segments.length<2");
    }
    probeLines = new E_Line[len];

    // prepare segments of boundary to intersect with
    boundaryEdges = new E_Line[probeLines.length];
    // Edge i runs from point i to point i+1, and the last edge closes back to point 0. When len
    // was reduced to 1, the wrap is never reached.
    for(int i = 0; ; i++) {
      boundaryEdges[i] = new E_Line(segments[i],
                                    segments[(i + 1 == segments.length ? 0 : i + 1)]);
      if(i + 1 == boundaryEdges.length)
        break;
    }

  }

  /**
   * Tests the entities of a drawing against the selection area.
   * @param ents Entities to scan.
   * @param viewTransformation May be null.
   * @param blockDrawings The inserts enclosing the scanned entities.
   * @param attributeMode 1 skips attributes, -1 tests attribute values and skips
   *                      hidden attributes, 0 tests attribute tags.
   * @param xEnt Optional; if given, every hit entity is added to it and all
   *             entities are scanned.
   * @return Without <code>xEnt</code>, the hit state of the first entity whose
   *         hit state differs from the inside mode; otherwise the inside mode.
   **/
  public boolean selectFrom(E_Dwg ents, E_Mt viewTransformation,
                            Object[] blockDrawings, int attributeMode,
                            E_Dwg xEnt) {
    boolean hit;
    E_Polyline p;
    E_Mt tmp_TrMt = null;
    E_Dwg tmp_xDwg = null;
    E_TextMetrics tmpTextMetrics = null;

    // go through entities
    int eNum = ents.size();
    E_Ntt n;
    for(int i = 0; i < eNum; i++) {
      n = ents.get(i);

      // check protected
      if(skipFrozen && n.isFrozen() || skipLocked && n.isLocked()) {
        continue;
      }

      switch(n.type) {
        case 1: { // line
          E_Line li;
          if(viewTransformation == null) {
            li = (E_Line) n;
          } else {
            li = new E_Line((E_Line) n);
            li.transform(viewTransformation);
          }

          hit = segmentHit(li.getP1(), li.getP2());

          break;
        }

        case 0: { // insert
          if(tmp_TrMt == null) {
            tmp_TrMt = new E_Mt();
          }
          ((E_Insert) n).getViewTransformation(true, tmp_TrMt);
          if(viewTransformation != null) {
            tmp_TrMt.multiply(viewTransformation);
          }

          // The chain grows by one insert per nesting level and is passed on to the font lookup of
          // texts inside the block.
          Object[] insertChain = XArrays.add(blockDrawings, n);

          // first all inner entities
          hit = selectFrom(((E_Insert) n).getBlock(), tmp_TrMt,
                           insertChain, 1, null);
          // then attributes if not found yet
          if(!(hit ^ inside)) {
            // Attributes are tested only while the block's result still equals the inside mode,
            // meaning it is undecided. Mode -1 tests values and skips hidden ones.
            hit = selectFrom(((E_Insert) n).getAttributes(), tmp_TrMt,
                             insertChain, -1, null);
          }

          break;
        }

        case 256: { // hatch
          // One scratch drawing serves every hatch and dimension of this call. It is cleared after
          // each use so entities do not pile up.
          tmp_xDwg = E_Dwg.getDwg(tmp_xDwg);
          if(approximate) {
            ((E_Hatch) n).createNtts(E_Multiple.FAST_SELECT_UTILIZATION, null, null, tmp_xDwg);
            hit = selectFrom(tmp_xDwg, viewTransformation, null, 0, null);
          } else {
            if(tmp_TrMt == null) {
              tmp_TrMt = new E_Mt();
            }
            ((E_Hatch) n).getViewTransformation(true, tmp_TrMt);
            ((E_Hatch) n).createNtts(E_Multiple.SELECT_UTILIZATION,
                                     null, tmp_TrMt, tmp_xDwg);
            hit = selectFrom(tmp_xDwg, viewTransformation, null, 0, null);

            // The outline alone did not hit. In crossing mode with a tolerance, the hatch's filled
            // interior can still hit.
            if(!hit && !inside && tolerance != null) {
              // find which bands are inside
              hit = hatchHits((E_Hatch) n, tmp_TrMt, viewTransformation, tmp_xDwg);
            }
          }
          tmp_xDwg.clear();
          break;
        }

        case 2048: { // dimension
          tmp_xDwg = E_Dwg.getDwg(tmp_xDwg);
          // create the entities of this dimension and test if selected
          ((E_Dim) n).createNtts(approximate ? E_Multiple.FAST_SELECT_UTILIZATION : E_Multiple.SELECT_UTILIZATION,
                                 parameters, null, tmp_xDwg);
          hit = selectFrom(tmp_xDwg, viewTransformation, null, 0, null);
          tmp_xDwg.clear();
          break;
        }

        case 512:   // text
        case 1024: { // attribute
          if(n.type == 1024) {
            if(attributeMode > 0 || attributeMode < 0 && ((E_Attrib) n).isHidden()) {
              continue;

            }
          }

          String text;
          if(n.type == 512) {
            text = ((E_Text) n).getValue();

          } else {
            if(attributeMode < 0) {
              text = ((E_Attrib) n).getValue();
            } else {
              text = ((E_Attrib) n).getTag();
            }
          }

          if(tmpTextMetrics == null) {
            tmpTextMetrics = new E_TextMetrics();
          }
          E_TextFont.createFont(blockDrawings, parameters,
                                (E_Text) n, text,
                                viewTransformation, null,
                                tmpTextMetrics);

          // test the edges of the text box
          hit = segmentHit(tmpTextMetrics.left[1], tmpTextMetrics.right[1]);
          // Further edges are tested only while the result equals the inside mode. The first
          // differing edge decides the text.
          if(!(hit ^ inside)) {
            hit = segmentHit(tmpTextMetrics.left[0], tmpTextMetrics.left[2]);
            if(!(hit ^ inside)) {
              hit = segmentHit(tmpTextMetrics.left[0], tmpTextMetrics.right[0]);
              if(!(hit ^ inside)) {
                hit = segmentHit(tmpTextMetrics.left[2], tmpTextMetrics.right[2]);
                if(!(hit ^ inside)) {
                  hit = segmentHit(tmpTextMetrics.right[0], tmpTextMetrics.right[2]);
                }
              }
            }
          }
          break;
        }

        case 2: // polyline
        case 4: // polygon
        default: { // multiline
          if(n.type == 4) {
            // With a view transformation, a copy is transformed, which leaves the drawing's entity
            // unchanged.
            if(viewTransformation == null) {
              p = (E_Polyline) n;
            } else {
              p = new E_Polygon((E_Polygon) n);
            }

          } else if(n.type == 2) {
            if(viewTransformation == null) {
              p = (E_Polyline) n;
            } else {
              p = new E_Polyline((E_Polyline) n);
            }

          } else {
            p = ((E_Multiline) n).createPolyline(!approximate, null);
          }

          if(viewTransformation != null) {
            p.transform(viewTransformation);
          }

          // test each segment of the polyline, a polygon with its closing segment first
          E_Vt[] polyLine_vts = p.getVts();
          int n1 = 0, n2 = polyLine_vts.length - 1;
          if(p.type == 4) {
            // Starting at -1 makes the first segment run from the last vertex to vertex 0. For
            // example, 4 vertices give 3-0, 0-1, 1-2, 2-3.
            n1 -= 1;
          }
          while(true) {
            hit = segmentHit(polyLine_vts[n1 < 0 ? n2 : n1], polyLine_vts[n1 + 1]);
            // The first segment whose result differs from the inside mode decides the entity.
            if(hit ^ inside) {
              break;
            }
            if(++n1 >= n2) {
              break;
            }
          }
          break;
        }
      }

      // With xEnt, every entity is scanned and collected by its own hit state, whatever the mode.
      if(xEnt != null) {
        // collect the hit entities
        if(hit) {
          xEnt.add(new E_Ntt[] { n });
        }
      } else
      if(hit ^ inside) {
        // found (not) in a window, done!
        return( hit );
      }

    }

    // No entity differed from the mode, or all were collected, so the mode itself is the result.
    return( inside );
  }

  /**
   * Tests whether a band of the selection pattern filling the hatch
   * lies in the selection area and inside the hatch boundaries.
   **/
  private boolean hatchHits(E_Hatch h, E_Mt patternTransformation,
      E_Mt viewTransformation, E_Dwg boundaries) {
    if(selectionPattern == null)
      selectionPattern = E_PatternLine.createSelectionPL(parameters, tolerance);

    E_PatternLine[] bands = new E_PatternLine[] { selectionPattern };
    // A hatch that the selection pattern cannot fill has no bands to test.
    if(!NttRenderer.canFillPattern(h, 1.0, bands)) {
      return( false );
    }

    scratchDwg = E_Dwg.getDwg(scratchDwg);
    for(E_PatternLine band : bands) {
      band.fillRect(h, 0.0, 1.0,
                    patternTransformation, scratchDwg);
    }

    // check each segment if outside/inside
    inside = true;
    // inside is true only for this call, so that only band segments lying wholly in the selection
    // area are collected. It is reset to false because this method is reached only in crossing
    // mode.
    selectFrom(scratchDwg, viewTransformation, null, 0, hatchSegments = E_Dwg.getDwg(hatchSegments));
    inside = false;
    scratchDwg.clear();

    int len = hatchSegments.size();
    if(len == 0)
      return( false );

    // one selector per boundary polygon
    WindowSelector[] boundarySelectors = new WindowSelector[boundaries.size()];
    for(int i = 0; i < boundarySelectors.length; i++) {
      // Boundary selectors run in crossing mode, so a segment counts for a boundary when it
      // crosses the boundary or lies within it.
      boundarySelectors[i] = new WindowSelector(false, false, false, null, null);
      boundarySelectors[i].setArea(false, null, null,
                                   ((E_Polygon) boundaries.get(i)).getVts());
    }



    // Each band segment is tested alone. A boundary selector collects it into scratchDwg when it
    // hits.
    E_Dwg segmentDwg = new E_Dwg(1);
    // for each segment, count the boundaries it hits
    int i = 0, j, m;
    for( ; ; ) {
      segmentDwg.add(new E_Ntt[] { hatchSegments.get(i) });

      // Counting follows the even-odd rule, so nested boundaries alternate between filled area and
      // hole.
      m = 0;
      j = 0;
      do {
        // collects the segment if it hits this boundary
        boundarySelectors[j].selectFrom(segmentDwg, null, null, 0, scratchDwg);

        if(scratchDwg.size() > 0)
          m++;
        scratchDwg.clear();
      } while(++j < boundarySelectors.length);

      // an odd number of boundaries means a hit
      if(m % 2 == 1) {
        break;

      }
      segmentDwg.clear();
      if(++i >= len) {
        break;
      }
    }

    hatchSegments.clear();
    // i stays below len only when a segment broke out of the loop as a hit.
    return( i < len );
  }

  // tests a segment against the selection area
  private boolean segmentHit(E_Vt from, E_Vt to) {
    // several prerequisites before probing
    if(corner1 != null) {
      // In window inside mode, both endpoints in the window decide the result without probing.
      if(inside) {
        return( from.isInside(corner1, corner2) && to.isInside(corner1, corner2) );
      }

      // both points beyond the same side of the window
      int coor1 = from.compareX(corner1);
      // Both endpoints beyond the same side cannot touch the window. corner1 is checked for the
      // low side and corner2 for the high side, so corner1 must hold the smaller coordinates.
      if(coor1 < 0 && coor1 == to.compareX(corner1)) {
        return( false );
      }
      coor1 = from.compareY(corner1);
      if(coor1 < 0 && coor1 == to.compareY(corner1)) {
        return( false );
      }
      coor1 = from.compareX(corner2);
      if(coor1 > 0 && coor1 == to.compareX(corner2)) {
        return( false );
      }
      coor1 = from.compareY(corner2);
      if(coor1 > 0 && coor1 == to.compareY(corner2)) {
        return( false );
      }
    }

    int j = 0;

    // intersect the segment with each edge
    while(true) {
      // Probe lines are allocated once and then overwritten on later calls.
      if(probeLines[j] == null) {
        probeLines[j] = new E_Line(from, to);
      } else {
        probeLines[j].getP1().setCoordinates(from);
        probeLines[j].getP2().setCoordinates(to);
      }

      // A result of 2 counts as the segment crossing this edge.
      if(probeLines[j].intersects(boundaryEdges[j], false, null, null) == 2) {
        break;
      }

      if(++j >= probeLines.length) {
        break;
      }
    }

    // A crossing decides at once: a hit in crossing mode, not inside in inside mode.
    if(j < probeLines.length) {
      return( !inside );
    }

    // look for two edges met by the extended segment on opposite sides of it
    int i, k = boundaryEdges.length - 1;
    // This stage reads the parameters left by the probe loop, which tested every edge because none
    // was crossed. t below 0 lies before from, and t above 1 lies after to. For example, a segment
    // inside a window extends to the left edge at t<0 and to the right edge at t>1.
    for(i = 0; i < k; i++) {
      if(!isOutsideRange(boundaryEdges[i])) {
        double t1 = probeLines[i].intersects_getT();

        j = i + 1;
        do {
          if(!isOutsideRange(boundaryEdges[j])) {
            double t2 = probeLines[j].intersects_getT();

            if(t1 < 0 && t2 > 1 || t1 > 1 && t2 < 0) {
              break;
            }
          }
          j++;
        } while(j < boundaryEdges.length);
        if(j < boundaryEdges.length) {
          break;
        }
      }
    }

    // True when two edges enclose the segment without it crossing either.
    return( i < k );
  }

  private static boolean isOutsideRange(E_Line line) {
    double t;
    // NaN counts as not met. The edge itself is met only for t within 0 to 1.
    if(Double.isNaN(t = line.intersects_getT()) || t < 0 || t > 1) {
      return( true );
    }
    return( false );
  }
  
}
