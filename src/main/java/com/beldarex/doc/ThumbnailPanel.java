/*
 * Edits a document's thumbnail through a preview image, three buttons and a path field whose value
 * is the thumbnail source. The generate and clear buttons and stateChanged end in updateThumbnail,
 * which copies the field's value into the document's thumb attribute and marks the document
 * changed, so the field, not the preview, holds the stored state. setThumbnail decodes a source
 * into the preview and writes the field, while editThumbnail instead opens the thumbnail as a
 * figure in a separate editor.
 */
package com.beldarex.doc;

import com.report.swing.ComponentRegistry;
import com.report.swing.Resource;
import com.alvotec.util.LocaleSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ThumbnailPanel extends JComponent implements ChangeListener {
    private ImageViewer preview;
    private ImageField pathField;
    private Document2 editor;
    public ThumbnailPanel(Document2 owner){
        setLayout(new BorderLayout());
        this.editor=owner;
        preview=new ImageViewer();
        JPanel pnl=new JPanel(new BorderLayout());
        pnl.setBorder(ComponentRegistry.createBorder());
        pnl.add(preview,BorderLayout.CENTER);
        add(pnl,BorderLayout.CENTER);

        JToolBar tb=new JToolBar();
        tb.setBorder(null);
        tb.setFloatable(false);
        tb.setRollover(true);
        tb.setLayout(new BorderLayout());
        add(tb,BorderLayout.NORTH);

        JToolBar tb2=new JToolBar();
        tb2.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        tb2.setRollover(true);
        tb2.setFloatable(false);
        tb2.setBorder(BorderFactory.createEmptyBorder());

        JButton btn=new JButton(Resource.getIcon("gen"));
        btn.setToolTipText(LocaleSettings.getString("doc.AutoGenerate"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                autoGenerateThumbnail();
            }
        });
        tb2.add(btn);

        btn=new JButton(Resource.getIcon("edit"));
        btn.setToolTipText(LocaleSettings.getString("swing.Edit"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editThumbnail();
            }
        });
        tb2.add(btn);

        btn=new JButton(Resource.getIcon("clear"));
        btn.setToolTipText(LocaleSettings.getString("swing.Clear"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing stores an empty path, so the document's thumb attribute becomes empty
                // too.
                setThumbnail("");
                updateThumbnail();
            }
        });
        tb2.add(btn);
        tb.add(tb2,BorderLayout.WEST);
        pathField=new ImageField(editor);
        tb.add(pathField,BorderLayout.CENTER);
        pathField.thumbnail=this;
        this.setPreferredSize(new Dimension(128,200));
        // A zero minimum width lets a container shrink the panel sideways while keeping its
        // 200-pixel height.
        this.setMinimumSize(new Dimension(0,200));
    }
    
    protected void editThumbnail() {
        // The entity is built from the document's drag data, then given a fresh DragData, so the
        // thumbnail figure is added there rather than among the document's figures.
        EntityData data=new EntityData(editor.getDragData());
        data.dragData=new DragData();
        String txt=pathField.getValue();
        Figure df=null;
        // A value starting with < is parsed as figure markup; any other non-empty value is taken
        // as an image source.
        if(txt.startsWith("<")){
            df=DocUtils.parseFigure(data.dragData,txt);
        }else if(txt.length()>0){
            df=new ImageElement(data.dragData);
            ((ImageElement)df).src=txt;
            // Autosize for one relayout takes the image's natural size, then normal keeps that
            // size fixed afterwards.
            df.sizeMode="autosize";
            df.relayout();
            df.sizeMode="normal";
        }
        // Empty input, or markup that parsed to null, falls back to a 240 by 320 gray cover
        // holding a title block at (16,48) and an author block at (16,232), both 208 wide, centred
        // and showing the $[$m.title] and $[$m.author] placeholders.
        if(df==null){
        	ImageElement ient=new ImageElement(data.dragData);
        	ient.src="@t80";
            ient.width=240;
            ient.height=320;
            ient.fillColor=Color.GRAY;
            
            Figure df3=new Figure(data.dragData);
        	df3.zIndex=0;
        	df3.x=16;
        	df3.y=48;
        	df3.width=208;
        	df3.height=120;
        	df3.fillColor=null;
        	df3.sizeMode="autoheight";
        	BlockElement ep3=new BlockElement(data.dragData);
            ep3.align="center";
            TextAttributeCollector ep4=ep3.createText();
            ep4.text="$[$m.title]";
            ep4.fontName=XFont.titleFontName;
            ep4.fontSize=36;
            ep4.fontColor=Color.BLACK;
            ep4.backColor=Color.WHITE;
            ep4.bold=true;
            df3.children.add(ep3);
            df3.relayout();
            
            ient.children.add(df3);
            
            Figure df2=new Figure(data.dragData);
        	df2.zIndex=0;
        	df2.x=16;
            df2.y=232;
            df2.width=208;
            df2.height=48;
            df2.fillColor=null;
            df2.sizeMode="autoheight";
            BlockElement ep=new BlockElement(data.dragData);
            ep.align="center";
            TextAttributeCollector ep2=ep.createText();
            ep2.fontSize=24;
            ep2.fontColor=Color.BLACK;
            ep2.backColor=Color.WHITE;
            ep2.bold=true;
            ep2.text="$[$m.author]";
            df2.children.add(ep);
            df2.relayout();
            
            ient.children.add(df2);
            
            df=ient;
        }
        // The figure is placed at the origin, whatever position parsing or layout gave it.
        df.x=0;
        df.y=0;
        data.dragData.figures.add(df);
        data.dragData.attributes.put("title","["+LocaleSettings.getString("doc.Thumb")+"]");
        data.name="$thumb$";
        editor.openEditor(data.dragData,data);
    }

    protected void autoGenerateThumbnail() {
        // Snapshots the active pane and stores it as a Base64 string, so the image is embedded in
        // the attribute rather than referenced.
        Image img=DocUtils.toImage(editor.getActivePane().snapshot());
        String path=ImageUtil.toBase64(img);
        setThumbnail(path);
        updateThumbnail();
    }

    private void updateThumbnail(){
    	// Reads the field, so callers must set it first, as setThumbnail does.
    	editor.getDragData().attributes.put("thumb",this.getImagePath());
        editor.documentChanged();
    }
    public void setThumbnail(String path){
        // null shows the document's own thumbnail
        if(path==null){
            // With no drag data the fallback is an empty path.
            path=editor.getDragData()==null?"":editor.getDragData().getString("thumb");
        }
        // A null decode result clears the preview, but the path is still written to the field.
        BufferedImage img=ImageUtil.decodeImage(editor.getDragData(),path,Color.BLACK,Color.WHITE,false);
        if(img!=null){
        	preview.setImage(img);
        }else{
       		preview.setImage((BufferedImage)null);
        }
        pathField.setValue(path);
    }
    public String getImagePath(){
        return pathField.getValue();
    }
    public void stateChanged(ChangeEvent e) {
    	try{
	        // Unlike setThumbnail, this decodes without the document's drag data, and any failure
	        // only clears the preview.
	        BufferedImage img=ImageUtil.decodeImage(null,pathField.getValue(),Color.BLACK,Color.WHITE,false);
	        if(img!=null){
	        	preview.setImage(img);
	        }else{
	       		preview.setImage((BufferedImage)null);
	        }
    	}catch(Exception ex){
    		preview.setImage((BufferedImage)null);
    	}
    	// Runs even when decoding failed, so an unreadable value is still stored and the document
    	// is marked changed.
    	updateThumbnail();
    }
}
