/*
 * Writes a drawing to a DXF text file encoded as windows-1252. save writes the HEADER section
 * itself and then passes control to the inherited save. The init and store overrides receive the
 * drawing parts. store opens the TABLES (linetypes, text styles, layers), BLOCKS and ENTITIES
 * sections as the kind of item changes, and save then closes the last section and writes EOF. Each
 * entity goes through writeNtt, which picks a DXF entity by type code and converts planar entities
 * into the frame derived from their normal. Each dimension becomes a DIMENSION that refers to an
 * anonymous block built by init, and lastSectionType and dimEntries carry state between these
 * calls.
 */
package zalsaro.formats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;

import zalsaro.common.util.XArrays;
import zalsaro.formats.dxf.DxfStream;
import zalsaro.formats.dxf.DxfToken;
import zalsaro.zalsaro.drawing.E_Arc;
import zalsaro.zalsaro.drawing.E_Attrib;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dim;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Line;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_Multiline;
import zalsaro.zalsaro.drawing.E_Multiple;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Polyline;
import zalsaro.zalsaro.drawing.E_Text;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Toolkit;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;
import zalsaro.zalsaro.io.E_AbstractWriter;
import zalsaro.zalsaro.io.E_Storable;
import zalsaro.zalsaro.tools.E_Parameters;

public class DxfWriter extends E_AbstractWriter
{
    /**
     * Group-code/value stream over the output file; each save call creates a new one, and every
     * write method uses it.
     */
    private DxfStream writer;
    /**
     * Kind of the open section: 0 none, 1 to 3 an LTYPE, STYLE or LAYER table inside TABLES, 4
     * BLOCKS, 5 ENTITIES. sectionTypeOf compares against it to decide what to open or close.
     */
    private int lastSectionType;
    private Object[] dimEntries; // DimEntry items: each dimension with its generated anonymous block
    /**
     * Kept from save because init gets only the tables and must walk the drawing itself to build
     * the dimension entries.
     */
    private E_Parameters parameters;
    private E_Dwg drawing;

/* ************************************************************************** */

    public boolean save( E_Paper paper, E_Viewport viewport, E_Parameters parameters, E_Dwg drawing, File file )
    {
        OutputStreamWriter out;

        try {
            // If the file cannot be opened, the save ends with false before any field is touched.
            out = new OutputStreamWriter( new FileOutputStream( file ), "windows-1252" );
        } catch( IOException e ) {
            e.printStackTrace();
            JOptionPane.showMessageDialog( parentComponent, e.getMessage() );
            return false;
        }

        this.parameters = parameters; this.drawing = drawing;

        writer = new DxfStream( out, null ); boolean ok = true;
        try {
            writer.writeSection( DxfToken.HEADER );
            // Store linetype scale
            writer.writeHeaderVariable( DxfToken.$LTSCALE );
            double scale = parameters.getLinetypeWidth();
            // A non-positive value is replaced by 1 before writing; the font size below follows
            // the same rule.
            if( scale <= 0.0 ) scale = 1.0;
            writer.writePair( 40, realToStr( scale ) );
            // Store font size
            writer.writeHeaderVariable( DxfToken.$TEXTSIZE );
            scale = parameters.getFontSize();
            if( scale <= 0.0 ) scale = 1.0;
            writer.writePair( 40, realToStr( scale ) );
            // Maximum extents of model space (approximate coords)
            writer.writeHeaderVariable( DxfToken.$EXTMAX );
            // The extents form a cube of half-side size around the viewport origin. For example,
            // origin (10, 0, 0) with size 50 gives EXTMAX (60, 50, 50) and EXTMIN (-40, -50, -50).
            double size = viewport.getSize();
            writer.writePair( 10, realToStr( viewport.getOrigin().getX() + size ) ); // x-coord
            writer.writePair( 20, realToStr( viewport.getOrigin().getY() + size ) ); // y-coord
            writer.writePair( 30, realToStr( viewport.getOrigin().getZ() + size ) ); // z-coord
            // Minimum extents of model space (approximate coords)
            writer.writeHeaderVariable( DxfToken.$EXTMIN );
            writer.writePair( 10, realToStr( viewport.getOrigin().getX() - size ) ); // x-coord
            writer.writePair( 20, realToStr( viewport.getOrigin().getY() - size ) ); // y-coord
            writer.writePair( 30, realToStr( viewport.getOrigin().getZ() - size ) ); // z-coord
            // Store dimension text height
            writer.writeHeaderVariable( DxfToken.$DIMTXT );
            // Unlike the two scales above, the dimension text height is written as it is, with no
            // replacement for non-positive values.
            size = parameters.getDimStyle().getFont().getSize();
            writer.writePair( 40, realToStr( size ) );
            // Close header section
            writer.writeTokenPair( 0, DxfToken.ENDSEC );
            //** Store drawing parts into TABLES, BLOCKS, ENTITIES sections **
            lastSectionType = 0; dimEntries = null;

            // Inherited from E_AbstractWriter; nothing else in this method writes the TABLES,
            // BLOCKS or ENTITIES sections.
            save( paper, viewport, parameters, drawing );

            // sectionTypeOf opens sections as they are needed and never closes the last one, so it
            // is closed here.
            closeSection();
            // E O F
            writer.writeTokenPair( 0, DxfToken.EOF );
        } catch( IOException e ) {
            e.printStackTrace();
            JOptionPane.showMessageDialog( parentComponent, e.getMessage() );
            ok = false;
        } finally {
            try {
                // Closing runs after both success and failure, so the file is released either way.
                // A failure here is only reported and leaves the returned value unchanged.
                out.close();
            } catch( IOException e ) {
                e.printStackTrace();
                JOptionPane.showMessageDialog( parentComponent, e.getMessage() );
            }
        }

        return ok;
    }

    /**
     * Overrides an E_AbstractWriter hook that receives the tables array. It builds one DimEntry
     * per dimension, including those inside inserted blocks and insert attributes. It must run
     * before any block or entity is stored, because store and writeNtt look entries up in
     * dimEntries.
     */
    protected void init( Object[][] tables )
    {
        // Returns null when the drawing has no dimension, and the tables are then left unchanged.
        dimEntries = DimEntry.collectDimEntries( parameters, drawing, null, null );

        // Dimension blocks are appended to the blocks table
        if( dimEntries != null )
            for( int i=0; i < dimEntries.length; i++ )
                tables[ 5 ] = XArrays.add( tables[ 5 ], ((DimEntry)dimEntries[i]).block );
    }

    /**
     * Sections are framed by sectionTypeOf and closeSection according to the item kind, so these
     * hooks write nothing.
     */
    protected void beginSection( Class storableType )
    {
    }

    protected void endSection()
    {
    }

    /**
     * Writes one table record, block or entity. sectionTypeOf first writes whatever section and
     * table markers the item's kind needs, and items of no known kind (type 0) are ignored.
     */
    protected void store( E_Storable item ) throws IOException
    {
        int type = sectionTypeOf( item );
        switch( type )
        {
        case 1: // linetype
            // These three get no LTYPE record. writeEntityHeader and the LAYER record write them
            // by keyword (CONTINUOUS, BYBLOCK) or leave them out (BYLAYER). The LTYPE table is
            // still opened for them.
            if( item == E_Linetype.BYLAYER || item == E_Linetype.BYINSERT || item == E_Linetype.CONTINUOUS ) break;
            writer.writeTokenPair( 0, DxfToken.LTYPE );
            String name = styleName( (E_Linetype)item );
            writer.writePair( 2, name );
            writer.writePair( 3, name );
            writer.writePair( 70, "0" ); // standard flags
            writer.writePair( 72, "65" ); // alignment code 65 (ASCII 'A')
            float[] dashArray = ((E_Linetype)item).getDashArrayCopy();
            // A null dash array counts as a solid pattern with no elements.
            int count = dashArray == null ? 0 : dashArray.length;
            // Example: dashes {4, 2, 1, 2} give 73 = 4, total length 9 and elements 4, -2, 1, -2.
            // A single dash {5} is written as two elements, giving 73 = 2, total length 10 and
            // elements 5, -5.
            writer.writePair( 73, Integer.toString( count == 1 ? 2 : count ) );
            double length = count == 1 ? dashArray[ 0 ] : 0; // single dash is followed by an equal gap
            for( int i=0; i < count; i++ ) length += dashArray[ i ];
            writer.writePair( 40, realToStr( length ) );
            for( int i=0; i < count; i++ ) {
                length = dashArray[ i ];
                if( (i % 2) == 1 ) length = -length; // odds are gaps/spaces
                writer.writePair( 49, realToStr( length ) );
            }
            // After the loop, length still holds the single dash, because index 0 is not negated,
            // so this line writes the matching gap.
            if( count == 1 ) writer.writePair( 49, realToStr( -length ) );
            break;

        case 2: // text style
            writer.writeTokenPair( 0, DxfToken.STYLE );
            writer.writePair( 2, styleName( (E_TextFont)item ) );
            // The style's fixed text height is the font size as resolved against the parameters.
            double fontSize = ((E_TextFont)item).getSize( parameters );
            writer.writePair( 40, realToStr( fontSize ) );
            writer.writePair( 70, "0" ); // No extra flags here
            writer.writePair( 41, "1" ); // Standard scale
            writer.writePair( 50, "0" ); // Default slant angle
            writer.writePair( 71, "0" ); // No backward/upside down
            writer.writePair( 42, "0" );
            String font = ((E_TextFont)item).getFamily();
            // The fallback family is written without sanitizing, while any other family has its
            // spaces and control characters replaced.
            if( font == null ) font = E_TextFont.SANS_SERIF.getFamily();
            else font = sanitizeName( font );
            writer.writePair( 3, font );
            break;

        case 3: // layer
            writer.writeTokenPair( 0, DxfToken.LAYER );
            writer.writePair( 2, styleName( (E_NttLayer)item ) );
            int flags = 0;
            byte state = ((E_NttLayer)item).getState();
            // Bit 0 of the layer state sets DXF layer flag 1 and bit 1 sets flag 4; no other state
            // bits are written.
            if( (state & 1) != 0 ) flags |= 1;
            if( (state & 2) != 0 ) flags |= 4;
            writer.writePair( 70, Integer.toString( flags ) );
            String colorAci = DxfStream.colorToAci( ((E_NttLayer)item).getNttColor() );
            // A color with no ACI equivalent falls back to ACI 7.
            if( colorAci == null )
                colorAci = "7";
            writer.writePair( 62, colorAci );
            // Default and continuous linetypes are written as CONTINUOUS
            E_Linetype linetype = ((E_NttLayer)item).getLinetype();
            if( linetype == E_Linetype.DEFAULT || linetype == E_Linetype.CONTINUOUS )
                linetype = null;
            // A layer with no linetype is also written as CONTINUOUS.
            writer.writePair( 6, linetype == null ? "CONTINUOUS" : styleName( linetype ) );
            break;

        case 4: // block
            writer.writeTokenPair( 0, DxfToken.BLOCK );
            writer.writePair( 2, sanitizeName( ((E_Block)item).getName() ) );
            // Every block takes its base point from a freshly created vector, and its entities are
            // written in their own coordinates.
            writePoint( 0, false, new E_Vt() );
            DimEntry dimEntry = DimEntry.findDimEntry( dimEntries, item );
            // Flag 1 marks the block as anonymous, which matches the "*D" names that
            // collectDimEntries gives to dimension blocks.
            writer.writePair( 70, dimEntry != null ? "1" : "0" ); // set for dimension blocks
            // attrib is false here, so attribute entities inside a block definition are written as
            // ATTDEF.
            writeDwg( (E_Block)item, false );
            writer.writeTokenPair( 0, DxfToken.ENDBLK );
            break;
        case 5: // entity
            // Entities stored directly are written with attrib false; only writeDwg, when called
            // for an INSERT's attributes, passes true.
            writeNtt( (E_Ntt)item, false );
            break;
        default:
            break;
        }
    }
/* ************************************************************************** */

    /** Closes the open section, and first its open table (types 1 to 3). 0 means none is open. */
    private void closeSection() throws IOException
    {
        if( lastSectionType > 0 ) {
            if( lastSectionType < 4 )
                // Close prev. table
                writer.writeTokenPair( 0, DxfToken.ENDTAB );
            writer.writeTokenPair( 0, DxfToken.ENDSEC );
        }
    }

    /**
     * Classifies an item and, when its kind differs from the open one, writes the markers to
     * switch. Items are expected grouped by kind, with table kinds before blocks and blocks before
     * entities. Moving between tables writes ENDTAB and a new TABLE inside the single TABLES
     * section. Reaching blocks or entities first closes the open table and section. Further items
     * of the same kind write nothing here.
     */
    private int sectionTypeOf( E_Storable item ) throws IOException
    {
        int type;

        // The checks run in this order, so an item that matches several kinds is classified by the
        // first match.
        if( item instanceof E_Ntt ) type = 5;
        else if( item instanceof E_Block ) type = 4;
        else if( item instanceof E_NttLayer ) type = 3;
        else if( item instanceof E_TextFont ) type = 2;
        else if( item instanceof E_Linetype ) type = 1;
        else return 0;

        if( type != lastSectionType ) {
            switch( type ) {
            case 1:
            case 2:
            case 3:
                // Only the first table opens the TABLES section; each later table just ends the
                // previous one.
                if( lastSectionType == 0 )
                    writer.writeSection( DxfToken.TABLES );
                else
                    writer.writeTokenPair( 0, DxfToken.ENDTAB );
                writer.writeTokenPair( 0, DxfToken.TABLE );
                switch( type ) {
                case 1:
                    writer.writeTokenPair( 2, DxfToken.LTYPE );
                    break;
                case 2:
                    writer.writeTokenPair( 2, DxfToken.STYLE );
                    break;
                default:
                    writer.writeTokenPair( 2, DxfToken.LAYER );
                    break;
                }
                break;
            default: // blocks or entities
                // Coming from a table, this writes ENDTAB and ENDSEC; coming from blocks, only
                // ENDSEC.
                closeSection();
                writer.writeSection( type == 5 ? DxfToken.ENTITIES : DxfToken.BLOCKS );
                break;
            }
        }
        // Set even when the item itself writes nothing, such as a skipped linetype, so its table
        // stays open for the next item.
        lastSectionType = type;
        return type;
    }

    /**
     * Writes every entity of a list. With attrib true, the entities follow an INSERT as its
     * attributes, so the attributes-follow marker and SEQEND enclose them. The pair is written
     * only when there is at least one entity.
     */
    private void writeDwg( E_Dwg dwg, boolean attrib ) throws IOException
    {
        int count = dwg.size(); // Attrib is to write only final attribs
        boolean embracing = attrib && count > 0;

        if( embracing ) writer.writeAttributesFollow();

        for( int i=0; i < count; i++ )
           writeNtt( dwg.get(i), attrib );

        if( embracing ) writer.writeSeqEnd();
    }

    /**
     * Dispatches on the bit-valued entity type code, and codes without a case write nothing.
     * Planar entities pass a vector to writeEntityHeader to receive their normal. calcAngle
     * derives an in-plane frame vtX, vtY and an angle from that normal, solveCoordinates expresses
     * points in the frame, and the angle is subtracted from written rotations. attrib is true only
     * for attributes that follow an INSERT.
     */
    private void writeNtt( E_Ntt ntt, boolean attrib ) throws IOException
    {
        String value;
        int b;

        switch( ntt.type )
        {
        case 0: // insert
        {
            // The attributes are duplicated and moved by the insert's view transformation before
            // writing. collectDimEntries repeats the same steps so that their dimensions find
            // entries.
            E_Dwg ndAttributes = ((E_Insert)ntt).getAttributes().duplicate();
            ndAttributes.transform( ((E_Insert)ntt).getViewTransformation( true, new E_Mt() ) );
            E_Block block = ((E_Insert)ntt).getBlock();

            // The empty block has no BLOCK record to refer to, so only the moved attributes are
            // written, as ordinary entities.
            if( block == E_Block.EMPTY )
                // Insert masquerade for several objects
                writeDwg( ndAttributes, false );
            else
            {
                writer.writeTokenPair( 0, DxfToken.INSERT );
                E_Vt normal = writeEntityHeader( ntt, new E_Vt() );
                // Convert coordinates into the plane of the normal (Z-planar case)
                E_Vt vtX = new E_Vt(), vtY = new E_Vt();
                double angle = DxfStream.calcAngle( normal, vtX, vtY );
                // name
                writer.writePair( 2, sanitizeName( block.getName() ) );
                // coordinates
                E_Vt point = DxfStream.solveCoordinates( vtX, vtY, normal, ((E_Insert)ntt).getOrigin( new E_Vt() ) );
                writePoint( 0, false, point );
                // scaling
                double scale = ((E_Insert)ntt).getScale();
                // Scale is uniform, so one value goes to all three axis factors; the DXF default
                // of 1 is left out.
                if( scale != 1.0 ) {
                    String str = realToStr( scale );
                    writer.writePair( 41, str );
                    writer.writePair( 42, str );
                    writer.writePair( 43, str );
                }
                // rotation
                double rotation = ((E_Insert)ntt).getRotation();
                rotation -= angle; // Convert angle (Z-planar case)
                // Example: rotation pi/2 with a frame angle of 0 writes group 50 as 90 degrees. A
                // zero result is left out.
                if( rotation != 0.0 ) writeAngle( 0, rotation );
                // Write attributes
                writeDwg( ndAttributes, true );
            }
            break;
        }
        case 1: // line
            writer.writeTokenPair( 0, DxfToken.LINE );
            writeEntityHeader( ntt, null );
            writePoint( 0, false, ((E_Line)ntt).getP1() );
            writePoint( 1, false, ((E_Line)ntt).getP2() );
            break;

        case 2: // all by ENTITIES PolyLine
        case 4:
        case 8:
        case 16:
        case 32:
        {
            writer.writeTokenPair( 0, DxfToken.POLYLINE );
            writeEntityHeader( ntt, null );
            // Group 70 flags: 1 for the closed types 4 and 16, 4 for the splined types 8, 16 and
            // 32, and always 8 for a 3D polyline. For example, type 16 gives 13 and type 2 gives
            // 8.
            b = ntt.type == 4 || ntt.type == 16 ? 1 : 0;
            boolean splined = ntt.type == 8 || ntt.type == 16 || ntt.type == 32;
            if( splined ) b |= 4;
            writer.writePair( 70, Integer.toString( b | 8 ) ); // vertexes 3D
            E_Vt[] vtx = ((E_Polyline)ntt).getVts();
            int count = vtx.length;
            // For splined types, the original vertices are followed by the vertices of the
            // polyline created from the multiline, and count marks where the original ones end.
            if( splined )
                vtx = (E_Vt[])XArrays.copyOf(
                    XArrays.add( vtx,
                        ((E_Multiline)ntt).createPolyline( true, null ).getVts() ), E_Vt.class );
            String layerName = layerName( ntt );
            // Write connected VERTEX entities
            writer.writeAttributesFollow();
            // Each VERTEX repeats the polyline's layer name.
            for( int i=0; i < vtx.length; i++ ) {
                writer.writeTokenPair( 0, DxfToken.VERTEX );
                writer.writePair( 8, layerName );
                writePoint( 0, false, vtx[ i ] );
                // original vertexes are control points, the appended ones are spline points
                b = 32; if( splined ) b |= (i < count ? 16 : 8);
                // Each vertex carries 32, plus 16 for an original vertex or 8 for an appended one.
                // That gives 48 or 40 when splined and 32 otherwise.
                writer.writePair( 70, Integer.toString( b ) ); // basic VERTEX flags
            }
            writer.writeSeqEnd();
            break;
        }

        case 64:
        case 128:
        {
            // An ellipse that is not a circle is replaced by the polyline it creates, with the
            // same properties, and is written as a POLYLINE.
            if( !((E_Ellipse)ntt).isCircle() ) {
                E_Polyline polyline = ((E_Ellipse)ntt).createPolyline( true, null );
                polyline.setProperties( ntt ); // Copy attributes
                writeNtt( polyline, false );
                break;
            }
            writer.writeTokenPair( 0, ntt.type == 128 ? DxfToken.ARC : DxfToken.CIRCLE );
            E_Vt normal = writeEntityHeader( ntt, new E_Vt() );
            E_Vt vtX = new E_Vt(), vtY = new E_Vt();
            double angle = DxfStream.calcAngle( normal, vtX, vtY );
            // [coordinates]
            E_Vt point = DxfStream.solveCoordinates( vtX, vtY, normal, ((E_Ellipse)ntt).getCenter() );
            writePoint( 0, false, point );
            // For a circle, the X radius is the radius.
            writer.writePair( 40, realToStr( ((E_Ellipse)ntt).getRadiusX() ) );
            // [angles]
            if( ntt.type == 128 ) {
                // The local named sweep holds the start angle turned into the frame, and the end
                // angle is the start plus the arc's angle. For example, start pi/2 and angle pi/2
                // with frame angle 0 give 90 and 180 degrees in groups 50 and 51.
                double sweep = ((E_Arc)ntt).getAngleStart(); sweep -= angle;
                writeAngle( 0, sweep ); // start-angle
                writeAngle( 1, sweep + ((E_Arc)ntt).getAngle() ); // end-angle
            }
            break;
        }

        case 512:
        case 1024:
        {
            // An attribute (1024) becomes ATTDEF in a block or drawing, and ATTRIB only when it
            // follows an INSERT.
            writer.writeTokenPair( 0, ntt.type == 512 ? DxfToken.TEXT : ( !attrib ? DxfToken.ATTDEF : DxfToken.ATTRIB ) );
            E_Vt normal = writeEntityHeader( ntt, new E_Vt() );
            E_Vt vtX = new E_Vt(), vtY = new E_Vt();
            double angle = DxfStream.calcAngle( normal, vtX, vtY );
            // [coordinates (two)]
            E_Vt point = DxfStream.solveCoordinates( vtX, vtY, normal, ((E_Text)ntt).getPosition() );
            // The same converted position is written as both the first (10) and the second (11)
            // alignment point.
            writePoint( 0, false, point ); writePoint( 1, false, point );
            double rotation = ((E_Text)ntt).getRotation(); rotation -= angle; // Convert angle (Z-planar case)
            if( rotation != 0.0 ) writeAngle( 0, rotation );
            // [anchor]
            b = 0; switch( ((E_Text)ntt).getAnchor() ) {
            case 1:  b = 1; break;
            case 2:  b = 2; break;
            default: b = 0; break;
            }
            // Anchor values 1 and 2 pass through to group 72, and alignments 1 to 3 pass through
            // to group 73. Anything else becomes 0, which is not written.
            if( b != 0 ) writer.writePair( 72, Integer.toString( b ) );
            // [justification]
            b = 0; switch( ((E_Text)ntt).getAlignment() ) {
            case 1:  b = 1; break;
            case 2:  b = 2; break;
            case 3:  b = 3; break;
            default: b = 0; break;
            }
            if( b != 0 ) writer.writePair( 73, Integer.toString( b ) );
            // [text style name]
            E_TextFont textFont = ntt.getTextFont();
            if( textFont != null ) writer.writePair( 7, styleName( textFont ) );
            // [block text]
            double fontSize = textFont != null ? textFont.getSize( parameters ) : parameters.getFontSize();
            if( fontSize <= 0.0 ) fontSize = 1.0;
            fontSize *= ((E_Text)ntt).getScale();
            writer.writePair( 40, realToStr( fontSize ) );
            // [common]
            value = ((E_Text)ntt).getValue();
            writer.writeText( value );
            // [by attribute]
            if( ntt.type == 1024 )
            {
                writer.writePair( 2, ((E_Attrib)ntt).getTag() );
                // Only ATTDEF carries the prompt, so ATTRIB leaves it out.
                if( !attrib )
                    writer.writePair( 3, ((E_Attrib)ntt).getPrompt() );
                // Flags are 1 when hidden and 8 when preset, so a hidden preset attribute writes
                // 9.
                b = 0; if( ((E_Attrib)ntt).isHidden() ) b |= 1;
                if( ((E_Attrib)ntt).isPreset() ) b |= 8;
                writer.writePair( 70, Integer.toString( b ) );
            }
            break;
        }

        case 2048: // dimension
        {
            writer.writeTokenPair( 0, DxfToken.DIMENSION );
            E_Vt normal = writeEntityHeader( ntt, new E_Vt() );
            E_Vt vtX = new E_Vt(), vtY = new E_Vt();
            double angle = DxfStream.calcAngle( normal, vtX, vtY );

            // Relies on init having built an entry for this dimension, including the copies inside
            // insert attributes, which are matched by equality.
            DimEntry dimEntry = DimEntry.findDimEntry( dimEntries, (E_Dim)ntt );
            // The anonymous block name, such as *D0, is written without sanitizing.
            writer.writePair( 2, dimEntry.block.getName() );
            byte dimType = ((E_Dim)ntt).getDimType();
            double rotation;
            // Dimension type codes map to DXF type values: 3 to 4, 4 to 3, 5 to 5, 0 to 1, and any
            // other to 0. Type 2 also gets a base rotation of pi/2.
            switch( dimType ) {
            case 3: b = 4; rotation = 0.0; break;
            case 4: b = 3; rotation = 0.0; break;
            case 5: b = 5; rotation = 0.0; break;
            default: b = dimType == 0 ? 1 : 0; rotation = dimType == 2 ? Math.PI/2 : 0.0; break;
            }
            writer.writePair( 70, Integer.toString( b ) );
            for( int i=0; i < dimEntry.points.length; i++ ) {
                E_Vt point = dimEntry.points[ i ];
                if( point != null ) {
                    // Only point index 1 (groups 11, 21, 31) is converted into the entity's plane
                    // frame. The other points are written in drawing coordinates with groups 10+i,
                    // 20+i and 30+i, and null slots are skipped.
                    if( i == 1 ) point = DxfStream.solveCoordinates( vtX, vtY, normal, point );
                    writePoint( i, false, point );
                }
            }
            // The frame angle is subtracted for every type, so a type with base rotation 0 can
            // still write group 50.
            rotation -= angle;
            if( rotation != 0.0 ) writeAngle( 0, rotation );
            break;
        }
        }
    }

    /**
     * Writes the layer, linetype, color and, for planar entities, normal groups that all entities
     * share. Pass null for entities without a normal. Otherwise the entity must be planar, and the
     * given vector is filled with its normal and returned for the caller's frame conversion.
     */
    private E_Vt writeEntityHeader( E_Ntt ntt, E_Vt pPlanNormal ) throws IOException
    {
        // Layer name
        ntt.getNttLayer( );
        String layerName = layerName( ntt ); // 0 by default
        writer.writePair( 8, layerName ); // layer name
        // Linetype name
        String style = null;
        E_Linetype linetype = ntt.getLinetype( );
        // Group 6 is written only for an explicit linetype: CONTINUOUS by keyword, BYINSERT as
        // BYBLOCK, and others by style name. BYLAYER and null write nothing.
        if( linetype == E_Linetype.CONTINUOUS )
            style = "CONTINUOUS";
        else if( linetype == E_Linetype.BYINSERT )
            style = "BYBLOCK";
        else if( linetype != null && linetype != E_Linetype.BYLAYER )
            style = styleName( linetype );
        if( style != null )
            writer.writePair( 6, style ); // linetype name

        // Coloring effect
        String colorAci = null;
        E_NttColor color = ntt.getNttColor( );
        // Group 62 follows the same pattern: BYINSERT becomes 0, while BYLAYER, null and colors
        // with no ACI equivalent write nothing.
        if( color == E_NttColor.BYINSERT )
            colorAci = "0"; // According AutoCAD color by block is 0
        else if( color != null && color != E_NttColor.BYLAYER )
            colorAci = DxfStream.colorToAci( color );
        // Store effect
        if( colorAci != null )
            writer.writePair( 62, colorAci );

        // Normal
        if( pPlanNormal != null ) {
            ((E_PlanarNtt)ntt).getNormal( pPlanNormal );
            // The default normal (0, 0, 1) is left out; any other normal goes to groups 210, 220,
            // 230 through the offset 200.
            if( !pPlanNormal.equals( 0.0, 0.0, 1.0 ) ) // Not normal by default
                writePoint( 200, false, pPlanNormal );
        }

        return pPlanNormal;
    }

    /**
     * signum offsets the base group codes, so 0 writes 10/20/30 and 1 writes 11/21/31. flattened
     * drops the Z group, and every caller here passes false.
     */
    private void writePoint( int signum, boolean flattened, E_Vt point ) throws IOException
    {
        writer.writePair( signum + 10, realToStr( point.getX() ) );
        writer.writePair( signum + 20, realToStr( point.getY() ) );
        if( !flattened )
            writer.writePair( signum + 30, realToStr( point.getZ() ) );
    }

    private void writeAngle( int signum, double angle ) throws IOException
    {
        // Converts radians to rounded degrees, so pi/2 becomes 90. signum 1 writes group 51
        // instead of 50.
        double degrees = E_Toolkit.roundOff( Math.toDegrees( angle ) );
        writer.writePair( 50 + signum, realToStr( degrees ) );
    }

    private static String layerName( E_Ntt ntt )
    {
        E_NttLayer layer = ntt.getNttLayer( );
        // Entities without a layer go to the layer named "0".
        if( layer == null ) return "0";
        else return styleName( layer );
    }

    private static String styleName( E_NttProperty item )
    {
        // The id is preferred over the name for every style, layer and linetype, so records and
        // the references to them use the same string.
        String name = item.getId();
        if( name == null ) name = item.getName();
        // Replace white spaces and control characters
        name = sanitizeName( name );
        return name;
    }

    private static String sanitizeName( String name )
    {
        int count = name.length();
        StringBuilder sb = new StringBuilder( count );
        for( int i=0; i < count; i++ ) {
            char ch = name.charAt( i );
            // Every character up to and including the space becomes an underscore, so "Dash
            // Dot\t2" becomes "Dash_Dot_2"; the length stays the same.
            if( ch <= ' ' ) ch = '_'; // replace space or control character
            sb.append( ch );
        }
        name = sb.toString();
        return name;
    }
/* ************************************************************************** */

    private static class DimEntry
    {
        /**
         * dim is the dimension this entry stands for, and block holds its generated geometry.
         * points has six slots, which writeNtt writes as groups 10+i, skipping null slots.
         */
        E_Dim dim;
        E_Block block;
        E_Vt[] points;

/* ************************************************************************** */

        DimEntry( E_Parameters parameters, E_Dim dim, String name )
        {
            // Generates the dimension's entities into a new block. It then moves lines, arcs and
            // texts from the dimension's plane into the z = 0 plane, using the same calcAngle
            // frame that writeNtt uses for the DIMENSION entity. Other entity types are left as
            // generated.
            this.dim = dim;
            this.block = new E_Block( name );
            this.points = new E_Vt[ 6 ];
            // The six point slots are handed to the dimension style before the entities are
            // generated.
            parameters.getDimStyle().setVts( points );
            dim.createNtts( E_Multiple.DRAW_UTILIZATION, parameters, null, block );
            // Move the generated entities from the dimension plane into the z=0 plane
            E_Vt vtZ = dim.getNormal( new E_Vt() );
            E_Vt vtX = new E_Vt(), vtY = new E_Vt();
            E_Vt zNormal = new E_Vt( 0.0, 0.0, 1.0 );
            double angle = DxfStream.calcAngle( vtZ, vtX, vtY );
            int count = block.size();
            for( int i=0; i < count; i++ ) {
                E_Ntt ntt = block.get( i );
                switch( ntt.type ) {
                case 1: {
                    E_Vt point = DxfStream.solveCoordinates( vtX, vtY, vtZ, ((E_Line)ntt).getP1() );
                    point.setZ( 0.0 );
                    ((E_Line)ntt).getP1().setCoordinates( point );
                    point = DxfStream.solveCoordinates( vtX, vtY, vtZ, ((E_Line)ntt).getP2() );
                    point.setZ( 0.0 );
                    ((E_Line)ntt).getP2().setCoordinates( point );
                    break;
            }
                // Arcs and texts also get the default normal, and their start angle or rotation
                // loses the frame angle, as writeNtt does for entities it writes directly.
                case 128: {
                    ((E_Arc)ntt).setNormal( zNormal );
                    E_Vt point = DxfStream.solveCoordinates( vtX, vtY, vtZ, ((E_Arc)ntt).getCenter() );
                    point.setZ( 0.0 );
                    ((E_Arc)ntt).getCenter().setCoordinates( point );
                    ((E_Arc)ntt).setAngleStart( ((E_Arc)ntt).getAngleStart() - angle );
                    break;
            }
                case 512: {
                    ((E_Text)ntt).setNormal( zNormal );
                    E_Vt point = DxfStream.solveCoordinates( vtX, vtY, vtZ, ((E_Text)ntt).getPosition() );
                    point.setZ( 0.0 );
                    ((E_Text)ntt).getPosition().setCoordinates( point );
                    ((E_Text)ntt).setRotation( ((E_Text)ntt).getRotation() - angle );
                    break;
                }
                default: break;
                } // switch
            }
        }
/* ************************************************************************** */

        static Object[] collectDimEntries( E_Parameters parameters, E_Dwg dwg, Object[][] pParents, Object[] dimEntries )
        {
            // Walks a drawing recursively for dimensions and appends them to dimEntries, which
            // stays null when none is found. pParents[0] is the list of blocks already walked and
            // is shared by all recursion levels, so a block inserted many times, or inside itself,
            // is walked only once.
            int count = dwg.size();
            for( int i=0; i < count; i++ ) {
                E_Ntt ntt = dwg.get( i );
                if( ntt.type == 0 ) {
                    E_Block block = ((E_Insert)ntt).getBlock();
                    if( block != E_Block.EMPTY ) {
                        if( pParents == null )
                            pParents = new Object[ 1 ][];
                        if( XArrays.indexOf( pParents[ 0 ], block ) == -1 )
                        {
                            pParents[ 0 ] = XArrays.add( pParents[ 0 ], block );
                            dimEntries = collectDimEntries( parameters, block, pParents, dimEntries );
                        }
                    }
                    // writeNtt writes the attributes as copies moved by the insert, so the entries
                    // are made from copies moved the same way.
                    E_Dwg attributes = ((E_Insert)ntt).getAttributes().duplicate();
                    attributes.transform( ((E_Insert)ntt).getViewTransformation( true, new E_Mt() ) );
                    dimEntries = collectDimEntries( parameters, attributes, pParents, dimEntries );
                } else
                if( ntt.type == 2048 )
                {
                    if( dimEntries == null )
                        dimEntries = new Object[ 0 ];
                    // Names follow the entry count, so the first dimension's block is *D0 and the
                    // second *D1.
                    dimEntries = XArrays.add( dimEntries, new DimEntry( parameters, (E_Dim)ntt, "*D"+dimEntries.length ) );
                }
            }
            return dimEntries;
        }

        /**
         * Finds the entry for a dimension or for a dimension block. With two equal dimensions, the
         * first entry wins.
         */
        static DimEntry findDimEntry( Object[] dimEntries, E_Storable item )
        {
            if( dimEntries == null )
                return null;

            // A dimension is matched against the entry's dimension by equality, since attributes
            // are written as copies, and anything else against its block by identity. Returns
            // null when nothing matches.
            boolean isDim = item instanceof E_Dim;
            for( int i=0; i < dimEntries.length; i++ )
                if( isDim ) {
                    if( ((DimEntry)dimEntries[ i ]).dim.equals( item ) ) return (DimEntry)dimEntries[ i ];
                } else {
                    if( ((DimEntry)dimEntries[ i ]).block == item ) return (DimEntry)dimEntries[ i ];
                }

            return null;
        }
/* ************************************************************************** */

    } // DimEntry class

} // main
