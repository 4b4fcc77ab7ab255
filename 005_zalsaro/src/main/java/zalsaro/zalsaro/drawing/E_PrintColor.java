/*
 * Pairs a 24-bit RGB colour with a non-negative width, stores both under stream tags and orders
 * instances by colour.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_PrintColor implements Comparable, E_Storable{
  
    private int rgb;
    private double width;

    public E_PrintColor(int rgb, double width) {
        this.setRgb(rgb);
        this.width = width;
    }

    public E_PrintColor(E_PrintColor obj) {
        this.set(obj);
    }

    public final void set(E_PrintColor obj) {
        rgb = obj.rgb;
        width = obj.width;
    }

    public int getRgb() {
        return rgb;
    }

    public final void setRgb(int rgb) {
        // The top byte is dropped, so 0xFF123456 is stored as 0x123456.
        this.rgb = rgb & 0x00FFFFFF;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        // A negative width is stored as positive, e.g. -0.5 becomes 0.5; read applies the same
        // rule.
        this.width = Math.abs(width);
    }
    
    @Override
    public void write(Stream stream) throws IOException {
        stream.writeHex(Tag.rgb, rgb);
        stream.writeReal(Tag.width, width);
    }

    @Override
    public void initRead(E_Storable e) {
    }

    @Override
    public void read(Stream stream, Tag key) throws IOException {
        // Keys other than rgb and width are ignored.
        switch(key){
            case rgb:
                this.setRgb(stream.readHex(0));
                break;
            case width:
                width =  Math.abs(stream.readReal(0));
                break;
        }
    }

    @Override
    public void addStoredChild(E_Storable e) {
    }

    @Override
    public void endRead() {
    }

    @Override
    public int compareTo(Object obj) {
        // Both values fit in 24 bits, so the difference cannot overflow; colours that are equal
        // compare as 0 whatever their widths.
        return this.rgb - ((E_PrintColor)obj).rgb;
    }

    
}
