/*
 * Offers a figure on the system clipboard in several formats. Two static flavor lists are built
 * once in the static initializer. The styled list copies the plain one and swaps only its first
 * entry, so both lists keep the same positions. Each instance picks one list, and getTransferData
 * maps a requested flavor to a conversion of the stored figure by its position in that list.
 */
package com.beldarex.doc;

import com.alvotec.util.Base64Codec;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class ClipboardTransfer implements Transferable {
   /**
    * Position matters here: 0 is the figure flavor, 1 image, 2 string, and 3 to 5 the HTML
    * flavors, which getTransferData looks up by index.
    */
   private static ArrayList plainFlavors = new ArrayList();
   private static ArrayList richFlavors;
   public Figure source;
   private ArrayList flavors;

   public ClipboardTransfer(Figure source, boolean keepStyle) {
      this.source = source;
      this.flavors = keepStyle?richFlavors:plainFlavors;
   }

   public DataFlavor[] getTransferDataFlavors() {
      return (DataFlavor[])this.flavors.toArray(new DataFlavor[this.flavors.size()]);
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      // Answers true for every flavor, even ones not in the list; getTransferData then serves
      // plain text for anything it does not match.
      return true;
   }

   public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
      try {
         // Flavors are compared by identity, so only the exact objects held in the list select the
         // HTML branches. The size checks keep indexes 3 to 5 in range when the HTML flavors could
         // not be created.
         return df != TransferFlavors.figureFlavor && df != TransferFlavors.styledFigureFlavor?(df == DataFlavor.imageFlavor?Figure.toImage(this.source):(this.flavors.size() > 3 && df == this.flavors.get(3)?(new HtmlExporter()).toHtml(this.source):(this.flavors.size() > 4 && df == this.flavors.get(4)?new StringReader((new HtmlExporter()).toHtml(this.source)):(this.flavors.size() > 5 && df == this.flavors.get(5)?new ByteArrayInputStream((new HtmlExporter()).toHtml(this.source).getBytes("utf-8")):Base64Codec.trimTrailing(TextExporter.toText(this.source)))))):TransferUtil.toTransferData(this.source);
      } catch (Throwable e) {
         // Any conversion failure, including an Error, reaches the clipboard as null data instead
         // of an exception.
         return null;
      }
   }

   public static void copyToClipboard(Figure f) {
      if(!Figure.isEmpty(f)) {
         f.prepareCopy();
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ClipboardTransfer(f, false), null);
      }

   }

   static {
      plainFlavors.add(TransferFlavors.figureFlavor);
      plainFlavors.add(DataFlavor.imageFlavor);
      plainFlavors.add(DataFlavor.stringFlavor);

      // If one HTML flavor cannot be created, the list stops short and the size checks in
      // getTransferData skip the missing positions.
      try {
         plainFlavors.add(new DataFlavor("text/html;class=java.lang.String"));
         plainFlavors.add(new DataFlavor("text/html;class=java.io.Reader"));
         plainFlavors.add(new DataFlavor("text/html;charset=utf-8;class=java.io.InputStream"));
      } catch (ClassNotFoundException e) {
         ;
      }

      // the styled list differs only in its first flavor
      richFlavors = new ArrayList();
      richFlavors.addAll(plainFlavors);
      richFlavors.set(0, TransferFlavors.styledFigureFlavor);
   }
}
