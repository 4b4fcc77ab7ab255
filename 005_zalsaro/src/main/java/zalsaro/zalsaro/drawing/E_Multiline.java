package zalsaro.zalsaro.drawing;

/**
 * Capability of converting the ntt to a grouping of lines and arcs by means 
 * of polylines.
 */
public interface E_Multiline {
    /**
     * Converts the ntt to a polyline by 
     * transforming its geometry with the supplied matrix. 
     */
    public abstract E_Polyline createPolyline(boolean isClosed, E_Mt transMt);
}
