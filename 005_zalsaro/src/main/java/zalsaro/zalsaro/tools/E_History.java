/*
 * Keeps an undo and redo list of drawing changes by comparing the live drawing with a saved copy.
 * Each addStep compares the display's drawing with savedDwg and builds a Snapshot. The Snapshot
 * holds the entities removed, at their old positions, and the entities added, at their new
 * positions, plus a copy of the viewport. It is stored after the current index, and any redo steps
 * are dropped. undo and redo replay a Snapshot's lists on the live drawing, refresh savedDwg and
 * restore a viewport; they also set a flag so the following addStep records nothing. The
 * constructor's reset creates the first savedDwg and the base Snapshot at index 0.
 */
package zalsaro.zalsaro.tools;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Items;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.drawing.E_Vt;

public class E_History {

  private E_Display display;
  private E_Items items;
  /**
   * Set by applyStep, so the next addStep only clears it and returns without comparing.
   */
  private boolean skipNextStep;
  private E_Dwg savedDwg;
  /**
   * Snapshots in order; entry 0 is the base made by reset and holds no items, so getCount reports
   * steps.length - 1 and undo stops at index 0.
   */
  private Object[] steps;
  /**
   * Position of the Snapshot that matches the current drawing; it is -1 only inside reset, before
   * the base entry is added.
   */
  private int index;

  public E_History(E_Display display, E_Items items) {
    this.display = display;
    this.items = items;
    initialize();
  }

  private void initialize() {
    reset();
  }

  public int getIndex() {
    return index;
  }

  public int getCount() {
    return steps.length - 1;
  }

  public void addStep() {
    if (skipNextStep) {
      skipNextStep = false;
      return;
    }
    Snapshot step = new Snapshot(display.getPaper(), display.getViewport());
    E_Dwg newDwg = display.getDwg();
    int savedSize = savedDwg.size();
    int newSize = newDwg.size();
    // Last matched positions in the live drawing (indexNewNtt) and in savedDwg (indexNtt); -1
    // means nothing has matched yet, so unmatched runs start at 0.
    int indexNewNtt = -1;
    int indexNtt = -1;
    int j = 0;
    int i = 0;
    // i walks savedDwg and j walks newDwg. Example: saved [A,B,C] and live [A,C,D]. A matches at
    // 0/0, then B and C find no match. Old C is then found at live position 1, so B is recorded as
    // removed at 1. Once both pointers pass their ends, D is collected as added at 2.
    while (true) {
      E_Ntt oldNtt = (i < savedSize) ? savedDwg.get(i) : null;
      E_Ntt newNtt = (j < newSize) ? newDwg.get(j) : null;

      // Both sides are used up, so everything after the last match, up to i or j and capped at the
      // drawing size, had no partner and is recorded.
      if (oldNtt == null && newNtt == null) {
        // collect the trailing entities that were not matched on either side
        for (int x = 0; x < 2; x++) {
          int size;
          int end;
          int start;
          E_Dwg dwg;
          Object[] items;
          if (x == 0) {
            size = savedSize;
            end = i;
            start = indexNtt + 1;
            dwg = savedDwg;
            items = step.oldItems;
          } else {
            size = newSize;
            end = j;
            start = indexNewNtt + 1;
            dwg = newDwg;
            items = step.newItems;
          }
          int k;
          for (k = start; k < end && k < size; k++) {
            items = XArrays.add(items, new IndexedNtt(dwg.get(k), k));
          }
          if (k > start) {
            if (x == 0) {
              step.oldItems = items;
            } else {
              step.newItems = items;
            }
          }
        }
        recordStep(newDwg, step);
        return;
      }

      boolean oldNttFound = false;
      boolean newNttFound = false;
      int oldStart = i;

      // search each current entity in the other drawing; skipped entities are recorded
      for (int x = 0; x < 2; x++) {
        boolean isNewNtt = (x == 0);
        int indexFound;
        int otherIndexFound;
        int size;
        int searchFrom;
        int end;
        E_Ntt ntt;
        E_Dwg dwg;
        E_Dwg otherDwg;
        Object[] items;
        if (isNewNtt) {
          indexFound = indexNtt;
          otherIndexFound = indexNewNtt;
          size = savedSize;
          searchFrom = i;
          end = j;
          ntt = newNtt;
          dwg = savedDwg;
          otherDwg = newDwg;
          items = step.newItems;
        } else {
          indexFound = indexNewNtt;
          otherIndexFound = indexNtt;
          size = newSize;
          searchFrom = j;
          end = oldStart;
          ntt = oldNtt;
          dwg = newDwg;
          otherDwg = savedDwg;
          items = step.oldItems;
        }

        int k;
        if (ntt == null) {
          k = indexFound;
        } else {
          // Scans backwards from searchFrom down to just past the last match, skipping positions
          // at or beyond size; equality is E_Ntt.equals, and k ending at indexFound means no
          // match.
          for (k = searchFrom; k > indexFound && (k >= size || !ntt.equals(dwg.get(k))); k--) {
          }
        }
        // On a match, this side's pointer moves past it. The other side's entities between its
        // last match and end had no partner, so they are recorded: as added when x is 0, as
        // removed when x is 1.
        if (k > indexFound) {
          if (isNewNtt) {
            newNttFound = true;
            i = k + 1;
          } else {
            oldNttFound = true;
            j = k + 1;
          }
          int start = otherIndexFound + 1;
          if (start != end) {
            for (; start < end; start++) {
              items = XArrays.add(items, new IndexedNtt(otherDwg.get(start), start));
            }
            if (isNewNtt) {
              step.newItems = items;
            } else {
              step.oldItems = items;
            }
          }
        } else if (isNewNtt) {
          i++;
        } else {
          j++;
        }
      }

      // If neither side matched, the last-match indices stay put, so later searches can still
      // reach back over the entities passed so far.
      if (!newNttFound && !oldNttFound) {
        continue;
      }
      indexNtt = i - 1;
      indexNewNtt = j - 1;
    }
  }

  public void reset() {
    skipNextStep = false;
    steps = new Object[0];
    index = -1;
    recordStep(display.getDwg(), new Snapshot(display.getPaper(), display.getViewport()));
  }

  private void recordStep(E_Dwg dwg, Snapshot step) {
    // A step with no changes is dropped, except the first one from reset, which becomes the base
    // entry.
    if (steps.length > 0 && step.oldItems.length == 0 && step.newItems.length == 0) {
      return;
    }
    // savedDwg is refreshed only when a step is kept, so later comparisons start from the drawing
    // as of the last recorded change.
    savedDwg = dwg.duplicate();
    index++;
    int end = index;
    // Recording after an undo discards the redo steps beyond the new index.
    if (end < steps.length) {
      steps = XArrays.removeRange(steps, end, steps.length);
    }
    steps = XArrays.add(steps, step);
  }

  public boolean undo() {
    return applyStep(false);
  }

  public boolean redo() {
    return applyStep(true);
  }

  private boolean applyStep(boolean redo) {
    Snapshot step;
    Snapshot oldTransform;
    // Set before the bounds checks, so the next addStep is skipped even when this returns false.
    skipNextStep = true;
    // Redo replays steps[index + 1] forwards and uses its own viewport; undo replays steps[index]
    // backwards and restores the previous Snapshot's viewport.
    if (redo) {
      if (index == steps.length - 1) {
        return false;
      }
      step = (Snapshot) steps[++index];
      oldTransform = step;
    } else {
      if (index == 0) {
        return false;
      }
      step = (Snapshot) steps[index--];
      oldTransform = (Snapshot) steps[index];
    }
    E_Dwg newDwg = display.getDwg();

    Object[] items = redo ? step.oldItems : step.newItems;
    // Removals run from the last recorded item to the first and inserts from the first to the
    // last, the reverse and same order in which addStep recorded the positions.
    for (int x = items.length - 1; x >= 0; x--) {
      IndexedNtt item = (IndexedNtt) items[x];
      newDwg.remove(item.index);
    }
    items = redo ? step.newItems : step.oldItems;
    for (int x = 0; x < items.length; x++) {
      IndexedNtt item = (IndexedNtt) items[x];
      // A fresh duplicate is inserted, so the stored copy stays as recorded for later replays;
      // items.restore gets the stored entity.
      newDwg.add(item.index, new E_Ntt[] { item.ntt.duplicate() });
      this.items.restore(item.ntt);
    }
    // savedDwg must equal the drawing after replay, or the next addStep would compare against the
    // wrong state.
    savedDwg = newDwg.duplicate();

    E_Viewport newViewport = display.getViewport();
    newViewport.getOrigin().setCoordinates(oldTransform.viewport.getOrigin());
    newViewport.setNormal(
        oldTransform.viewport.getNormal(new E_Vt()));
    newViewport.setSize(oldTransform.viewport.getSize());
    return true;
  }

  /**
   * A duplicated entity paired with its position in the drawing it was taken from.
   */
  private static class IndexedNtt {

    E_Ntt ntt;
    int index;

    IndexedNtt(E_Ntt ntt, int index) {
      this.ntt = ntt.duplicate();
      this.index = index;
    }
  }

  /**
   * One history entry: a viewport copy plus removed (oldItems) and added (newItems) entities; the
   * paper argument is not stored.
   */
  private static class Snapshot {

    E_Viewport viewport;
    Object[] oldItems;
    Object[] newItems;

    Snapshot(E_Paper paper, E_Viewport viewport) {
      this.viewport = new E_Viewport(viewport);
      oldItems =
          new Object[0];
      newItems =
          new Object[0];
    }
  }
}
