/*
 * Holds an ordered list of drawing entities and works on them as a group. Selection, clipping and
 * extents work is handed to WindowSelector, ClipChecker and Extents, which receive this drawing.
 * The select overloads that take an output drawing append matches to it and return its total size,
 * so items it already held are counted too. Passing null instead of an output turns most of them
 * into counters or existence tests. findExtension relies on findBounds to fit a viewport around
 * all items.
 */
package zalsaro.zalsaro.drawing;

import zalsaro.common.util.XArray;
import zalsaro.zalsaro.extents.ClipChecker;
import zalsaro.zalsaro.extents.Extents;
import zalsaro.zalsaro.extents.WindowSelector;
import zalsaro.zalsaro.tools.E_Display;
import zalsaro.zalsaro.tools.E_Parameters;

public class E_Dwg
{
    private XArray items;

    public E_Dwg()
    {

        items = new XArray();
    }

    /**
     * The capacity sizes the backing XArray; the second argument is passed as is.
     */
    public E_Dwg(int capacity)
    {
        items = new XArray(capacity, true);
    }

    /**
     * Returns the given drawing, or a new empty one for null, so callers never receive null.
     */
    public static E_Dwg getDwg(E_Dwg dwg)
    {
        return dwg != null ? dwg : new E_Dwg();
    }

    public Object[] getArray()
    {
        return items.getArray();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public E_Ntt get(int index)
    {
        return (E_Ntt)items.get(index);
    }

    public void set(int index, E_Ntt obj)
    {
        items.set(index, obj);
    }

    public int indexOf(E_Ntt obj)
    {
        return items.indexOf(obj);
    }

    public void add(E_Ntt... objs)
    {
        items.add(objs);
    }

    public void add(int index, E_Ntt... objs)
    {
        items.add(index, objs);
    }

    /**
     * Appends the other drawing's entries in their current order; the other drawing is left as it
     * was.
     */
    public void add(E_Dwg dwg)
    {
        items.add(dwg.items);
    }

    public void remove(int index)
    {
        items.remove(index);
    }

    public void removeRange(int fromIndex, int toIndex)
    {
        items.removeRange(fromIndex, toIndex);
    }

    public void remove(E_Dwg dwg)
    {
        items.remove(dwg.items);
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * Two drawings are equal when they hold the same number of items and each position's items are
     * equal, so the same entities in a different order are not equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;

        if(obj == null)
            return false;

        if(getClass() != obj.getClass())
            return false;

        int count = items.size();

        if(count != ((E_Dwg)obj).items.size())
            return false;

        for(int i = 0; i < count; i++)
        {
            if(!items.get(i).equals(((E_Dwg)obj).items.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Mixes only the class of each item, in order, with the usual 31 multiplier; null items add 0.
     * Drawings that hold items of the same classes in the same order therefore share a hash.
     */
    @Override
    public int hashCode()
    {
        int hash = 1;
        int count = items.size();

        for(int i = 0; i < count; i++)
        {
            Object item = items.get(i);
            hash = 31 * hash + (item != null ? item.getClass().hashCode() : 0);
        }

        return hash;
    }

    /**
     * Calls each entity's own duplicate(), while duplicate(properties) calls duplicate(properties)
     * on each, so the given properties can be applied to every copy.
     */
    public E_Dwg duplicate()
    {
        return duplicateItems(true, null);
    }

    public E_Dwg duplicate(E_Ntt properties)
    {
        return duplicateItems(false, properties);
    }

    private E_Dwg duplicateItems(boolean changeProperties, E_Ntt properties)
    {
        int count = items.size();
        E_Dwg dwg = new E_Dwg(count);

        if(changeProperties)
        {
            for(int i = 0; i < count; i++)
                dwg.items.add(get(i).duplicate());
        }
        else
        {
            for(int i = 0; i < count; i++)
                dwg.items.add(get(i).duplicate(properties));
        }

        return dwg;
    }

    /**
     * Unlike duplicate, this never calls duplicate on the entities; the new drawing is filled from
     * this drawing's list.
     */
    public E_Dwg copy()
    {
        E_Dwg dwg = new E_Dwg(items.size());
        dwg.items.add(items);
        return dwg;
    }

    public void transform(E_Mt mt)
    {
        int count = items.size();

        for(int i = 0; i < count; i++)
            get(i).transform(mt);
    }

    public void setSelected(boolean value)
    {
        int count = items.size();

        for(int i = 0; i < count; i++)
            get(i).setSelected(value);
    }

    /**
     * Picks items inside or crossing the rectangle p1-p2, as set by inside, with the given
     * tolerance. The polygon overload below does the same for a vertex outline. Matches are
     * appended to out.
     */
    public int select(E_Mt mt, boolean skipFrozen, boolean skipLocked, boolean approximate, E_Parameters prm, Double tolerance, E_Vt p1, E_Vt p2, boolean inside, E_Dwg out)
    {
        WindowSelector selector = new WindowSelector(skipFrozen, skipLocked, approximate, prm, tolerance);
        selector.setArea(inside, p1, p2, null);
        selector.selectFrom(this, mt, null, 0, out);
        return out.items.size();
    }

    public int select(E_Mt mt, boolean skipFrozen, boolean skipLocked, boolean approximate, E_Parameters prm, E_Vt[] poly, boolean inside, E_Dwg out)
    {
        WindowSelector selector = new WindowSelector(skipFrozen, skipLocked, approximate, prm, null);
        selector.setArea(inside, null, null, poly);
        selector.selectFrom(this, mt, null, 0, out);
        return out.items.size();
    }

    /**
     * The result of ClipChecker.isClear is dropped; only what it does to this drawing counts.
     */
    public void filter(double zMax, double zMin, E_Mt mt, E_Parameters prm)
    {
        ClipChecker.isClear(zMax, zMin, mt, prm, this);
    }

    public int count(boolean invert)
    {
        return select(invert, null);
    }

    /**
     * An item is taken when its selected flag equals invert. With invert false the unselected
     * items are taken, and with true the selected ones. With out null nothing is stored and only
     * the matches are counted.
     */
    public int select(boolean invert, E_Dwg out)
    {
        int count = 0;
        int nCount = items.size();
        boolean selected;
        E_Ntt ntt;

        for(int i = 0; i < nCount; i++)
        {
            ntt = get(i);
            selected = ntt.isSelected();

            if(selected == invert)
            {
                if(out != null)
                    out.items.add(ntt);
                else
                    count++;
            }
        }

        return out != null ? out.items.size() : count;
    }

    /**
     * Maps what to a property kind and matches by reference identity. Kind 0 only looks at inserts
     * (type 0) whose block is what. With out null it returns -1 at the first match, or 0 if there
     * is none, so it works as an existence test.
     */
    public int select(Object what, E_Dwg out)
    {
        int type;

        if(what instanceof E_Block)
            type = 0;
        else if(what instanceof E_NttLayer)
            type = 1;
        else if(what instanceof E_NttColor)
            type = 2;
        else if(what instanceof E_Linetype)
            type = 3;
        else if(what instanceof E_Filltype)
            type = 4;
        else if(what instanceof E_TextFont)
            type = 5;
        else
            throw new IllegalArgumentException("instance of E_Block or E_NttProperty is required");

        boolean matching;
        int nCount = items.size();
        E_Ntt ntt;

        for(int i = 0; i < nCount; i++)
        {
            ntt = get(i);

            switch(type)
            {
            case 0:
                matching = (ntt.type == 0) && (((E_Insert)ntt).getBlock() == what);
                break;
            case 1:
                matching = ntt.getNttLayer() == what;
                break;
            case 2:
                matching = ntt.getNttColor() == what;
                break;
            case 3:
                matching = ntt.getLinetype() == what;
                break;
            case 4:
                matching = ntt.getFilltype() == what;
                break;
            default:
                matching = ntt.getTextFont() == what;
                break;
            }

            if(matching)
            {
                if(out != null)
                    out.items.add(ntt);
                else
                    return -1;
            }
        }

        return out == null ? 0 : out.items.size();
    }

    public int count(boolean invert, short type)
    {
        return select(invert, type, null);
    }

    /**
     * An item matches when its type equals type or shares any bit with it. For example, type 192
     * matches items of type 64 or 128. Type 0 matches only items whose type is exactly 0, because
     * a mask of 0 never shares a bit. invert flips the result by XOR.
     */
    public int select(boolean invert, int type, E_Dwg out)
    {
        int count = 0;
        int nCount = items.size();
        boolean matching;
        E_Ntt ntt;

        for(int i = 0; i < nCount; i++)
        {
            ntt = get(i);
            matching = ntt.type == type;

            if(!matching)
                matching = (ntt.type & type) != 0;

            if(matching ^ invert)
            {
                if(out != null)
                    out.items.add(ntt);
                else
                    count++;
            }
        }

        return out != null ? out.items.size() : count;
    }

    /**
     * Only inserts (type 0) are examined, and only through their attributes of type 1024. Tags and
     * values compare case-insensitively, and values[j] pairs with tags[j]. In all-tags mode every
     * tag must be found with a matching value. Otherwise one matching attribute is enough. Other
     * items are never added, whatever invert is.
     */
    public int select(boolean invert, boolean allTagsMustMatch, String[] tags, String[] values, E_Dwg out)
    {
        int nCount = items.size();
        E_Ntt object, ntt;
        E_Dwg attribs;

        for(int i = 0; i < nCount; i++)
        {
            ntt = get(i);
            boolean matching = false;

            if(ntt.type == 0)
            {
                attribs = ((E_Insert)ntt).getAttributes();
                int attCount = attribs.items.size();
                matching = allTagsMustMatch;
                String tag, value;
                int k;

                // For each tag, k ends below attCount when the tag is found. A mismatched value
                // forces k to attCount, so the failure check below treats it as a missing tag.
                if(allTagsMustMatch)
                {
                    for(int j = 0; j < tags.length; j++)
                    {
                        for(k = 0; k < attCount; k++)
                        {
                            object = attribs.get(k);

                            if(object.type == 1024)
                            {
                                if(((E_Attrib)object).getTag().compareToIgnoreCase(tags[j]) == 0)
                                {
                                    if(values != null)
                                    {
                                        // value mismatch counts as tag not found
                                        if(((E_Attrib)object).getValue().compareToIgnoreCase(values[j]) != 0)
                                            k = attCount;
                                    }

                                    break;
                                }

                                continue;
                            }
                        }

                        if(k == attribs.items.size())
                        {
                            matching = false;
                            break;
                        }
                    }
                }
                else
                {
                    // Here the loop runs over attributes. k < tags.length after the inner search
                    // means this attribute matched a tag and, if values were given, its value too.
                    for(int j = 0; j < attCount; j++)
                    {
                        object = attribs.get(j);

                        if(object.type == 1024)
                        {
                            tag = ((E_Attrib)object).getTag();
                            value = ((E_Attrib)object).getValue();

                            for(k = 0; k < tags.length; k++)
                            {
                                if(tag.compareToIgnoreCase(tags[k]) == 0)
                                {
                                    if(values != null)
                                    {
                                        if(value.compareToIgnoreCase(values[k]) != 0)
                                            k = tags.length;
                                    }

                                    break;
                                }
                            }

                            if(k < tags.length)
                            {
                                matching = true;
                                break;
                            }
                        }
                    }
                }

                if(matching ^ invert)
                    out.items.add(ntt);
            }
        }

        return out.items.size();
    }

    /**
     * Makes the view square around the items' bounds in view space. The shorter side is centred
     * with dx or dy. For example, width 100, height 40 and 10% margin give size 100 and dy 30. The
     * margin of 10 then gives size 120, dx 10 and dy 40. An empty or degenerate extent (size 0)
     * leaves the viewport unchanged.
     */
    public void findExtension(boolean printScale, int marginPercent, E_Display display, E_Parameters prm, E_Viewport vp)
    {
        E_Mt mt;

        if(display != null)
            mt = display.getViewTransformation(false, new E_Mt());
        else
            mt = vp.getViewTransformation(false, new E_Mt(), false);

        E_Vt minBounds = new E_Vt();
        E_Vt maxBounds = new E_Vt();

        findBounds(mt, printScale, prm, minBounds, maxBounds);

        double width = maxBounds.getX() - minBounds.getX();
        double height = maxBounds.getY() - minBounds.getY();
        double size, dx, dy;

        if(width > height)
        {
            size = width;
            dx = 0d;
            dy = (size - height) / 2d;
        }
        else
        {
            size = height;
            dx = (size - width) / 2d;
            dy = 0d;
        }

        if(size == 0d)
            return;

        if(marginPercent > 0)
        {
            double margin = (size * (double)marginPercent) / 100d;
            size += margin * 2d;
            dx += margin;
            dy += margin;
        }

        // The viewport size is stored in the viewport's own scale units.
        vp.setSize(size / vp.getScale());

        if(display != null)
            display.getViewTransformation(true, mt);
        else
            vp.getViewTransformation(true, mt, false);

        // Moves maxBounds back to the box centre. With bounds (0,0) to (100,40): half size 60
        // gives (100-50, 40-20) = (50,20). That point is then mapped through the matrix just
        // filled by the true call and stored as the viewport origin.
        size *= 0.5d;
        maxBounds.sub(size - dx, size - dy, 0d);
        maxBounds.transform(mt);

        vp.getOrigin().setCoordinates(maxBounds);
    }

    public void findBounds(E_Mt mt, boolean printScale, E_Parameters prm, E_Vt minBounds, E_Vt maxBounds)
    {
        Extents.compute(this, mt, printScale, prm, minBounds, maxBounds);
    }
}
