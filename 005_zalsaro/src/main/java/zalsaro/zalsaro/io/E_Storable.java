package zalsaro.zalsaro.io;

import java.io.IOException;

import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;

/**
 * Objects saved by the writer implement this. On reading, attributes arrive one tag at a time
 * through read, children arrive through addStoredChild, and endRead closes the object.
 */
public interface E_Storable {
    //Memorizza il genere di dati e gli attributi.
    void write(Stream out) throws IOException;

    //Prepara l'oggetto alla lettura.
    void initRead(E_Storable child);

    //Legge un attributo identificato dal tag.
    void read(Stream in, Tag tag) throws IOException;

    //Riceve un sottoelemento letto in precedenza.
    void addStoredChild(E_Storable storedChild);

    //Avvisa del termine della lettura.
    void endRead();
}
