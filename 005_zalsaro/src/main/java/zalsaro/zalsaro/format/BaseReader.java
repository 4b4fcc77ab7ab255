/*
 * Shared parsing and error-reporting helpers for text-based drawing readers, turning attribute
 * strings into numbers, booleans, points, radii, vertex arrays, paths and unit-bearing lengths. On
 * bad input each parser returns a caller-given default or leaves its target unchanged, and reports
 * the problem through showError as a modal dialog over parentComponent. init must run before
 * reading, since it sets the parent component and item store and resets the error counter and the
 * existing-item prompt flag.
 */
package zalsaro.zalsaro.format;

import java.awt.Component;

import javax.swing.JOptionPane;

import zalsaro.common.util.StringParser;
import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Ellipse;
import zalsaro.zalsaro.drawing.E_Filltype;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Linetype;
import zalsaro.zalsaro.drawing.E_NttColor;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_NttProperty;
import zalsaro.zalsaro.drawing.E_Path;
import zalsaro.zalsaro.drawing.E_TextFont;
import zalsaro.zalsaro.drawing.E_Vt;

public class BaseReader {

    protected Component parentComponent;
    protected E_Items items;
    /**
     * Counts the error dialogs shown since init; showError stops showing them after five.
     */
    private int errorCount;
    /**
     * Cleared when the user declines further notices about items that already exist.
     */
    private boolean promptExisting;

    public void init(Component parentComponent, E_Items items) {
        this.parentComponent = parentComponent;
        this.items = items;
        errorCount = 0;
        promptExisting = true;
    }

    protected E_Vt strToVt(String valueString, E_Vt vt) {
        return (E_Vt) parseCoordinates(valueString, vt);
    }

    protected void strToRadius(String valueString, E_Ellipse radius) {
        parseCoordinates(valueString, radius);
    }

    private Object parseCoordinates(String valueString, Object coordinates) {
        // Values may be separated by commas or spaces, as in "1,2" or "1 2".
        StringParser p = new StringParser(valueString, new char[]{',', ' '});
        double x = 0.0, y = 0.0, z = 0.0;
        int i;
        for (i = 0; i < 3; i++) {
            String token = p.nextSubstring(true, new char[0]);
            // Fewer than three tokens simply ends the loop, and missing components stay 0.0, so "1
            // 2" gives (1, 2, 0).
            if (token == null) {
                break;
            }
            double value;
            try {
                value = Double.parseDouble(token);
            } catch (Exception e) {
                showError("Invalid coordinates:\n" + valueString);
                // Setting i to -1 makes the check below skip the update, so a bad number leaves
                // the target untouched.
                i = -1;
                break;
            }
            switch (i) {
                case 0:
                    x = value;
                    break;
                case 1:
                    y = value;
                    break;
                case 2:
                    z = value;
                    break;
            }
        }
        // Zero tokens also leave the target as it was. For an ellipse a single value sets both
        // radii, so "3" gives 3 by 3 while "3,4" gives 3 by 4, and any third value is ignored.
        if (i > 0) {
            if (coordinates instanceof E_Vt) {
                ((E_Vt) coordinates).setCoordinates(x, y, z);
            } else {
                ((E_Ellipse) coordinates).setRadiusX(x);
                ((E_Ellipse) coordinates).setRadiusY(i == 1 ? x : y);
            }
        }
        return coordinates;
    }

    protected E_Vt[] strToVts(String valuesString, int minVertices, int maxVertices, int axis) {
        // With axis 0, the vertices are separated by spaces and each token is a comma-separated
        // group parsed by strToVt; the count bounds do not apply in this mode.
        if (axis == 0) {
            String[] data = StringParser.split(valuesString, new char[]{' '});
            E_Vt[] vertices = new E_Vt[data.length];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = strToVt(data[i], new E_Vt());
            }
            return vertices;
        } else {
            String[] data = StringParser.split(valuesString, new char[]{',', ' '});
            // Otherwise the tokens are read as x,y pairs. The pair count is raised to minVertices,
            // and capped at maxVertices only when maxVertices is at least minVertices, so a
            // smaller max disables the cap.
            int vertexCount = data.length / 2;
            if (vertexCount < minVertices) {
                vertexCount = minVertices;
            }
            if (maxVertices >= minVertices && vertexCount > maxVertices) {
                vertexCount = maxVertices;
            }
            int component = 0;
            int vertexIndex = 0;
            E_Vt[] vertices = new E_Vt[vertexCount];
            for (int i = 0; i < data.length && i < vertices.length * 2; i++) {
                double value = strToReal(data[i], 0.0);
                switch ((component++) % 2) {
                    case 0:
                        vertices[vertexIndex++] = new E_Vt(value, 0.0, 0.0);
                        break;
                    case 1:
                        // An axis of -1 flips the sign of y.
                        vertices[vertexIndex - 1].setY(axis == -1 ? -value : value);
                        break;
                    case 2:
                        vertices[vertexIndex - 1].setZ(value);
                        break;
                }
            }
            // Vertices with no data are padded as (0,0,0), so "1,2,3,4" with minVertices 3 and
            // axis 1 gives (1,2,0), (3,4,0), (0,0,0).
            while (vertexIndex < vertices.length) {
                vertices[vertexIndex++] = new E_Vt();
            }
            return vertices;
        }
    }

    protected double[] strToReals(String valuesString, int minValues, double defaultValue) {
        String[] tokens = StringParser.split(valuesString, new char[0]);
        int valueCount = tokens.length;
        // Slots added to reach minValues stay 0.0; defaultValue only replaces tokens that fail to
        // parse.
        if (valueCount < minValues) {
            valueCount = minValues;
        }
        double[] values = new double[valueCount];
        for (int i = 0; i < tokens.length; i++) {
            values[i] = strToReal(tokens[i], defaultValue);
        }
        return values;
    }

    public double strToReal(String valueString, double defaultValue) {
        double value;
        try {
            // Any failure, including null input, shows an error and returns defaultValue.
            value = Double.parseDouble(valueString.trim());
        } catch (Exception e) {
            showError("Invalid real number:\n" + valueString);
            value = defaultValue;
        }
        return value;
    }

    public int strToInt(String valueString, int defaultValue) {
        int value;
        try {
            value = Integer.parseInt(valueString.trim());
        } catch (Exception e) {
            showError("Invalid integer number:\n" + valueString);
            value = defaultValue;
        }
        return value;
    }

    protected int hexToInt(String valueString, int defaultValue) {
        int value;
        try {
            // Parses with radix 16, so "ff" gives 255.
            value = Integer.parseInt(valueString.trim(), 16);
        } catch (Exception e) {
            showError("Invalid exadecimal value:\n" + valueString);
            value = defaultValue;
        }
        return value;
    }

    protected boolean strToBoolean(String valueString, boolean defaultValue) {
        valueString = valueString.trim();
        // The match is case-insensitive; anything other than true or false reports an error and
        // yields defaultValue.
        boolean value = valueString.compareToIgnoreCase("true") == 0;
        if (!value) {
            if (valueString.compareToIgnoreCase("false") != 0) {
                showError("Invalid boolean value:\n" + valueString);
                value = defaultValue;
            }
        }
        return value;
    }

    protected E_Path strToPath(String pathString) {
        E_Path path = new E_Path();
        // Segments are separated by ';', and each starts with a command token followed by
        // space-separated numbers.
        StringParser p = new StringParser(pathString, new char[]{';'});
        String segment;
        while (true) {
            segment = p.nextSubstring(true, new char[0]);
            if (segment == null) {
                break;
            }
            String[] tokens = StringParser.split(segment, new char[]{' '});
            if (tokens.length == 0) {
                break;
            }
            if (tokens[0].compareTo("M") == 0) {
                // M needs exactly two numbers and A exactly seven; any other count falls through
                // to the break below and ends parsing.
                if (tokens.length == 3) {
                    path.startFrom(
                            strToReal(tokens[1], 0.0),
                            strToReal(tokens[2], 0.0));
                    continue;
                }
            } else if (tokens[0].compareTo("A") == 0) {
                if (tokens.length == 8) {
                    path.arcTo(
                            strToReal(tokens[1], 0.0),
                            strToReal(tokens[2], 0.0),
                            strToReal(tokens[3], 0.0),
                            strToReal(tokens[4], 0.0),
                            strToReal(tokens[5], 0.0),
                            strToReal(tokens[6], 0.0),
                            strToReal(tokens[7], 0.0));
                    continue;
                }
            } else if (tokens.length % 2 != 0) {
                double[] d = new double[tokens.length - 1];
                for (int i3 = 0; i3 < d.length; i3++) {
                    d[i3] = strToReal(tokens[i3 + 1], 0.0);
                }
                if (tokens[0].compareTo("L") == 0) {
                    path.lineTo(d);
                } else if (tokens[0].compareTo("B") == 0) {
                    path.bezierTo(d);
                } else if (tokens[0].compareTo("S") == 0) {
                    path.splineTo(d);
                } else if (tokens[0].compareTo("SP") == 0) {
                    path.splinePolygonTo(d);
                }
                continue;
            }
            break;
        }
        // A non-null segment here means the loop stopped on a malformed or empty segment; the
        // parts already parsed stay in the returned path.
        if (segment != null) {
            showError("Invalid path segment:\n" + segment);
        }
        return path;
    }

    protected double strToLength(String lengthString, double hem, double hex, double hper, double defaultValue) {
        try {
            // A bare number is returned as is. Otherwise the first matching suffix, checked in the
            // order px, pt, pc, mm, cm, in, em, ex, %, selects the factor.
            return Double.parseDouble(lengthString.trim());
        } catch (Exception e) {
            double unitFactor = 0.0;
            int isPercent = 0;
            int index = lengthString.indexOf("px");
            if (index >= 0) {
                unitFactor = 1.0;
            } else {
                index = lengthString.indexOf("pt");
                if (index >= 0) {
                    unitFactor = 1.0;
                } else {
                    index = lengthString.indexOf("pc");
                    if (index >= 0) {
                        unitFactor = 12.0;
                    } else {
                        index = lengthString.indexOf("mm");
                        if (index >= 0) {
                            // Factors convert to points at 72 per inch, so 1 mm is 72 / 25.4 and
                            // "2cm" gives about 56.69.
                            unitFactor = 2.834645669291339;
                        } else {
                            index = lengthString.indexOf("cm");
                            if (index >= 0) {
                                unitFactor = 28.346456692913385;
                            } else {
                                index = lengthString.indexOf("in");
                                if (index >= 0) {
                                    unitFactor = 72.0;
                                } else {
                                    index = lengthString.indexOf("em");
                                    if (index >= 0) {
                                        unitFactor = hem;
                                    } else {
                                        index = lengthString.indexOf("ex");
                                        if (index >= 0) {
                                            unitFactor = hex;
                                        } else {
                                            index = lengthString.indexOf("%");
                                            // When no suffix is recognized, defaultValue is
                                            // returned without an error dialog.
                                            if (index < 0) {
                                                return defaultValue;
                                            }
                                            isPercent = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only the text before the suffix is parsed, so "12px" uses "12".
            String token = lengthString.substring(0, index);
            double length;
            try {
                length = Double.parseDouble(token.trim());
            } catch (Exception e2) {
                showError("Invalid coordinate or length:\n" + lengthString);
                return defaultValue;
            }
            if (isPercent != 0) {
                // A percentage is taken of hper, so "50%" with hper 200 gives 100.
                return hper / 100.0 * length;
            }
            return length * unitFactor;
        }
    }

    public void showError(String message) {
        // At most five dialogs are shown between calls to init, and messages longer than 99
        // characters are cut to 99 plus "...".
        if (errorCount > 4) {
            return;
        }
        int maxLength = 99;
        if (message.length() > maxLength) {
            message = message.substring(0, maxLength) + "...";
        }
        JOptionPane.showMessageDialog(parentComponent, message);
        errorCount++;
    }

    public void showExistingItemName(Object item) {
        if (!promptExisting) {
            return;
        }
        String key;
        if (item instanceof E_NttLayer) {
            key = "FILE_EXISTING_LAY";
        } else if (item instanceof E_NttColor) {
            key = "FILE_EXISTING_CLR";
        } else if (item instanceof E_Linetype) {
            key = "FILE_EXISTING_LNT";
        } else if (item instanceof E_Filltype) {
            key = "FILE_EXISTING_FLT";
        } else if (item instanceof E_TextFont) {
            key = "FILE_EXISTING_FNT";
        } else {
            key = "FILE_EXISTING_BLK";
        }
        // Items that are not E_NttProperty instances are cast to E_Block, matching the fallback
        // key chosen above.
        String name = item instanceof E_NttProperty ? ((E_NttProperty) item).getName() : ((E_Block) item).getName();
        // Any answer other than Yes, including closing the dialog, turns off later notices until
        // init runs again.
        promptExisting = JOptionPane.showConfirmDialog(parentComponent,
                Messages.getMessage(key, name) + "\n\n"
                + Messages.getMessage("FILE_VISUALIZE_QUESTION"), "",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE)
                == JOptionPane.YES_OPTION;
    }
}
