package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.format.Element;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * A planar hatch: an outline path plus optional boundary paths, all stored relative to the hatch
 * origin. The bounding box is computed lazily and cached.
 */
public class E_Hatch extends E_PlanarNtt
   implements E_Multiline, E_Multiple, E_Storable {

   // instance properties:

   // the hatched path:
   private E_Dwg outline;

   // optional hatch boundaries (null while read as boundary of another hatch):
   private Object[] boundaries;

   // for bounds caching:
   private E_Vt minBounds;

   /**
    * A null minBounds marks the cache as stale for both corners, so minBounds and maxBounds must
    * always be cleared together.
    */
   private E_Vt maxBounds;

   // constructors:

   private E_Hatch(final E_Vt position, final E_Vt normal,
                   final E_Dwg path, final Object[] boundaries) {
      // Stores the given references without copying them. Used for the per-loop hatches in
      // createNtts and as the scratch element in write.
      super((short) 256);
      this.origin = position;
      this.normal = normal;
      this.outline = path;
      this.boundaries = boundaries;
      this.maxBounds = null;
      this.minBounds = null;
   }

   /**
    * Returns a deep copy of the specified source hatch entity.
    */
   public E_Hatch(final E_Hatch source) {

      super((short) 256, source);
      this.outline = source.outline.duplicate(null);

      // The source must not be a boundary still being read, because that one has null boundaries.
      // The cached bound vectors are shared, not copied.
      this.boundaries = new Object[source.boundaries.length];
      for (int i = 0; i < this.boundaries.length; i++) {
         this.boundaries[i] = ((E_Dwg) source.boundaries[i]).duplicate(null);
      }
      this.minBounds = source.minBounds;
      this.maxBounds = source.maxBounds;
   }

   /**
    * Hatch native entity constructor, using the specified path. The center
    * of the path is used as the origin of the constructed hatch in
    * the XY-plane.
    *
    * @throws IllegalArgumentException if the path is not valid.
    */
   public E_Hatch(final E_Path path) {

      super((short) 256, 0, 0, 0, null, 0, 1.0);

      // note, that the hatch should be centered around the origin:
      final E_Vt leftBottom = new E_Vt();
      final E_Vt rightTop = new E_Vt();
      // The origin becomes the centre of the path's bounding box. For example, a box from (0,0) to
      // (10,4) gives an origin of (5,2), and the outline is stored shifted by (-5,-2).
      path.getDwg().findBounds(null, false, null, leftBottom, rightTop);
      this.origin.setToMidpoint(leftBottom, rightTop);

      this.outline = duplicateTranslated(this.origin.getX(),
                                         this.origin.getY(), path);

      // clearCache also replaces the boundaries with an empty array. Calling it anywhere other
      // than a constructor would discard every boundary.
      clearCache();
   }

   public E_Hatch(final E_Vt origin, final E_Vt normal,
                  final double originX, final double originY,
                  final E_Path path) {

      super((short) 256, 0, 0, 0, normal, 0, 1.0);
      // The origin vector is copied, but the path is shifted by (-originX, -originY). That shift
      // is separate from the origin vector.
      this.origin.setCoordinates(origin);
      this.outline = duplicateTranslated(originX, originY, path);

      clearCache();
   }

   private void clearCache() {

      this.boundaries = new Object[0];
      this.minBounds = null;
      this.maxBounds = null;
   }

   // other methods:

   /**
    * Returns the position vector of this hatch. The position vector is
    * the origin of the local coordinate system of the hatch.
    */
   public E_Vt getPosition() {

      return this.origin;
   }

   // scale:

   public double getScale() {

      return scale;
   }

   public void setScale(final double scale) {

      super.setScale(scale);
   }

   // paths and boundaries:

   /**
    * Returns a path for the outline of this hatch.
    */
   public E_Path createPath() {

      return new E_Path(this.outline);
   }

   /**
    * Returns a path for the boundary with the specified index.
    */
   public E_Path createBoundaryPath(final int i) {

      // Valid indexes run from 0 to getBoundariesCount() - 1.
      return new E_Path((E_Dwg) this.boundaries[i]);
   }

   public int getBoundariesCount() {

      return this.boundaries.length;
   }

   /**
    * Adds a boundary, translated by the origin of this hatch.
    */
   public void addBoundary(final E_Path hole) {

      final E_Dwg dwg = duplicateTranslated(this.origin.getX(),
                                            this.origin.getY(), hole);
      // Boundaries count toward the bounding box in computeBounds, so the cache is dropped.
      this.boundaries = XArrays.add(this.boundaries, dwg);
      this.minBounds = null;
      this.maxBounds = null;
   }

   /**
    * Adds a boundary, translated by the specified origin.
    */
   public void addBoundary(
      final double originX, final double originY, final E_Path hole) {

      final E_Dwg dwg = duplicateTranslated(originX, originY, hole);
      this.boundaries = XArrays.add(this.boundaries, dwg);
      this.minBounds = null;
      this.maxBounds = null;
   }

   private static E_Dwg duplicateTranslated(
      final double originX, final double originY, final E_Path path) {

      if (!path.isValid()) {
         throw new IllegalArgumentException("path is not valid");
      }
      final E_Mt matrix;
      // With a zero offset the transform is skipped, but the path is still copied, so the caller's
      // drawing is never shared.
      if (originX == 0 && originY == 0) {
         matrix = null;
      } else {
         matrix = new E_Mt();
         matrix.setToTranslation(-originX, -originY, 0);
      }

      final E_Dwg dwg = path.getDwg().duplicate(null);
      if (matrix != null) {
         dwg.transform(matrix);
      }

      return dwg;
   }


   // other public methods:

   /**
    * Returns the X coordinate of the left-bottom point of the
    * bounding rectangle of this hatch.
    */
   public double getLeftBottomX() {

      if (this.minBounds == null) {
         computeBounds();
      }
      return this.minBounds.getX();
   }

   /**
    * Returns the Y coordinate of the left-bottom point of the
    * bounding rectangle of this hatch.
    */
   public double getLeftBottomY() {

      if (this.minBounds == null) {
         computeBounds();
      }
      return this.minBounds.getY();
   }

   /**
    * Returns the X coordinate of the right-top point of the
    * bounding rectangle of this hatch.
    */
   public double getRightTopX() {

      // Only minBounds is tested; this relies on both corners being set and cleared together.
      if (this.minBounds == null) {
         computeBounds();
      }
      return this.maxBounds.getX();
   }

   /**
    * Returns the Y coordinate of the right-top point of the
    * bounding rectangle of this hatch.
    */
   public double getRightTopY() {

      if (this.minBounds == null) {
         computeBounds();
      }
      return this.maxBounds.getY();
   }

   private void computeBounds() {

      this.minBounds = new E_Vt();
      this.maxBounds = new E_Vt();
      // The outline call passes true and the boundary calls pass false, so the boundaries are
      // folded into the range found for the outline.
      E_Vt.minMax(toVertices(this.outline, true), true, minBounds, maxBounds);
      for (final Object boundary : this.boundaries) {
         E_Vt.minMax(toVertices((E_Dwg) boundary, true), false, minBounds, maxBounds);
      }
   }

   /**
    * Compares this hatch entity to the specified object.
    */
   public boolean equals(final Object o) {

      // The casts depend on super.equals matching only hatch entities. Boundaries are compared in
      // order, so the same holes listed in a different order are not equal.
      if (super.equals(o)) {
         if (this.outline.equals(((E_Hatch) o).outline)) {
            if (this.boundaries.length == ((E_Hatch) o).boundaries.length) {
               for (int i = 0; i < this.boundaries.length; i++) {
                  if (!this.boundaries[i].equals(((E_Hatch) o).boundaries[i])) {
                     return false;
                  }
               }
               return true;
            }
         }
      }
      return false;
   }

   // other methods for interface E_Transformable:

   public void transform(final E_Mt matrix) {

      // The old view transform has to be captured before transformWithScale changes origin, normal
      // and scale. The paths are first mapped with it and then mapped with the combined matrix.
      final E_Mt viewTransform =
         getViewTransformation(true, new E_Mt());

      final E_Vt xDir = rotatedVector(this.rotation, viewTransform, new E_Vt());

      this.outline.transform(viewTransform);
      for (final Object boundary : this.boundaries) {
         ((E_Dwg) boundary).transform(viewTransform);
      }

      transformWithScale(matrix, (Double) null);

      final E_Mt combined = combineViewTransform(matrix, viewTransform);

      xDir.transform(combined);
      // The new rotation is the angle of the old local X axis after the whole transform has been
      // applied.
      this.rotation = E_Toolkit.roundDiff(xDir.angle(null), this.rotation);

      this.outline.transform(combined);
      for (final Object boundary : this.boundaries) {
         ((E_Dwg) boundary).transform(combined);
      }

      this.maxBounds = null;
      this.minBounds = null;
   }

   /**
    * Returns a deep copy of this hatch entity.
    */
   public E_Ntt duplicate(final E_Ntt properties) {

      final E_Hatch copy = new E_Hatch(this);
      if (properties != null) {
         copy.setProperties(properties);
      }
      return copy;
   }

   /**
    * Creates basic entities for this hatch entity according to
    * the specified decomposition mode. The entities are added at the
    * end of the specified list, and the method returns the specified list.
    * <p>
    * If <code>matrix</code> is specified, it is used instead of the matrix
    * resulting from a call to <code>getViewTransformation</code>.
    */
   public E_Dwg createNtts(final int mode, final E_Parameters parameters,
                           E_Mt matrix, final E_Dwg dwg) {

      switch (mode) {

         default:
            if (matrix == null) {
               matrix = getViewTransformation(true, new E_Mt());
            }
            // Modes 1 and 2 build open vertex lists; every other mode passes true for closed.
            final boolean closed = mode != FAST_SELECT_UTILIZATION && mode != FILTER_UTILIZATION;
            dwg.add(new E_Ntt[]{toPolygon(toVertices(this.outline, closed), matrix)});
            for (final Object boundary : this.boundaries) {
               dwg.add(new E_Ntt[]{toPolygon(toVertices((E_Dwg) boundary, closed), matrix)});
            }
            break;

         // Each loop becomes its own hatch with no boundaries. The outline, boundary drawings,
         // origin and normal are shared with this hatch, not copied.
         case SORT_UTILIZATION:
            dwg.add(new E_Ntt[]{new E_Hatch(this.origin, this.normal, this.outline, new Object[0])});
            for (final Object boundary : this.boundaries) {
               dwg.add(new E_Ntt[]{new E_Hatch(this.origin, this.normal, (E_Dwg) boundary, new Object[0])});
            }
            break;

         case EXPLODE_UTILIZATION:
            if (matrix == null) {
               matrix = getViewTransformation(true, new E_Mt());
            }
            E_Path.copyBoundary(this, matrix, this.outline, dwg);
            for (final Object boundary : this.boundaries) {
               E_Path.copyBoundary(this, matrix, (E_Dwg) boundary, dwg);
            }
            break;
      }
      return dwg;
   }

   // methods for interface E_Multiline:

   /**
    * See {@link E_Multiline#createPolyline}
    */
   public E_Polyline createPolyline(final boolean closed, E_Mt matrix) {

      if (matrix == null) {
         matrix = getViewTransformation(true, new E_Mt());
      }
      return toPolygon(toVertices(this.outline, closed), matrix);
   }

   private static E_Polygon toPolygon(final E_Vt[] vertices, final E_Mt matrix) {

      E_Polygon polygon;

      try {
         polygon = new E_Polygon(vertices);

      } catch (final IllegalArgumentException e) {
         // When the polygon constructor rejects the vertices, a degenerate closed polygon is used
         // instead: [v0, v1, v0] for two vertices, or v0 three times otherwise.
         switch (vertices.length) {
            case 2:
               polygon = new E_Polygon(
                  new E_Vt[]{vertices[0], vertices[1], vertices[0]});
               break;
            default:
               polygon = new E_Polygon(
                  new E_Vt[]{vertices[0], vertices[0], vertices[0]});
               break;
         }
      }
      polygon.transform(matrix);
      return polygon;
   }

   private static E_Vt[] toVertices(final E_Dwg path, final boolean closed) {

      // Collects the vertices of every element of the path into one array. Where one element ends
      // at the start point of the next, that shared point appears only once.
      final E_Vt[][] byLoops = new E_Vt[path.size()][0];
      final int[] counts = new int[byLoops.length];

      int i = 0;
      do {
         byLoops[i] = E_Path.getVertices(path.get(i), closed);
         counts[i] = byLoops[i].length;
         if (i > 0) {
            // remove duplicate end vertices:
            removeDuplicateEnd(path, byLoops, counts, i);
         }
         i++;
      }
      while (i < byLoops.length);

      // Element 0 is handled last so that the end of the final element is compared with the start
      // of the first. For a single element, it compares the element's own start and end.
      removeDuplicateEnd(path, byLoops, counts, 0);

      int n = 0;
      for (final int count : counts) {
         n += count;
      }
      final E_Vt[] vertices = new E_Vt[n];
      int p = 0;
      int j = 0;
      do {
         final E_Vt[] loop = byLoops[j];
         i = 0;
         do {
            vertices[p++] = loop[i];
         }
         while (++i < counts[j]);
      }
      while (++j < byLoops.length);

      return vertices;
   }

   private static void removeDuplicateEnd(
      final E_Dwg path, final E_Vt[][] byLoops, final int[] counts, final int i) {

      final int j = i > 0 ? i - 1 : byLoops.length - 1;
      final E_Vt[] loop = byLoops[j];
      // For elements whose type is 128, the ends count as equal when their rounded distance is 0.
      // All other elements need exact equality.
      if (path.get(i).type == 128
         || path.get(j).type == 128) {
         if (E_Toolkit.roundOff(byLoops[i][0].distance(loop[loop.length - 1])) == 0) {
            // Only the count is reduced; the copy loop below reads just the first counts[j]
            // vertices.
            --counts[j];
         }
      } else if (byLoops[i][0].equals(loop[loop.length - 1])) {
         --counts[j];
      }
   }

   // methods for interface E_Storable:

   public void write(final Stream stream)
      throws IOException {

      // A null boundaries field marks a boundary nested in a hatch. It writes only its path,
      // without the inherited properties.
      if (this.boundaries == null) {
         // writing boundary as member of hatch, hatch being boundary:
         stream.writePath(Tag.s, this.outline);
         return;
      }

      super.write(stream);
      stream.writePath(Tag.s, this.outline);

      // One scratch hatch, with null boundaries, is reused for every boundary. Each boundary
      // therefore appears as a child element holding only a path.
      final E_Hatch hatch = new E_Hatch(null, null, null, null);
      for (final Object boundary : this.boundaries) {
         hatch.outline = (E_Dwg) boundary;
         Element.writeStorable(stream, hatch);
      }
   }

   /**
    * A hatch read inside another hatch is a boundary. endRead turns its null marker back into an
    * empty array.
    */
   public void initRead(E_Storable parent) {
      if (parent instanceof E_Hatch) {
         // reading boundary as member of hatch, indicated by null reference:
         this.boundaries = null;
      }
   }

   public void read(final Stream stream, final Tag tag)
      throws IOException {

      switch (tag) {
         case s:
            final E_Path outline = stream.readPath();
            // An invalid path is reported and ignored, and the previous outline stays in place.
            if (!outline.isValid()) {
               stream.showError("Path is not valid.");
               break;
            }
            this.outline = outline.getDwg();
            break;
         default:
            // Nested boundaries carry no entity properties, so any other tag on them is skipped.
            if (this.boundaries != null) {
               super.read(stream, tag);
            }
            break;
      }
   }

   public void addStoredChild(final E_Storable child) {

      if (!(child instanceof E_Hatch)) {
         return;
      }
      // Child hatches are collected only at the top level; a boundary does not collect boundaries
      // of its own.
      if (this.boundaries != null) {
         this.boundaries = XArrays.add(this.boundaries, ((E_Hatch) child).outline);
      }
   }

   public void endRead() {
      if (this.boundaries == null) {
         this.boundaries = new Object[0];
      }
   }

}
