/*
 * Static math helpers for drawing: building view and projection E_Mt values from E_Vt inputs,
 * cleaning up sine, cosine and angle results, and rounding or snapping with a tolerance.
 * getViewTransformation has a forward and an inverse path. The forward path starts by subtracting
 * the origin and ends with the scale and centre. The inverse path starts with 1/scale and the
 * centre removed and ends by adding the origin back. Between them it builds blocks from the
 * normal, an optional mirror and an in-plane block from the up vector. getProjectionView checks a
 * centre-of-projection vector and appends a parallel or perspective block to a copy of view.
 */
package zalsaro.zalsaro.drawing;

public class E_Toolkit {
  public static final double PP = 2.0 * Math.PI;
  public static final double P = Math.PI / 2.0;
  public static final int MAX_FRACTION_DIGITS = 7;
  /**
   * Shared tolerance for roundOff, roundDiff and isZero.
   */
  public static final double DEFAULT_OFFSET = 0.0000001;

  public static E_Mt getViewTransformation(boolean inverse, E_Mt result,
                                           E_Vt origin, E_Vt normal, E_Vt up,
                                           double scale, double centerX, double centerY, boolean mirrored) {
    E_Mt firstMatrix;
    double n;

    if (inverse) {
      n = 1.0 / scale;
      // Inverse start: divides by scale and removes the centre; e.g. scale 2 with centre (100, 50)
      // gives 0.5 with -50 and -25.
      result.setElems(n, 0, 0, 0, 0, n, 0, 0, 0, 0, n, 0, -centerX / scale, -centerY / scale, 0, 1);

      if (origin != null && !origin.equals(0.0, 0, 0)) {
        firstMatrix = new E_Mt(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, origin.getX(), origin.getY(), origin.getZ(), 1);
      }
      else {
        firstMatrix = null;
      }
    }
    else {
      double startX, startY, startZ;

      // A null or zero origin needs no shift, so both paths skip it.
      if (origin == null || origin.equals(0.0, 0, 0)) {
        startX = startY = startZ = 0;
      }
      else {
        startX = -origin.getX();
        startY = -origin.getY();
        startZ = -origin.getZ();
      }

      result.setElems(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, startX, startY, startZ, 1);

      // When scale is 1 and the centre is zero, firstMatrix stays null and the last multiply is
      // skipped.
      if (scale == 1 && centerX == 0 && centerY == 0) {
        firstMatrix = null;
      }
      else {
        firstMatrix = new E_Mt(scale, 0, 0, 0, 0, scale, 0, 0, 0, 0, scale, 0, centerX, centerY, 0, 1);
      }
    }

    double upX = normal.getX();
    double upY = normal.getY();
    double upZ = normal.getZ();
    // upLength is the length of the normal's y-z part; it is 0 when the normal lies along x, e.g.
    // (1, 0, 0), and then no y-z block is built.
    double upLength = Math.sqrt(upY * upY + upZ * upZ);
    E_Mt secondMatrix;
    E_Mt matrix1;

    if (upLength == 0) {
      secondMatrix = matrix1 = null;
    }
    else {
      // val1 and val2 form a unit cosine/sine pair; e.g. normal (0, 0, 1) gives 1 and 0.
      double val1 = upZ / upLength;
      double val2 = upY / upLength;

      secondMatrix = new E_Mt(1, 0, 0, 0, 0, val1, val2, 0, 0, -val2, val1, 0, 0, 0, 0, 1);

      if (!inverse) {
        matrix1 = new E_Mt(secondMatrix);
      }
      else {
        matrix1 = new E_Mt(1, 0, 0, 0, 0, val1, -val2, 0, 0, val2, val1, 0, 0, 0, 0, 1);
      }
    }

    // In the inverse case matrix3 is refilled right below. Its first value matters only through
    // the secondMatrix multiply, which does not run when secondMatrix is null, so a plain E_Mt is
    // enough there.
    E_Mt matrix3 = (inverse && secondMatrix == null ?
      new E_Mt() :
      new E_Mt(upLength, 0, upX, 0, 0, 1, 0, 0, -upX, 0, upLength, 0, 0, 0, 0, 1)
    );

    // secondMatrix must take matrix3 before matrix3 is reused; the combined block is read again
    // for the up direction below.
    if (secondMatrix != null) {
      secondMatrix.multiply(matrix3);
    }

    if (inverse) {
      matrix3.setElems(upLength, 0, -upX, 0, 0, 1, 0, 0, upX, 0, upLength, 0, 0, 0, 0, 1);
    }

    if (inverse) {
      E_Mt rotation = new E_Mt(matrix3);

      if (matrix1 != null) {
        rotation.multiply(matrix1);
      }

      matrix1 = rotation;
    }
    else if (matrix1 == null) {
      matrix1 = new E_Mt(matrix3);
    }
    else {
      matrix1.multiply(matrix3);
    }

    // Forward mirroring puts the mirror block in front of matrix1; inverse mirroring appends the
    // opposite-sign block after it.
    if (mirrored) {
      if (inverse) {
        matrix3.setElems(1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1);
        matrix1.multiply(matrix3);
      }
      else {
        matrix3.setElems(1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1);
        matrix3.multiply(matrix1);
        matrix1.setElems(matrix3);
      }
    }

    if (secondMatrix != null || up != null) {
      if (secondMatrix == null) {
        secondMatrix = new E_Mt();
      }

      double xa, ya;

      // The up vector is projected through the first two rows of secondMatrix. Without an up
      // vector, row 1 of secondMatrix is used. If the projected length is 0, no in-plane block is
      // added.
      if (up != null) {
        xa = up.getX() * secondMatrix.getElem(0, 0) + up.getY() * secondMatrix.getElem(1, 0);
        ya = up.getX() * secondMatrix.getElem(0, 1) + up.getY() * secondMatrix.getElem(1, 1);
      }
      else {
        xa = secondMatrix.getElem(1, 0);
        ya = secondMatrix.getElem(1, 1);
      }

      double aLength = Math.sqrt(xa * xa + ya * ya);

      if (aLength != 0) {
        double val2 = ya / aLength;
        // val3 changes sign on the inverse path. The inverse path applies the block straight to
        // result; the forward path appends it to matrix1.
        double val3 = (inverse ? -xa / aLength : xa / aLength);

        secondMatrix.setElems(val2, val3, 0, 0, -val3, val2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

        if (inverse) {
          result.multiply(secondMatrix);
        }
        else {
          matrix1.multiply(secondMatrix);
        }
      }
    }

    // Final order is result, matrix1, then firstMatrix, which is why firstMatrix holds the scale
    // when forward and the origin when inverse.
    result.multiply(matrix1);

    if (firstMatrix != null) {
      result.multiply(firstMatrix);
    }

    return result;
  }

  public static E_Mt getProjectionView(boolean parallel, E_Vt cop, E_Mt view, E_Mt result) {
    E_Mt projectionMatrix;
    double copZ = cop.getZ();

    if (parallel) {
      // Invalid input is reported on stderr and result is returned untouched, so callers get
      // whatever it already held.
      if (copZ == 0) {
        System.err.println("Invalid direction of parallel projection vector.");
        return result;
      }
      // Example: cop (1, 2, 4) gives -0.25 and -0.5 for the x and y terms.
      projectionMatrix = new E_Mt(1, 0, 0, 0, 0, 1, 0, 0, -cop.getX() / copZ, -cop.getY() / copZ, 0, 0, 0, 0, 0, 1);
    }
    else {
      if (copZ <= 0) {
        System.err.println("Center of projection behind the plane.");
        return result;
      }
      else {
        // Perspective needs cop z > 0; it is negated before it goes into the block.
        copZ = -copZ;
        projectionMatrix = new E_Mt(copZ, 0, 0, 0, 0, copZ, 0, 0, cop.getX(), cop.getY(), 0, 1, 0, 0, 0, copZ);
      }
    }

    result.setElems(view);
    result.multiply(projectionMatrix);

    return result;
  }

  public static double sin(double n) {
    return sinOrCos(n, true);
  }

  public static double cos(double n) {
    return sinOrCos(n, false);
  }

  private static double sinOrCos(double n, boolean sin) {
    double result = (sin ? Math.sin(n) : Math.cos(n));

    // Values within 1e-15 become 0 only if the other function is exactly ±1; e.g. Math.cos(π/2) is
    // about 6e-17 while Math.sin(π/2) is 1, so cos gives 0.
    if (Math.abs(result) <= 1.0e-15) {
      if (Math.abs((sin ? Math.cos(n) : Math.sin(n))) == 1) {
        result = 0;
      }
    }

    return result;
  }

  public static double zeroTo2pi(double n) {
    // Java's % keeps the sign of n, so a negative remainder is shifted up; e.g. -π/2 becomes 3π/2.
    double result = n % PP;

    if (result < 0) {
      result += PP;
    }

    return result;
  }

  public static double snap(double n, double interval) {
    // The cast truncates toward zero, then the value moves one interval away from zero when the
    // remainder is at least half; e.g. interval 5: 7 → 5, 8 → 10, -8 → -10.
    int x = (int) (n / interval);

    if (Math.abs(n - x * interval) >= interval / 2) {
      if (n < 0) {
        --x;
      }
      else {
        ++x;
      }
    }
    return x * interval;
  }

  public static double round(double n) {
    return round(n, MAX_FRACTION_DIGITS);
  }

  public static double round(double input, int fractionDigits) {
    double result = input;

    // A negative digit count returns the input unchanged; e.g. 1.23456789 with 7 digits gives
    // 1.2345679.
    if (fractionDigits == 0) {
      result = Math.round(input);
    }
    else if (fractionDigits > 0) {
      double factor = Math.pow(10, fractionDigits);
      result = Math.round(input * factor) / factor;
    }

    return result;
  }

  /**
   * Zaokrągla liczbę do wartości całkowitej, jeśli jej część ułamkowa mieści się we wstępnie zdefiniowanym zakresie.
   *
   * @param n Liczba typu ułamkowego do zaokrąglenia.
   * @return Jeśli moduł części ułamkowej liczby jest mniejszy niż {@link #DEFAULT_OFFSET DEFAULT_OFFSET}, wynikiem
   * operacji jest najbliższa liczba całkowita. W przeciwnym razie zwracana jest wartość wejściowa.
   */
  public static double roundOff(double n) {
    return roundOff(n, DEFAULT_OFFSET);
  }

  /**
   * Zaokrągla liczbę do wartości całkowitej, jeśli jej część ułamkowa mieści się w określonym zakresie.
   *
   * @param n Liczba typu ułamkowego do przybliżenia.
   * @param offset Odchylenie od wartości całkowitej wyrażone liczbą typu ułamkowego.
   *
   * @return Jeśli moduł części ułamkowej liczby jest mniejszy niż wartość parametru <code>offset</code>, wynikiem
   * operacji jest najbliższa liczba całkowita. W przeciwnym razie zwracana jest wartość wejściowa.
   */
  public static double roundOff(double n, double offset) {
    double result = Math.rint(n);

    // -0.0 compares equal to 0, so this replaces the negative zero that Math.rint returns for
    // inputs such as -0.3 with positive zero.
    if (result == 0) {
      result = 0;
    }

    double dx = n - result;
    // Example with the default offset 1e-7: 2.00000005 gives 2.0, while 2.1 stays 2.1.
    return ((dx < offset && dx > -offset) ? result : n);
  }

  public static double roundDiff(double n, double offset) {
    // offset is passed on as actual, so this returns offset when it is within DEFAULT_OFFSET of n,
    // and otherwise n.
    return roundDiff(n, offset, DEFAULT_OFFSET);
  }

  public static double roundDiff(double expected, double actual, double tolerance) {
    // Example: expected 1.0 and actual 1.00000001 with tolerance 1e-7 returns 1.00000001.
    return (Math.abs(expected - actual) < tolerance ? actual : expected);
  }

  public static boolean isZero(double n) {
    return isZero(n, DEFAULT_OFFSET);
  }

  public static boolean isZero(double n, double offset) {
    // The comparison is strict, so a value exactly equal to offset is not treated as zero.
    return Math.abs(n) < offset;
  }

}
