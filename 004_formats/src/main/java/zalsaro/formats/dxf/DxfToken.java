/*
 * DXF names matched by exact constant name. DxfStream.getToken upper-cases values to find them and
 * falls back to UNKNOWN.
 */
package zalsaro.formats.dxf;

/**
 * Tokens defined in the DXF specification.
 */
public enum DxfToken {
	UNKNOWN,
	SECTION,
	ENDSEC,
	HEADER,
	$LTSCALE,
	$TEXTSIZE,
	$EXTMAX,
	$EXTMIN,
	$DIMTXT,
	TABLES,
	TABLE,
	LTYPE,
	STYLE,
	LAYER,
	ENDTAB,
	BLOCKS,
	BLOCK,
	ENDBLK,
	ENTITIES,
	LINE,
	POLYLINE,
	VERTEX,
	CIRCLE,
	ARC,
	TEXT,
	ATTRIB,
	ATTDEF,
	DIMENSION,
	INSERT,
	POINT,
	SOLID,
	HATCH,
	LWPOLYLINE,
	SPLINE,
	ELLIPSE,
	MTEXT,
	SEQEND,
	EOF
	;
}
