package zalsaro.zalsaro.extents;

import java.awt.Color;

import zalsaro.zalsaro.drawing.E_Mt;
import zalsaro.zalsaro.drawing.E_PlanarNtt;
import zalsaro.zalsaro.drawing.E_Vt;

class FaceShading {

  private static float brightnessScale = 1.0f, ambientLight = 0.25f;

  /**
   * Calculates a new shade
   * by using the dot product of the view direction and the transformed normal.
   * If the shaded components are out of range, the given color is returned.
   **/
  static Color shadeByNormal(Color fillColor, E_Vt viewVector,
                             E_PlanarNtt ntt, E_Mt normalToWCSscaledTransformation) {
    E_Vt origin = ntt.getOrigin(new E_Vt());
    E_Vt normal = ntt.getNormal(new E_Vt());
    // transform the normal as a point relative to the origin
    normal.add(origin);
    normal.transform(normalToWCSscaledTransformation);
    origin.transform(normalToWCSscaledTransformation);
    normal.sub(origin);
    normal.normalize(0.0);

    E_Vt direction = new E_Vt(viewVector);
    direction.sub(origin);
    direction.normalize(0.0);

    // abs lights both sides of a face equally.
    double d = Math.abs(direction.mulS(normal));
    // The factor ranges from 0.25 to 1.25. For example, 0.9 times 1.25 gives 1.125, which Color
    // rejects, so fillColor is kept.
    float shadeFactor = (float) ((ambientLight + d) * brightnessScale);

    float[] shade = fillColor.getRGBComponents(null);

    shade[0] *= shadeFactor;
    shade[1] *= shadeFactor;
    shade[2] *= shadeFactor;

    try {
      fillColor = new Color(shade[0], shade[1], shade[2], shade[3]);
    } catch(IllegalArgumentException e) {}

    return( fillColor );
  }
  
}
