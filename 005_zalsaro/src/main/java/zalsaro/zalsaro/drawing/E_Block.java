package zalsaro.zalsaro.drawing;

import java.io.IOException;

import zalsaro.zalsaro.messages.Messages;
import zalsaro.zalsaro.format.Element;
import zalsaro.zalsaro.format.Stream;
import zalsaro.zalsaro.format.Tag;
import zalsaro.zalsaro.io.E_Storable;

/**
 * The block directory collecting all block and their components.
 * 
 */

public class E_Block extends E_Dwg implements E_Storable
{
   /**
    * Block name.
    */
   private String name;

   /**
    * Empty block.
    */
   public static final E_Block EMPTY = new E_Block(Messages.getMessage("ITEMS_BLK_EMPTY")); //$NON-NLS-1$
   
   /**
    * Creates a block directory. Prepares it for adding entities.
    * 
    * @param name
    *           the block name
    */
   public E_Block(String name)
   {
      // The name is sanitized only here. setName and read store the value as given.
      this.name = E_Items.sanitizeName(2, name);
   }

   /**
    * Get block name.
    * 
    * @return String
    */
   public String getName()
   {
      return name;
   }

   /**
    * Set block name.
    * 
    * @param name
    *           name to set
    */
   void setName(String name)
   {
      this.name = name;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.io.E_Storable#write(zalsaro.zalsaro.format.Stream)
    */
   public void write(Stream out) throws IOException
   {
      out.write(Tag.name, name);
      // Writes the name first, then every entity in list order. Each entity must implement
      // E_Storable or the cast throws.
      int cnt = size();
      for(int i = 0; i < cnt; i++)
         Element.writeStorable(out, (E_Storable)get(i));
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.io.E_Storable#initRead(zalsaro.zalsaro.io.E_Storable)
    */
   public void initRead(E_Storable parentStoredObject)
   {
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.io.E_Storable#read(zalsaro.zalsaro.format.Stream, zalsaro.zalsaro.format.Tag)
    */
   public void read(Stream in, Tag tag) throws IOException
   {
      // Only the name tag is read here. Other tags are ignored, and entities arrive through
      // addStoredChild.
      switch(tag)
      {
      case name:
         name = in.readString();
         break;
      }
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.io.E_Storable#addStoredChild(zalsaro.zalsaro.io.E_Storable)
    */
   public void addStoredChild(E_Storable childStoredObject)
   {
      // Child objects that are not entities are silently dropped.
      if(childStoredObject instanceof E_Ntt)
         add((E_Ntt)childStoredObject);
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.io.E_Storable#endRead()
    */
   public void endRead()
   {
   }
}
