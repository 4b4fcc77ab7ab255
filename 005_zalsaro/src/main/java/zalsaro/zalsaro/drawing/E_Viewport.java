/*
 * Holds a view center, inherited from E_View, together with a non-negative size, and saves and
 * restores both through the tagged Stream format. Reading is dispatched per tag: the size tag goes
 * through setSize and every other tag goes to the superclass, while the remaining E_Storable
 * callbacks do nothing.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Viewport extends E_View implements E_Storable {

    private double size;

    public E_Viewport(E_Viewport source) {
        super(source);
        size = source.size;
    }

    public E_Viewport(E_Vt center, double size) {
        this(center.getX(), center.getY(), center.getZ(), size);
    }

    public E_Viewport() {
        this(0.0, 0.0, 0.0, 0.0);
    }

    public E_Viewport(double centerX, double centerY, double centerZ, double size) {
        super(centerX, centerY, centerZ);
        // The size is stored as given, so a negative value passed here stays negative, unlike with
        // setSize.
        this.size = size;
    }

    public boolean setScaleAndCenter(double width, double height) {
        // Fits the view using the size as both extents.
        return fitScaleAndCenter(width, height, size, size);
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        // Negative input is made positive, so -5.0 becomes 5.0.
        this.size = Math.abs(size);
    }

    @Override
    public void write(Stream stream) throws IOException {
        super.write(stream);
        stream.writeReal(Tag.size, size);
    }

    @Override
    public void initRead(E_Storable parent) {
        // non utilizzato
    }

    @Override
    public void read(Stream stream, Tag tag) throws IOException {
        switch (tag) {
            case size:
                setSize(stream.readReal(1.0));
                break;
            default:
                super.read(stream, tag);
                break;
        }
    }

    @Override
    public void addStoredChild(E_Storable child) {
        // non utilizzato
    }

    @Override
    public void endRead() {
        // non utilizzato
    }
}
