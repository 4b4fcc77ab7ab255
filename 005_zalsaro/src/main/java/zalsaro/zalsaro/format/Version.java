/*
 * Format revisions in declaration order, the last being current, plus file-extension and
 * program-name constants.
 */
package zalsaro.zalsaro.format;

public enum Version {
	
	R_2009_11_07,
	R_2010_01_26,
	R_2010_11_25,
	;
	
	public static final String EXT = "ntt";
	public static final String NAME = "ZalsaRo";
	
	public static Version getCurrent() {
		Version x[] = values();
		return x[x.length - 1];
	}
}
