package zalsaro.zalsaro.drawing;

/**
 * Attribute entity.
 * 
 */
@SuppressWarnings("serial")
public class E_Attrib extends E_Text
{
   /**
    * Attribute tag.
    */
   private String tag;

   /**
    * Input prompt.
    */
   private String prompt;
   /**
    * Hidden and preset flags.
    */
   private boolean hidden, preset;

   /**
    * Copy constructor.
    * @param attrib
    */
   public E_Attrib(E_Attrib attrib)
   {
      // Fields are copied directly, skipping the uppercasing and the null check, because the
      // source already went through them. Hidden and preset are copied too.
      super((short) 1024, attrib);
      this.tag = attrib.tag;
      this.prompt = attrib.prompt;
      this.hidden = attrib.hidden;
      this.preset = attrib.preset;
   }

   /**
    * Full definition constructor.
    * 
    * @param tag
    *            tag
    * @param prompt
    *            prompt
    * @param text
    *            text
    * @param point
    *            insertion point
    * @param normal
    *            vector normal
    * @param horizontalAlignment
    *            horizontal alignment
    * @param verticalAlignment
    *            vertical alignment
    * @param height
    *            text height
    */
   public E_Attrib(String tag, String prompt, String text, E_Vt point,
         E_Vt normal, int horizontalAlignment, int verticalAlignment,
         double height)
   {
      this(tag, prompt, text, point.getX(), point.getY(), point.getZ(),
            normal, horizontalAlignment, verticalAlignment, height);
   }

   /**
    * Full definition constructor.
    * 
    * @param tag
    *            tag
    * @param prompt
    *            prompt
    * @param text
    *            text
    * @param x
    *            point x-coordinate
    * @param y
    *            point y-coordinate
    * @param z
    *            point z-coordinate
    * @param normal
    *            vector normal
    * @param horizontalAlignment
    *            horizontal alignment
    * @param verticalAlignment
    *            vertical alignment
    * @param height
    *            text height
    */
   public E_Attrib(String tag, String prompt, String text, double x,
         double y, double z, E_Vt normal, int horizontalAlignment,
         int verticalAlignment, double height)
   {
      super((short) 1024, text, x, y, z, normal, horizontalAlignment,
            verticalAlignment, height);
      // The tag is uppercased and the prompt must not be null; a null tag throws from toUpperCase.
      // Hidden and preset start as false.
      setTag(tag);
      setPrompt(prompt);
   }

   /**
    * Get attribute tag.
    * 
    * @return String the tag
    */
   public String getTag()
   {
      return tag;
   }

   /**
    * Set attribute tag, transformed to uppercase.
    * 
    * @param tag
    *            the tag to set
    */
   public void setTag(String tag)
   {
      // Stored uppercase, so tags set through here compare equal regardless of the case passed in,
      // e.g. "name" and "NAME".
      this.tag = tag.toUpperCase();
   }

   /**
    * Get prompt.
    * 
    * @return String
    */
   public String getPrompt()
   {
      return prompt;
   }

   /**
    * Set prompt assigned to this attribute.
    * 
    * @param prompt
    *            the prompt to set
    * @throws IllegalArgumentException
    *             if the prompt is null
    */
   public void setPrompt(String prompt)
   {
      // Rejecting null keeps equals safe, since it calls compareTo on the prompt.
      if(prompt == null)
         throw new IllegalArgumentException("prompt is null"); //$NON-NLS-1$
      this.prompt = prompt;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Text#equals(java.lang.Object)
    */
   public boolean equals(Object obj)
   {
      if(super.equals(obj) == false)
         return false;
      // Tag and prompt are compared by content. Both are non-null when set through the setters or
      // the constructors.
      return tag.compareTo(((E_Attrib)obj).tag) == 0 &&
      prompt.compareTo(((E_Attrib)obj).prompt) == 0 &&
      hidden == ((E_Attrib)obj).hidden &&
      preset == ((E_Attrib)obj).preset;
   }

   /* (non-Javadoc)
    * @see zalsaro.zalsaro.drawing.E_Text#duplicate(zalsaro.zalsaro.drawing.E_Ntt)
    */
   public E_Ntt duplicate(E_Ntt inheritFrom)
   {
      E_Attrib attr = new E_Attrib(this);
      // The copy keeps this attribute's properties unless inheritFrom is given, in which case its
      // properties are applied to the copy.
      if(inheritFrom != null)
         attr.setProperties(inheritFrom);
      return attr;
   }

   /** isHidden.
    * 
    * @return boolean the hidden flag
    */
   public boolean isHidden()
   {
      return hidden;
   }

   /** setHidden.
   *
   * @param hidden
   *           hidden to set
   */
   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   /** isPreset.
   *
   * @return boolean the preset flag
   */
   public boolean isPreset()
   {
      return preset;
   }

   /** setPreset.
    * 
    * @param preset
    *           preset to set
    */
   public void setPreset(boolean preset)
   {
      this.preset = preset;
   }

}
