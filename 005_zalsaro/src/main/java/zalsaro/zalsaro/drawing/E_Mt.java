/*
 * Holds a 4 by 4 matrix that transforms homogeneous points given as row vectors: the upper left 3
 * by 3 block carries rotation, scale and mirroring, and row 3 carries the translation. The setTo
 * methods overwrite the whole matrix with a transform about one axis chosen by Z_AXIS, Y_AXIS or
 * X_AXIS, and multiply appends another transform after the current one. getScale, getRotation,
 * isMirror and invert read back the element positions that setToTransform fills, so they assume
 * that layout. A single-row matrix from the four-value constructor can act as a point multiplied
 * by a 4 by 4 matrix.
 */
package zalsaro.zalsaro.drawing;

/**
 * The class for 4 by 4 transformation matrices in homogeneous coordinates.
 * No elements are checked for validity by this class, so be aware when
 * using it as a general purpose 4 by 4 matrix.
 */
public class E_Mt {
    /**
     * Indexed as [row][column]. It is 4 by 4 except when made by the single-row constructor, whose
     * 1 by 4 shape fits the four-value setElems and use as the left operand of multiply, but not
     * the sixteen-value setElems.
     */
    private double[][] elements;

    /**
     * Axis selectors for the setTo, getter and invert methods; the setTo switches and isRelativeTo
     * treat any value other than Y_AXIS and X_AXIS like Z_AXIS.
     */
    public static final int Z_AXIS = 0, Y_AXIS = 1, X_AXIS = 2;

    /**
     * Allocates the same shape as source, so copying a 1 by 4 matrix gives a 1 by 4 matrix.
     */
    public E_Mt(E_Mt source) {
        elements = new double[source.elements.length][source.elements[0].length];
        setElems(source);
    }

    public E_Mt() {
        elements = new double[][]{{1, 0, 0, 0},
            {0, 1, 0, 0},
            {0, 0, 1, 0},
            {0, 0, 0, 1}
        };
    }

    /**
     * Builds a single row, for example the point (x, y, z) as x, y, z, 1; multiplying it by a 4 by
     * 4 matrix leaves the transformed point in that row.
     */
    public E_Mt(double elems00, double elems01, double elems02, double elems03) {
        elements = new double[][]{{elems00, elems01, elems02, elems03}};
    }

    public E_Mt(double elems00, double elems01, double elems02, double elems03,
            double elems10, double elems11, double elems12, double elems13,
            double elems20, double elems21, double elems22, double elems23,
            double elems30, double elems31, double elems32, double elems33) {
        elements = new double[][]{{elems00, elems01, elems02, elems03},
            {elems10, elems11, elems12, elems13},
            {elems20, elems21, elems22, elems23},
            {elems30, elems31, elems32, elems33}
        };
    }

    public double getElem(int row, int col) {
        return elements[row][col];
    }

    public void setElem(int row, int col, double val) {
        elements[row][col] = val;
    }

    public void setElems(double elems00, double elems01, double elems02, double elems03) {
        elements[0][0] = elems00;
        elements[0][1] = elems01;
        elements[0][2] = elems02;
        elements[0][3] = elems03;
    }

    /**
     * Needs a 4 by 4 matrix; on a single-row matrix the first write to row 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setElems(double elems00, double elems01, double elems02, double elems03,
            double elems10, double elems11, double elems12, double elems13,
            double elems20, double elems21, double elems22, double elems23,
            double elems30, double elems31, double elems32, double elems33) {
        elements[0][0] = elems00;
        elements[0][1] = elems01;
        elements[0][2] = elems02;
        elements[0][3] = elems03;
        elements[1][0] = elems10;
        elements[1][1] = elems11;
        elements[1][2] = elems12;
        elements[1][3] = elems13;
        elements[2][0] = elems20;
        elements[2][1] = elems21;
        elements[2][2] = elems22;
        elements[2][3] = elems23;
        elements[3][0] = elems30;
        elements[3][1] = elems31;
        elements[3][2] = elems32;
        elements[3][3] = elems33;
    }

    /**
     * Copies over this matrix's shape, so source must have at least as many rows and columns.
     */
    public final void setElems(E_Mt source) {
        for (int i = 0; i < elements.length; i++) {
            for (int j = 0; j < elements[0].length; j++) {
                elements[i][j] = source.elements[i][j];
            }
        }
    }

    /**
     * Compares entries with !=, so 0.0 and -0.0 match and a NaN entry never does; the loops follow
     * this matrix's shape.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        for (int i = 0; i < elements.length; i++) {
            for (int j = 0; j < elements[0].length; j++) {
                if (elements[i][j] != ((E_Mt) obj).elements[i][j])
                    return false;
            }
        }
        return true;
    }

    public void setToIdentity() {
        setElems(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1);
    }

    /**
     * Puts the offset in row 3, so a row point (x, y, z, 1) gains dis.
     */
    public void setToTranslation(E_Vt dis) {
        setElems(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                dis.getX(), dis.getY(), dis.getZ(), 1);
    }

    public void setToTranslation(double dx, double dy, double dz) {
        setElems(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                dx, dy, dz, 1);
    }

    /**
     * Uniform scale whose mirror flag negates two of the three axes: Y_AXIS, and Z_AXIS or any
     * other value, negate y and z, while X_AXIS negates x and z. Scale 2 mirrored for X_AXIS gives
     * the diagonal -2, 2, -2, 1.
     */
    public void setToScale(int rotAxis, double scaleVal, boolean mirror) {
        double xScale = scaleVal;
        double yScale = xScale;
        double zScale = yScale;
        if (mirror) {
            switch (rotAxis) {
                case Y_AXIS:
                    zScale = -zScale;
                    yScale = -yScale;
                    break;
                case X_AXIS:
                    zScale = -zScale;
                    xScale = -xScale;
                    break;
                default:
                    yScale = -yScale;
                    zScale = -zScale;
            }
        }
        setElems(xScale, 0, 0, 0,
                0, yScale, 0, 0,
                0, 0, zScale, 0,
                0, 0, 0, 1);
    }

    public void setToTransform(int rotAxis, double scaleVal, boolean mirror, double rotAngle) {
        setToTransform(rotAxis, 0, 0, 0, scaleVal, mirror, rotAngle);
    }

    public void setToTransform(int rotAxis, E_Vt dis, double scaleVal,
            boolean mirror, double rotAngle) {
        setToTransform(rotAxis, dis.getX(), dis.getY(), dis.getZ(),
                scaleVal, mirror, rotAngle);
    }

    /**
     * Rotates by rotAngle in the plane of the two axes other than rotAxis, scales uniformly, then
     * translates by (dx, dy, dz). The scaled cosine and sine fill the first in-plane row. Without
     * mirror the second row is (-sin, cos) and the rotAxis diagonal is scaleVal; with mirror these
     * become (sin, -cos) and -scaleVal. For Z_AXIS, when E_Toolkit gives cosine 0 and sine 1 at
     * scale 1, (1, 0, 0) maps to (0, 1, 0); mirrored, (0, 1, 0) maps to (1, 0, 0) and z changes
     * sign.
     */
    public void setToTransform(int rotAxis, double dx, double dy, double dz,
            double scaleVal, boolean mirror, double rotAngle) {
        // get base rotation parameters
        double cosValue = E_Toolkit.cos(rotAngle) * scaleVal;
        double sinValue = E_Toolkit.sin(rotAngle) * scaleVal;
        double alphaValue = scaleVal;
        double betaValue;
        double gammaValue;
        if (mirror) {
            betaValue = sinValue;
            gammaValue = -cosValue;
            alphaValue = -alphaValue;
        } else {
            betaValue = -sinValue;
            gammaValue = cosValue;
        }
        // rotate around appropriate axis
        switch (rotAxis) {
            case Y_AXIS:
                setElems(cosValue, 0, sinValue, 0,
                        0, alphaValue, 0, 0,
                        betaValue, 0, gammaValue, 0,
                        dx, dy, dz, 1);
                break;
            case X_AXIS:
                setElems(alphaValue, 0, 0, 0,
                        0, cosValue, sinValue, 0,
                        0, betaValue, gammaValue, 0,
                        dx, dy, dz, 1);
                break;
            default: // Z axis
                setElems(cosValue, sinValue, 0, 0,
                        betaValue, gammaValue, 0, 0,
                        0, 0, alphaValue, 0,
                        dx, dy, dz, 1);
        }
    }

    /**
     * Uses the same linear part as setToTransform, but row 3 is chosen so the two in-plane
     * coordinates of center map to themselves; the coordinate along rotAxis gets no offset and is
     * only scaled. For Z_AXIS with cosine 0, sine 1, scale 1 and center (2, 0, 0), row 3 is (2,
     * -2, 0), so (2, 0) goes to (0, 2) and then back to (2, 0).
     */
    public void setToPointTransform(int rotAxis, double scaleVal, boolean mirror,
            double rotAngle, E_Vt center) {
        // get base rotation parameters
        double cosValue = E_Toolkit.cos(rotAngle) * scaleVal;
        double sinValue = E_Toolkit.sin(rotAngle) * scaleVal;
        double betaValue, gammaValue;
        double alphaValue = scaleVal;
        if (mirror) {
            betaValue = sinValue;
            gammaValue = -cosValue;
            alphaValue = -alphaValue;
        } else {
            betaValue = -sinValue;
            gammaValue = cosValue;
        }
        // get center coordinates
        double xCorr = center.getX();
        double yCorr = center.getY();
        double zCorr = center.getZ();
        // rotate around appropriate axis around center
        switch (rotAxis) {
            case Y_AXIS: {
                // With mirror the second in-plane row is negated, so the matching center
                // coordinate enters with its sign flipped to keep center in place.
                double zMirrored = mirror ? -zCorr : zCorr;
                setElems(cosValue, 0, sinValue, 0,
                        0, alphaValue, 0, 0,
                        betaValue, 0, gammaValue, 0,
                        -xCorr * cosValue + zMirrored * sinValue + xCorr,
                        0,
                        -xCorr * sinValue - zMirrored * cosValue + zCorr,
                        1);
                break;
            }
            case X_AXIS: {
                double zMirrored = mirror ? -zCorr : zCorr;
                setElems(alphaValue, 0, 0, 0,
                        0, cosValue, sinValue, 0,
                        0, betaValue, gammaValue, 0,
                        0,
                        -yCorr * cosValue + zMirrored * sinValue + yCorr,
                        -yCorr * sinValue - zMirrored * cosValue + zCorr,
                        1);
                break;
            }
            default: { // Z axis
                double yMirrored = mirror ? -yCorr : yCorr;
                setElems(cosValue, sinValue, 0, 0,
                        betaValue, gammaValue, 0, 0,
                        0, 0, alphaValue, 0,
                        -xCorr * cosValue + yMirrored * sinValue + xCorr,
                        -xCorr * sinValue - yMirrored * cosValue + yCorr,
                        0, 1);
            }
        }
    }

    public void setToAxisTransform(E_Vt axisRot, E_Mt baseRot) {
        setToAxisTransform(axisRot, baseRot, null);
    }

    /**
     * Applies baseRot about the direction axisRot instead of the z axis, and about origin when one
     * is given. The steps are a shift by -origin, turns that bring axisRot onto +z, baseRot, the
     * reverse turns, and the shift back. Each step is appended with multiply, so the order of
     * these calls is the order in which they act on a point; the matrix must be 4 by 4.
     */
    public void setToAxisTransform(E_Vt axisRot, E_Mt baseRot, E_Vt origin) {
        // shift to origin
        E_Vt dis = new E_Vt();
        boolean hasOrigin = origin != null;
        if (hasOrigin) {
            dis.setCoordinates(origin);
            dis.invert();
        }
        // Starts from a translation by -origin, or the identity when origin is null, which also
        // discards the old contents.
        setToTranslation(dis);
        // x, y, and z direction coordinates
        boolean rotOnY = false, rotOnX = false;
        double rad = 0, ySin = 0, sin = 0, cos = 0;
        double xVal = axisRot.getX();
        double yVal = axisRot.getY();
        double zVal = axisRot.getZ();
        E_Mt tempMt = new E_Mt();
        // rotate around x axis if needed
        double yzAdj = Math.sqrt(yVal * yVal + zVal * zVal);
        // The turn about x moves the axis (x, y, z) to (x, 0, sqrt(y² + z²)); it is skipped when y
        // and z are both 0 or when y is 0 and z is exactly 1. For (0, 3, 4), cos is 0.8 and sin
        // 0.6, and the axis becomes (0, 0, 5).
        rotOnY = yzAdj != 0 && (yzAdj != 1 || zVal != 1 || yVal != 0);
        if (rotOnY) {
            cos = zVal / yzAdj;
            sin = yVal / yzAdj;
            tempMt.setElems(1, 0, 0, 0,
                    0, cos, sin, 0,
                    0, -sin, cos, 0,
                    0, 0, 0, 1);
            multiply(tempMt);
        }
        // rotate around y axis if needed
        double xyzAdj = Math.sqrt(xVal * xVal + yVal * yVal + zVal * zVal);
        // The turn about y then moves (x, 0, r) onto (0, 0, length of axisRot); it is skipped for
        // a zero axis or when x is 0 and r is 1. For (3, 0, 4), rad is 0.8 and ySin 0.6, and the
        // axis lands on (0, 0, 5).
        rotOnX = xyzAdj != 0 && (xyzAdj != 1 || yzAdj != 1 || xVal != 0);
        if (rotOnX) {
            rad = yzAdj / xyzAdj;
            ySin = xVal / xyzAdj;
            tempMt.setElems(rad, 0, ySin, 0,
                    0, 1, 0, 0,
                    -ySin, 0, rad, 0,
                    0, 0, 0, 1);
            multiply(tempMt);
        }
        // apply base transform
        multiply(baseRot);
        // revert rotation around y and x axis if needed
        if (rotOnX) {
            // The two turns are undone with their transposes in reverse order, so the axis returns
            // to its own direction after baseRot.
            tempMt.setElems(rad, 0, -ySin, 0,
                    0, 1, 0, 0,
                    ySin, 0, rad, 0,
                    0, 0, 0, 1);
            multiply(tempMt);
        }
        if (rotOnY) {
            tempMt.setElems(1, 0, 0, 0,
                    0, cos, -sin, 0,
                    0, sin, cos, 0,
                    0, 0, 0, 1);
            multiply(tempMt);
        }
        // shift back to original origin
        if (hasOrigin) {
            // Shifts back by origin, which undoes the first step.
            tempMt.setToTranslation(origin);
            multiply(tempMt);
        }
    }

    /**
     * Replaces this matrix with this × factorMt, so a row point is moved by this matrix first and
     * by factorMt second. The left operand is copied first because entries of this are overwritten
     * while later sums still read them; terms with a zero factor are skipped. A 1 by 4 left
     * operand works with a 4 by 4 factorMt.
     */
    public void multiply(E_Mt factorMt) {
        E_Mt tempMt = new E_Mt(this);
        for (int row = 0; row < elements.length; row++) {
            for (int col = 0; col < elements[0].length; col++) {
                elements[row][col] = 0;
                for (int x = 0; x < elements[0].length; x++) {
                    double preFactor = tempMt.elements[row][x];
                    if (preFactor != 0) {
                        double postFactor = factorMt.elements[x][col];
                        if (postFactor != 0)
                            elements[row][col] += preFactor * postFactor;
                    }
                }
            }
        }
    }

    /**
     * Turns a matrix of the setToTransform form for rotAxis into its inverse; entries outside that
     * form are overwritten, not inverted.
     */
    public void invert(int rotAxis) {
        invertAt(rotAxis, primaryAxis(rotAxis), secondaryAxis(rotAxis));
    }

    /**
     * Reads the translation, scale, mirror flag and angle, then rebuilds the inverse with the
     * reciprocal scale and the same mirror flag. The angle is negated only without mirror, because
     * the mirrored in-plane block (cos, sin; sin, -cos) is its own inverse.
     */
    private void invertAt(int rotAxis, int mainIndex, int secondaryIndex) {
        E_Vt baseDis = getTranslation(new E_Vt());
        baseDis.invert();
        double baseScale = 1 / axisScale(mainIndex, secondaryIndex);
        boolean mirror = isMirroredAt(mainIndex, secondaryIndex);
        double baseAngle = axisAngle(mainIndex, secondaryIndex);
        if (!mirror)
            baseAngle = -baseAngle;
        setToTransform(rotAxis, 0, 0, 0, baseScale, mirror, baseAngle);
        // The inverse translation is -t times the new linear block as a row vector: for scale 2,
        // no turn and t = (4, 0, 0) it is (-2, 0, 0), and (1, 0, 0) goes to (6, 0, 0) and back to
        // (1, 0, 0).
        for (int col = 0; col < 3; col++)
            elements[3][col] = baseDis.getX() * elements[0][col]
                    + baseDis.getY() * elements[1][col] + baseDis.getZ() * elements[2][col];
    }

    /**
     * Fills the given vector with row 3 and returns it, so callers can reuse one instance.
     */
    public E_Vt getTranslation(E_Vt trans) {
        trans.setCoordinates(elements[3][0], elements[3][1], elements[3][2]);
        return trans;
    }

    /**
     * When the sine entry is zero the scale is the absolute cosine entry, for example 2 for an
     * entry of -2; otherwise axisScale works it out from the angle.
     */
    public double getScale(int rotAxis) {
        double modVal;
        int mainIndex = primaryAxis(rotAxis);
        int secondaryIndex = secondaryAxis(rotAxis);
        if (elements[mainIndex][secondaryIndex] == 0)
            modVal = Math.abs(elements[mainIndex][mainIndex]);
        else
            modVal = axisScale(mainIndex, secondaryIndex);
        return modVal;
    }

    private double axisScale(int mainIndex, int secondaryIndex) {
        if (elements[mainIndex][secondaryIndex] == 0)
            return Math.abs(elements[mainIndex][mainIndex]);
        double modVal;
        double rot = axisAngle(mainIndex, secondaryIndex);
        double cos = E_Toolkit.cos(rot), sin = E_Toolkit.sin(rot);
        // Divides by the larger of the two trigonometric values, which avoids dividing by one near
        // zero.
        if (Math.abs(cos) > Math.abs(sin))
            modVal = elements[mainIndex][mainIndex] / cos;
        else
            modVal = elements[mainIndex][secondaryIndex] / sin;
        return modVal;
    }

    public boolean isMirror(int rotAxis) {
        return isMirroredAt(primaryAxis(rotAxis), secondaryAxis(rotAxis));
    }

    /**
     * True when the two in-plane diagonal entries are opposite and nonzero, as setToTransform
     * leaves them with mirror; a zero cosine entry gives false.
     */
    private boolean isMirroredAt(int mainIndex, int secondaryIndex) {
        return elements[mainIndex][mainIndex] == -elements[secondaryIndex][secondaryIndex]
                && elements[mainIndex][mainIndex] != 0;
    }

    public double getRotation(int rotAxis) {
        return axisAngle(primaryAxis(rotAxis), secondaryAxis(rotAxis));
    }

    /**
     * Angle of the first in-plane row from Math.atan2, in radians; scaling both entries by the
     * same positive factor leaves it unchanged.
     */
    private double axisAngle(int mainIndex, int secondaryIndex) {
        return Math.atan2(elements[mainIndex][secondaryIndex], elements[mainIndex][mainIndex]);
    }

    /**
     * Row holding the scaled cosine and sine, 1 for X_AXIS and 0 otherwise; secondaryAxis gives
     * the sine column, 1 for Z_AXIS and 2 otherwise, which matches the layout setToTransform
     * writes.
     */
    private int primaryAxis(int rotAxis) {
        return rotAxis == X_AXIS ? 1 : 0;
    }

    private int secondaryAxis(int rotAxis) {
        return rotAxis == Z_AXIS ? 1 : 2;
    }

    /**
     * True when the coordinate of rotAxis maps only onto itself: its diagonal entry is nonzero and
     * the rest of its row and column in the 3 by 3 block are zero. Here X_AXIS selects index 0,
     * Y_AXIS index 1, and Z_AXIS or any other value index 2; row 3 is not checked.
     */
    public boolean isRelativeTo(int rotAxis) {
        int mainIndex, secondaryIndex, tertiaryIndex;
        switch (rotAxis) {
            case Y_AXIS:
                mainIndex = 1;
                secondaryIndex = 0;
                tertiaryIndex = 2;
                break;
            case X_AXIS:
                mainIndex = 0;
                secondaryIndex = 1;
                tertiaryIndex = 2;
                break;
            default: // Z_AXIS
                mainIndex = 2;
                secondaryIndex = 0;
                tertiaryIndex = 1;
        }
        return elements[mainIndex][mainIndex] != 0
                && elements[mainIndex][secondaryIndex] == 0
                && elements[mainIndex][tertiaryIndex] == 0
                && elements[secondaryIndex][mainIndex] == 0
                && elements[tertiaryIndex][mainIndex] == 0;
    }
}
