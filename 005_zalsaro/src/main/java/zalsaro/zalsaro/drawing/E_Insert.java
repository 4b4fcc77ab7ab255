package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Element;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

/**
 * Places a block at an origin with a normal, scale and rotation, and carries the insert's
 * attribute entities. The forward and inverse view matrices are cached until one of those values
 * changes.
 */
public class E_Insert
   extends E_PlanarNtt
   implements E_Storable {

   // instance properties:

   private E_Block block;

   private E_Dwg attributes;

   private E_Mt inverseViewTransform;

   private E_Mt viewTransform;

   // constructors:

   /**
    * Returns a deep copy of the specified source insert entity.
    */
   public E_Insert(final E_Insert source) {

      super((short) 0, source);
      // The block is shared by reference and the attributes are duplicated. The cached matrices
      // are never changed after they are built, so they can be shared with the source.
      this.block = source.block;
      this.attributes = source.attributes.duplicate();
      this.inverseViewTransform = source.inverseViewTransform;
      this.viewTransform = source.viewTransform;
   }

   public E_Insert(final E_Block block,
                   final E_Vt origin, final E_Vt normal,
                   final double scale, final double rotation) {

      this(block, origin.getX(), origin.getY(), origin.getZ(),
           normal, scale, rotation);
   }

   public E_Insert(final E_Block block,
                   final double originX, final double originY, final double originZ,
                   final E_Vt normal,
                   final double scale, final double rotation) {

      // The superclass takes rotation before scale, which is the reverse of this constructor's
      // parameter order.
      super((short) 0, originX, originY, originZ, normal, rotation, scale);
      this.block = block;
      this.attributes = new E_Dwg();
      this.viewTransform = null;
      this.inverseViewTransform = null;
   }

   // other methods:

   /**
    * Returns the block of this instance.
    * If the block property is null, an empty block is returned instead.
    */
   public E_Block getBlock() {

      // A null block is allowed: it reads as E_Block.EMPTY and write leaves out the bl tag.
      return this.block == null ? E_Block.EMPTY : this.block;
   }

   /**
    * Sets the block of this instance.
    *
    * @param block may be null.
    */
   public void setBlock(final E_Block block) {

      this.block = block;
   }

   /**
    * get the attributes of this insert entity.
    */
   public E_Dwg getAttributes() {

      return this.attributes;
   }

   /**
    * Sets the attributes of this insert entity.
    *
    * @throws NullPointerException if <code>attributes</code> is
    *                              <code>null</code>
    */
   public void setAttributes(final E_Dwg attributes) {

      this.attributes = attributes.duplicate();
   }

   // methods for getting and setting attributes of the instance:

   public double getOriginX() {

      return this.origin.getX();
   }

   public double getOriginY() {

      return this.origin.getY();
   }

   public double getOriginZ() {

      return this.origin.getZ();
   }

   public void setOrigin(final E_Vt origin) {

      this.origin.setCoordinates(origin);
      // The cached matrices depend on origin, normal, scale and rotation, so every setter for one
      // of these clears them.
      clearCache();
   }

   public void setOriginX(final double originX) {

      this.origin.setX(originX);
      clearCache();
   }

   public void setOriginY(final double originY) {

      this.origin.setY(originY);
      clearCache();
   }

   public void setOriginZ(final double originZ) {

      this.origin.setZ(originZ);
      clearCache();
   }

   public void setNormal(final E_Vt normal) {

      super.setNormal(normal);
      clearCache();
   }

   // methods of E_Ntt (overriding inherited methods):

   public double getScale() {

      return scale;
   }

   /**
    * @see E_Ntt#setScale
    */
   public void setScale(final double scale) {

      super.setScale(scale);
      clearCache();
   }

   /**
    * @see E_Ntt#setRotation
    */
   public void setRotation(final double rotation) {

      super.setRotation(rotation);
      clearCache();
   }

   private void clearCache() {

      if (this.inverseViewTransform != null) {
         this.inverseViewTransform = null;
      }
      if (this.viewTransform != null) {
         this.viewTransform = null;
      }
   }

   // other methods for accessing attributes of the instance:

   /**
    * Calculates the transformation matrix for mapping from the block
    * coordinate system to the WCS. Blocks of inserts are defined
    * relative to the block origin, and are to be scaled and rotated before
    * being translated to the entity origin. The block origin is always
    * transformed to the insert point, no matter what rotation, or scaling
    * factor values are used.
    */
   public E_Mt getViewTransformation(
      final boolean forward, final E_Mt matrix) {

      if (forward) {
         if (this.viewTransform == null) {
            this.viewTransform = new E_Mt();
            // Scaling and rotation are built first and then combined with the inherited planar
            // transform. The caller's matrix is used as scratch and is overwritten by the result
            // below.
            this.viewTransform.setToTransform(0, this.scale, false, this.rotation);
            this.viewTransform.multiply(super.getViewTransformation(true, matrix));
         }
         matrix.setElems(this.viewTransform);
      } else {
         if (this.inverseViewTransform == null) {
            this.inverseViewTransform = super.getViewTransformation(false, new E_Mt());
            // The inverse reverses the scale and rotation with 1/scale and -rotation; a scale of 0
            // gives infinite entries.
            matrix.setToTransform(0, 1 / this.scale, false, -this.rotation);
            this.inverseViewTransform.multiply(matrix);
         }
         matrix.setElems(this.inverseViewTransform);
      }

      return matrix;
   }

   /**
    * Compares this insert entity to the specified object.
    */
   public boolean equals(final Object o) {

      if (super.equals(o)) {
         // Blocks must be the same object; attributes are compared with equals.
         return this.block == ((E_Insert) o).block
            && this.attributes.equals(((E_Insert) o).attributes);
      } else {
         return false;
      }
   }

   // other methods for interface E_Transformable:

   public void transform(final E_Mt matrix) {

      super.transform(matrix);
      // super.transform may change origin, normal, scale and rotation, so the cached matrices are
      // dropped afterwards.
      clearCache();
   }

   /**
    * Returns a deep copy of this insert entity.
    */
   public E_Ntt duplicate(final E_Ntt properties) {

      final E_Insert copy = new E_Insert(this);
      if (properties != null) {
         copy.setProperties(properties);
      }
      return copy;
   }

   // methods for interface E_Storable:

   public void write(final Stream stream)
      throws IOException {

      super.write(stream);
      if (this.block != null) {
         stream.write(Tag.bl, this.block);
      }
      // Every attribute is written as a child element, so each must implement E_Storable.
      for (int i = 0, n = this.attributes.size(); i < n; i++) {
         Element.writeStorable(
            stream, (E_Storable) this.attributes.get(i));
      }
   }

   public void initRead(final E_Storable parent) {
   }

   public void read(final Stream stream, final Tag tag)
      throws IOException {

      switch (tag) {
         case bl:
            this.block = stream.readBlock();
            break;
         default:
            super.read(stream, tag);
            break;
      }
   }

   public void addStoredChild(final E_Storable child) {

      if (child instanceof E_Ntt) {
         // Attributes are added back in stored order; children that are not entities are ignored.
         this.attributes.add(new E_Ntt[]{(E_Ntt) child});
      }
   }

   public void endRead() {
   }

}
