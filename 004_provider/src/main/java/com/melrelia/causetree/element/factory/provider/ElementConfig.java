package com.melrelia.causetree.element.factory.provider;

/**
 * Describes the configuration of an element type.
 */
public @interface ElementConfig {

   /**
    * The name space of this element
    * 
    * @see ElementType#getNamespace()
    */
   String namespace() default "";

   /**
    * The name of this element
    * 
    * @see ElementType#getName()
    */
   String name() default "";

   /**
    * The element description
    */
   String description() default "";

   /**
    * The version of this element
    */
   String version() default "1.0.0.alpha";

   /**
    * @return true if the element type is a leaf type
    */
   boolean leaf() default false;

   /**
    * @return true if the element type is a root type
    */
   boolean root() default false;

   /**
    * @return true if this {@link ElementType} is able to send a message.<br>
    * 
    *         this property corresponding with {@link #message_out()}
    */
   boolean sender() default false;

   /**
    * 
    * @return true if this {@link ElementType} is able to accept a message. 
    * 
    * this property corresponding with {@link #message_in()}
    */
   boolean receiver() default false;

   /**
    * 
    * @return true if this {@link ElementType} can be activated and deactivated
    */
   boolean activatable() default false;

   /**
    * @return the editor-group at which the element will build by installation
    */
   String editor_group() default "";

   /**
    * @return a description about the type at editor
    */
   String editor_name() default "";

   /**
    * @return a short sentence at tooltip about the type at editor
    */
   String editor_tooltip() default "";

   /**
    * @return icon name at editor as String
    */
   String editor_icon() default "";

   /**
    * @return background-image name at editor as String
    */
   String editor_background_image() default "";

   /**
    * @return image name of the type
    */
   String type_image_name() default "";

   /**
    * @return the dialogs of the editor
    */
   String[] editor_dialogs() default {};

   /**
    * @return descriptions about all accepting messages
    */
   String[] message_in() default {};
   
   /**
    * 
    * @return descriptions about all sending messages
    */
   String[] message_out() default {};
   
   /**
    * @return descriptions about all requests
    */
   String[] requests() default {};

   /**
    * @return optional path of the config file
    */
   String configfile() default "";
   
   /**
    * @return the class path of the element class
    */
   String classpath() default "group.GroupElement";

}
