/*
 * A planar text entity of type 512 that holds a string, an anchor, an alignment and optional
 * styles on top of the origin, normal, rotation and scale of E_PlanarNtt. Instances of type 1024
 * are cast to E_Attrib, and write and read then also handle its tag, prompt and hidden and preset
 * flags. Texts built by these constructors start with a scale of 1.0.
 */
package zalsaro.zalsaro.drawing;

import java.io.IOException;
import java.util.Arrays;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

public class E_Text extends E_PlanarNtt implements E_Storable {
  
    private String value;
    private byte anchor;
    private byte alignment;
    private E_TextStyle[] textStyles;
    public static final int START_ANCHOR = 0;
    public static final int MIDDLE_ANCHOR = 1;
    public static final int END_ANCHOR = 2;
    public static final int BASELINE_ALIGNMENT = 0;
    public static final int BOTTOM_ALIGNMENT = 1;
    public static final int MIDDLE_ALIGNMENT = 2;
    public static final int TOP_ALIGNMENT = 3;
    
    public E_Text(E_Text obj){
	this((short) 512, obj);
    }

    protected E_Text(short type, E_Text obj){
	super(type, obj);
        this.value = obj.value;
	this.anchor = obj.anchor;
	this.alignment = obj.alignment;
        // Arrays.copyOf makes a new array holding the same style objects, so replacing an entry
        // affects one text only, but changes made to a style are seen by both.
        this.textStyles = obj.textStyles != null ? Arrays.copyOf(obj.textStyles, obj.textStyles.length) : null;
    }
    
    public E_Text(String text, E_Vt origin, E_Vt normal,
		    int anchor, int alignment, double orientation){
	this((short) 512, text, 
	     origin.getX(), origin.getY(), origin.getZ(),
	     normal, anchor, alignment, orientation);
    }

    public E_Text(String text, double orx, double ory, double orz,
		    E_Vt normal, int anchor, int alignment, double orientation){
	this((short) 512, text, 
	     orx, ory, orz, normal,anchor, alignment, orientation);
    }

    protected E_Text(short type, String text, 
		    double orx, double ory, double orz,
		    E_Vt normal, int anchor, int alignment, double orientation){
	// Passing 1.0 makes the scale non-null, which E_PlanarNtt.read requires before it accepts a
	// scale from tag d.
	super(type, orx, ory, orz, normal, orientation, 1.0);
	setValue(text);
	// The int is narrowed to a byte, so values outside -128..127 wrap; all the named constants
	// fit.
	this.anchor = (byte)anchor;
	this.alignment = (byte)alignment;
        this.textStyles=null;
    }

    public String getValue(){
	return (value);
    }

    public void setValue(String value){
	if(value == null) throw new IllegalArgumentException("text value is null");
	this.value = value;
    }

    public E_Vt getPosition(){
	// Returns the origin object itself, unlike getOrigin, so changing it moves the text.
	return origin;
    }

    public byte getAnchor(){
	return (anchor);
    }
    
    public void setAnchor(int anchor){
	this.anchor = (byte)anchor;
    }

    public byte getAlignment(){
	return (alignment);
    }
    
    public void setAlignment(int alignment){
	this.alignment = (byte)alignment;
    }

    public double getScale(){
	return (scale);
    }
    
    @Override
    public void setScale(double factor){
    	super.setScale(factor);
    }

    public E_TextStyle[] getTextStyles(){
        return (textStyles);
    }
    public void setTextStyles(E_TextStyle[] textStyles){
        this.textStyles = textStyles;
    }
    
    @Override
    public boolean equals(Object p){
	// Text styles take no part in equality.
	if(!super.equals(p)) return false;
        return this.value.compareTo(((E_Text)p).value) == 0 &&
	       this.anchor == ((E_Text)p).anchor &&
	       this.alignment == ((E_Text)p).alignment;
    }

    @Override
    public E_Ntt duplicate(E_Ntt properties){
	E_Text entity = new E_Text(this);
	if(properties != null) entity.setProperties(properties);
	return (entity);
    }

    @Override
    public void write(Stream stream) throws IOException { 
        super.write(stream);
        // Attribute fields are written after the planar fields and before the string, and only for
        // type 1024, where this is cast to E_Attrib.
        if(type == 1024){
            stream.write(Tag.t, ((E_Attrib)this).getTag());
            stream.write(Tag.u, ((E_Attrib)this).getPrompt());
            if(((E_Attrib)this).isHidden())
		stream.writeBool(Tag.hidden, true);
            if(((E_Attrib)this).isPreset())
		stream.writeBool(Tag.preset, true);
        }
	stream.write(Tag.s, value); 
        // Zero, the start anchor or the baseline alignment, is the default and is not written.
        if(anchor != 0)
	    stream.writeInt(Tag.anchor, anchor);
        if(alignment != 0)
	    stream.writeInt(Tag.alignment, alignment);
    }
    
    @Override
    public void initRead(E_Storable e) {}

    @Override
    public void read(Stream stream, Tag key) throws IOException {
        switch(key){
            case t: 
                // For any other type these attribute keys are skipped without reading a value.
                if(type == 1024)
                    ((E_Attrib)this).setTag(stream.readString());
                break;
            case u:  
                if(type == 1024)
                    ((E_Attrib)this).setPrompt(stream.readString());
                break;
            case hidden:  
                if(type == 1024)
                    ((E_Attrib)this).setHidden(stream.readBool(false));
                break;
            case preset:  
                if(type == 1024)
                    ((E_Attrib)this).setPreset(stream.readBool(false));
                break;
            // Tag s is taken here for the string, so it never reaches the scale case of
            // E_PlanarNtt.read, and the scale arrives only under d.
            case s:  
                value = stream.readString();
                break;
            case anchor: 
                anchor = (byte)stream.readInt(0);
                break;
            case alignment:  
                alignment = (byte)stream.readInt(0);
                break;
            default:
                super.read(stream, key);
                return;
        }
    }

    @Override
    public void addStoredChild(E_Storable e) {}

    @Override
    public void endRead() {}
    
    
     
}
