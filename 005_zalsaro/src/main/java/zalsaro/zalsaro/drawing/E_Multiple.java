package zalsaro.zalsaro.drawing;

import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Must be implemented by any ntt that is to be drawn from more 
 * than one portion of tree data.
 */
public interface E_Multiple {
    /**
     * Purpose codes for the utilization argument of createNtts. The value tells the implementation
     * which intermediate ntt to build for that purpose.
     */
    public static final int EXPLODE_UTILIZATION = 0;
    public static final int FAST_SELECT_UTILIZATION = 1;
    public static final int FILTER_UTILIZATION = 2;
    public static final int SORT_UTILIZATION = 3;
    public static final int DRAW_UTILIZATION = 4;
    public static final int BOUNDARY_UTILIZATION = 5;
    public static final int SELECT_UTILIZATION = 6;


    /**
     * Returns an intermediate ntt to be transformed by the supplied 
     * transform matrix. Which ntt is created is based on the purpose 
     * specified in the utilization parameter.
     */
    public abstract E_Dwg createNtts(int utilization, E_Parameters parameters,
            E_Mt baseTransMt, E_Dwg dependencyNtt);
}
