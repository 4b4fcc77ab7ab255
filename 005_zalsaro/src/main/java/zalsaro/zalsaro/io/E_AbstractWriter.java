package zalsaro.zalsaro.io;

import java.io.File;
import java.io.IOException;

import zalsaro.common.util.XArrays;
import zalsaro.zalsaro.drawing.E_Block;
import zalsaro.zalsaro.drawing.E_Dwg;
import zalsaro.zalsaro.drawing.E_Insert;
import zalsaro.zalsaro.drawing.E_Ntt;
import zalsaro.zalsaro.drawing.E_NttLayer;
import zalsaro.zalsaro.drawing.E_Paper;
import zalsaro.zalsaro.drawing.E_Viewport;
import zalsaro.zalsaro.format.BaseWriter;
import zalsaro.zalsaro.tools.E_Parameters;

/**
 * Section indexes are also the write order. BLK_INDEX must stay last, because collectSections
 * treats objectArray.length - 1 as the block section.
 */
public abstract class E_AbstractWriter extends BaseWriter {
    //Indici delle sezioni: colori, tipi di linea, tipi di fill, font,
    //layer, blocchi. L'ultimo indice è quello dei blocchi.
    public static final int CLR_INDEX = 0;
    public static final int LNT_INDEX = 1;
    public static final int FLT_INDEX = 2;
    public static final int FNT_INDEX = 3;
    public static final int LAY_INDEX = 4;
    public static final int BLK_INDEX = 5;


    //Scrive in un file i dati contenuti nel foglio di disegno.
    //Il valore fornito dal metodo indica se le informazioni sono state
    //salvate.
    public abstract boolean
        save(E_Paper paper, E_Viewport viewport, E_Parameters parameters,
             E_Dwg dwg, File file);


    //Chiama il metodo init che effettua scritture preliminari, quindi
    //scrive le sezioni contenenti i dati del foglio di disegno. I tipi di
    //dati che vengono processati sono elementi che implementano
    //l'interfaccia E_Storable.
    protected void
        save(E_Paper paper, E_Viewport viewport, E_Parameters parameters,
             E_Dwg dwg) throws IOException {
        //Array dei tipi da salvare, uno per sezione: colore, tipo di linea,
        //tipo di fill, stile del testo, layer, blocco.
        Object[][] objectArray = { null, null, null, null, null, null };
        //Array di appoggio con i blocchi già esaminati.
        Object[][] appArray = { null, null, null, null, null, null };
        // init runs before collection, so every entry of objectArray is still null here.
        init(objectArray);
        // Paper is optional. Viewport and parameters are always stored, before any section.
        if (paper != null) {
            store(paper);
        }
        store(viewport);
        store(parameters);
        WriteState state = new WriteState();
        //Colleziona gli oggetti usati e memorizzati negli altri oggetti.
        for (int i = 0; i < objectArray.length; ++i) {
            collectSections(dwg, i, state, objectArray, appArray);
        }
        // hasDimStyle is set only during the CLR_INDEX walk. The style is written before the
        // sections.
        if (state.hasDimStyle) {
            //Scrive lo stile delle quotature di ZalsaRo.
            store(parameters.getDimStyle());
        }
        for (int i = 0; i < objectArray.length; ++i) {
            // Sections with nothing collected are skipped. Each section's type comes from the
            // class of its first object.
            if (objectArray[i] == null) {continue;}
            beginSection(objectArray[i][0].getClass());
            for (int size = objectArray[i].length, n = 0; n < size; ++n) {
                E_Storable storable = (E_Storable)objectArray[i][n];
                store(storable);
            }
            endSection();
        }
        // Entities come last, in a single E_Ntt section that opens only if the drawing is not
        // empty. Progress counts only this loop.
        int size = dwg.size();
        setProgressCount(size);
        if (size > 0) {
            beginSection(E_Ntt.class);
        }
        for (int i = 0; i < size; ++i) {
            setProgressValue(i);
            store((E_Storable)dwg.get(i));
        }
        if (size > 0) {
            //Termina la scrittura della relativa sezione.
            endSection();
        }
    }


    //Predispone il file per la scrittura.
    protected abstract void init(Object[][] objectArray) throws IOException;

    //Apre la sezione ove scrivere la sequenza di oggetti specificata.
    protected abstract void beginSection(Class cls) throws IOException;

    //Chiude la sezione aperta se c'è.
    protected abstract void endSection() throws IOException;

    //Salva un oggetto.
    protected abstract void store(E_Storable storable) throws IOException;


    //Colleziona gli oggetti dei tipi scelti usati negli oggetti contenuti
    //nel foglio di disegno.
    private static void
        collectSections(E_Dwg dwg, int index, WriteState state,
                      Object[][] objectArray, Object[][] appArray) {
        // block keeps the last insert's block and is used only for the block index, since
        // non-insert entities skip it there.
        E_Block block = null;
        for (int size = dwg.size(), n = 0; n < size; ++n) {
            E_Ntt intt = dwg.get(n);
            //Riferimento a un blocco.
            if (intt.type == 0) {
                block = ((E_Insert)intt).getBlock();
                boolean emptyBlock = block == E_Block.EMPTY;
                // A block's contents are collected only on its first insert in this walk. The
                // insert's attributes are collected on every insert.
                if (!emptyBlock && XArrays.indexOf(appArray[index], block) ==
                    -1) {
                    //Vaglia le entità presenti nei riferimenti usati nel
                    //grafico.
                    appArray[index] = XArrays.add(appArray[index], block);
                    collectSections(block, index, state, objectArray, appArray);
                }
                collectSections(((E_Insert)intt).getAttributes(), index, state,
                             objectArray, appArray);
                // The empty block is neither entered nor added to the block section. Its inserts
                // still contribute color, linetype, fill, font and layer.
                if (emptyBlock && index == objectArray.length - 1) {
                    //Il blocco vuoto non viene collezionato.
                    continue;
                }
            } else {
                if (index == objectArray.length - 1) {
                    //Solo i riferimenti usano blocchi.
                    continue;
                }
                if (index == CLR_INDEX && !state.hasDimStyle) {
                    //Quotatura.
                    state.hasDimStyle = intt.type == 2048;
                }
            }
            Object s;
            switch(index) {
            case CLR_INDEX:
                s = intt.getNttColor();
                break;
            case LNT_INDEX:
                s = intt.getLinetype();
                break;
            case FLT_INDEX:
                s = intt.getFilltype();
                break;
            case FNT_INDEX:
                s = intt.getTextFont();
                break;
            case LAY_INDEX:
                s = intt.getNttLayer();
                break;
            default:
                s = block;
            }
            if (s != null) {
                collectObject(s, index, objectArray);
            }
        }
    }


    private static void
        collectObject(Object obj, int index, Object[][] objectArray) {
        // A layer pulls in its own color, linetype, fill and font, so those sections cover every
        // layer's types even when no entity uses them directly.
        if (index == LAY_INDEX) {
            //Colleziona anche i tipi usati dal layer.
            collectObject(((E_NttLayer)obj).getNttColor(), CLR_INDEX, objectArray);
            collectObject(((E_NttLayer)obj).getLinetype(), LNT_INDEX, objectArray);
            collectObject(((E_NttLayer)obj).getFilltype(), FLT_INDEX, objectArray);
            collectObject(((E_NttLayer)obj).getTextFont(), FNT_INDEX, objectArray);
        }
        // Each object is added to its section at most once.
        if (XArrays.indexOf(objectArray[index], obj) == -1) {
            objectArray[index] = XArrays.add(objectArray[index], obj);
        }
    }


    /**
     * One instance is shared by all walks of a single save.
     */
    private static class WriteState {
        boolean hasDimStyle;


        WriteState() {
            hasDimStyle = false;
        }
    }
}
