package ui.widgets;

/**
 * A wrapped line of a text model: the range of text positions it covers.
 */
public class TextLine {

   /**
    * Start position in the text.
    */
   public int from;

   /**
    * End position in the text, as passed when the segment is built.
    */
   public int to;
}
