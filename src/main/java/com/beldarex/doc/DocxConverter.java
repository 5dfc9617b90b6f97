/*
 * Converts between docx zip packages and the DragData document model, and rewrites the text of an
 * existing docx from a parameter map. read unpacks the zip into a folder and returns the embedded
 * xdoc.xml copy when one is present. Otherwise it turns core properties, relationships, styles and
 * word/document.xml into blocks, runs, images, tables and input controls through the recursive
 * parseBlocks. write streams a new zip: an optional source copy, template parts from resources,
 * core properties, a header part, the body, media images and the document relationships last. One
 * map passed to every write helper carries the relationships document, the relationship id counter
 * and the images still to be stored, so those parts can only be written after all content.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlUtils;
import com.alvotec.util.Base64Codec;
import com.alvotec.util.ColorUtil;
import com.alvotec.util.DateUtil;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.StreamUtil;
import com.alvotec.util.FileUtil;
import com.alvotec.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes docx documents (Office Open XML).
 */
public class DocxConverter {
	/**
	 * Divisor used when reading w:spacing line values into BlockElement.lineSpacing; the spacing
	 * step in parseBlocks has a worked value.
	 */
	private static final int DEFAULT_LINE_OFFSET = 15;
	
	// Word underline styles, indexed by underline type - 1
	private static final String[] underlineStyles = new String[] {
		"single","double","thick","dotted","dash","dotDash","dotDotDash","wave"	
	};

	/**
	 * Reads from a docx stream.
	 */
	public DragData read(InputStream in) throws Exception {
		// Stays null if extraction itself fails, and then the finally block has nothing to delete.
		String tmpfilePath = null;
		
		try {
			// Every part path below is formed by appending a relative name to this value, so it
			// must end with a path separator.
			tmpfilePath = ZipExtractor.extractZipToTemp(in);
			
			HashMap rels = new HashMap();
			// A package that carries xdoc.xml, the source copy that write can embed, is loaded
			// from that copy alone, and none of the Word parts are parsed.
			if (new File(tmpfilePath + "xdoc.xml").exists()) {
				DragData dd = TransferUtil.load(tmpfilePath + "xdoc.xml");
				FileUtil.deleteRecursive(tmpfilePath);
				return dd;
			}
			
			DragData doc = new DragData();
		
			// core.xml is required. readXml throws if the file is missing, and read passes that
			// on.
			Document rootProps = readXml(tmpfilePath + "docProps/core.xml");
			// Pairs of model attribute key and core.xml element name; a property whose element is
			// absent is simply not set on the document.
			String[][] props = {
				{"title","title"},
				{"author","creator"},
				{"desc","description"},
				{"keywords","keywords"}
			};
			Element propsRoot = rootProps.getRootElement();
			for (int i = 0; i < props.length; i++) {
				if (propsRoot.element(props[i][1]) != null)
					doc.attributes.put(props[i][0], propsRoot.element(props[i][1]).getText());
			}
			
			// Maps each relationship Id to its Target, for example rId11 to media/rId11.png;
			// parseBlocks uses it to resolve hyperlink targets and image files.
			Document rootRel = readXml(tmpfilePath + "word/_rels/document.xml.rels");
			if (rootRel != null) {
				List relList = rootRel.getRootElement().elements();
				for (int i = 0; i < relList.size(); i++) {
					Element rel = (Element) relList.get(i);
					rels.put(rel.attributeValue("Id"),rel.attributeValue("Target"));				
				}
			}
			
			Document rootStyle = readXml(tmpfilePath + "word/styles.xml");
			HashMap styles = new HashMap();	
			if (rootStyle != null) {
				// Each style's run font, bold and size, plus any heading number, are collected
				// into a map stored under "type:styleId", for example "paragraph:Heading2"; pStyle
				// references in paragraphs are looked up with the "paragraph:" prefix.
				List styleDefList = rootStyle.selectNodes("//w:style");
				for (int i = 0; i < styleDefList.size(); i++) {
					Element styleDef = (Element) styleDefList.get(i);
					Map style = new HashMap();
					for (Iterator iter = styleDef.elementIterator(); iter.hasNext();) {
						Element el = (Element) iter.next();
						if (el.getName().equals("rPr")) {
							for (Iterator iter2 = el.elementIterator(); iter2.hasNext();) {
								// sz is divided by 1.5, so a value of 21 is stored as the string
								// "14.0"; runs use the same conversion.
								Element el2 = (Element) iter2.next();
								if (el2.getName().equals("rFonts"))
									style.put("fontName", XFont.toInnerName(el2.attributeValue("eastAsia")));
								else if (el2.getName().equals("b")) 
									style.put("bold", "true");
								else if (el2.getName().equals("sz")) 
									style.put("fontSize", String.valueOf(RowConverter.toDouble(el2.attributeValue("val")) / 1.5));
							}
						} else if (el.getName().equals("name")) {
							// Only names starting with "heading " in any case give a level:
							// "heading 2" keeps the text after its first eight characters, "2",
							// which the pStyle step later parses as an integer heading level.
							if (el.attributeValue("val").toLowerCase().startsWith("heading ")) {
								style.put("heading", el.attributeValue("val").substring(8));
							}
						}
					}
					styles.put(styleDef.attributeValue("type") + ":" + styleDef.attributeValue("styleId"), style);
				}
			}
			
			// Maps each w:num numId to its abstractNumId. Any failure here, including a missing
			// numbering part or a num without abstractNumId, is swallowed: entries already added
			// remain and an empty document is used instead of the numbering part.
			HashMap numbering = new HashMap();
			Document numberingDoc = null;
			try {
				numberingDoc = readXml(tmpfilePath + "word/numbering.xml");	
				if (numberingDoc != null) {
					List numList = numberingDoc.selectNodes("//w:num");
					for (int i = 0; i < numList.size(); i++) {
						Element num = (Element) numList.get(i);
						numbering.put(num.attributeValue("numId"), num.element("abstractNumId").attributeValue("val"));
					}
				}
			}
			catch (Exception e) {
				numberingDoc = DocumentHelper.createDocument();
			}
			
			// word/document.xml is required like core.xml; if it has no /w:document/w:body,
			// parseBlocks receives null and the result has no blocks.
			Document rootDoc = readXml(tmpfilePath + "word/document.xml");
			Element body = (Element) rootDoc.selectSingleNode("/w:document/w:body");
			
			// Top-level blocks are first collected under a temporary Figure that uses doc as
			// context, laid out by Figure.arrange, and only then copied into doc.blocks.
			Figure topFig = new Figure(doc);
			parseBlocks(body, rels, styles, numbering, numberingDoc, tmpfilePath, topFig);
			
			Figure.arrange(topFig);
			doc.blocks.addAll(topFig.children);
			
			FileUtil.deleteRecursive(tmpfilePath);
			return doc;
		}
		finally {
			// Runs on every exit, including when parsing throws, so the extracted folder does not
			// outlive the call.
			if (tmpfilePath != null)
				FileUtil.deleteRecursive(tmpfilePath);
		}
	}
	
	/**
	 * Parses one extracted part with the shared SAX reader setup and closes the file stream even
	 * when parsing fails. A missing file raises FileNotFoundException from the stream constructor,
	 * which read passes on to its caller.
	 */
	private Document readXml(String file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			Document doc = XmlUtil.createSAXReader().read(new BufferedInputStream(in));
			return doc;
		}
		finally {
			in.close();
		}
	}
	
	/**
	 * Resolves a part path against the extraction folder and rejects any path whose canonical form
	 * leaves it. The separator is re-added to the prefix so that a sibling folder such as
	 * "/tmp/x1" does not pass for base "/tmp/x"; a target like "../../img.png" throws IOException,
	 * which the image step in parseBlocks catches, dropping that image.
	 */
	private static File resolveInFolder (String base, String relative) throws IOException {
		String prefix = new File(base).getCanonicalFile().getPath();
		if (!prefix.endsWith(File.separator))
			prefix += File.separator;
		File file = new File(base + relative).getCanonicalFile();
		if (!file.getPath().startsWith(prefix))
			throw new IOException("Entry outside of document folder: " + relative);
		return file;
	}
	
	/**
	 * Turns a VML style length into whole pixels: the suffixes px, pt and % are passed with empty
	 * replacements, and only pt values are scaled by 1.33 before the result is truncated. For
	 * example "36pt" gives 47 (36 × 1.33 = 47.88) and "120px" gives 120.
	 */
	private static int parseLength (String str) {
		double factor = 1;
		if (str.endsWith("pt")) {
			factor = 1.33;
		}
		return (int) (RowConverter.toDouble(Base64Codec.replaceAll2(str, new String[] {"px", "pt", "%"}, new String[] {"","",""})) * factor);
	}
	
	/**
	 * Walks the children of a body or table cell and appends one BlockElement per paragraph, table
	 * or block-level content control to parent.children; table cells recurse back into this method
	 * with the cell as parent. Run formatting is built from the paragraph's pStyle entry overlaid
	 * with each run's rPr, and the result is copied onto a TextAttributeCollector for each w:t.
	 */
	private void parseBlocks (Element body, HashMap rels, HashMap styles, HashMap numbering, Document numberingDoc, 
		String tmpfilePath, Figure parent) {
		// Paragraph-level defaults from pStyle; each run starts from a copy of these and adds its
		// own rPr settings.
		HashMap currentRunStyle = new HashMap();
		HashMap currentParStyle = new HashMap();
		if (body == null)
			return;
		for (Iterator iter = body.elementIterator(); iter.hasNext();) {
			Element element = (Element)iter.next();
			String elementName = element.getName();
			
			if (elementName.equals("p")) {
				// Cleared per paragraph so a style or run setting from the previous paragraph
				// cannot carry over.
				currentParStyle.clear();
				currentRunStyle.clear();
				BlockElement block = new BlockElement(parent.context);
				// Default spacing for paragraphs that have no w:spacing line attribute.
				block.lineSpacing = 4;
				parent.children.add(block);
				
				for (Iterator iter2 = element.elementIterator(); iter2.hasNext();) {
					Element _r = (Element)iter2.next();
					
					String link = null;
					// A hyperlink whose relation is not found becomes one plain run holding the
					// text of all its runs, without link or formatting; otherwise only its first
					// w:r is read, and that run's text receives the link.
					if (_r.getName().equals("hyperlink")) {
						link = (String) rels.get(_r.attributeValue("id"));
						if (link == null) {
							List texts = _r.selectNodes("w:r/w:t");
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < texts.size(); i++) {
								sb.append(((Element)texts.get(i)).getText());
							}
							TextAttributeCollector run = new TextAttributeCollector(parent.context);
							run.setText(sb.toString());
							block.children.add(run);
							continue;
						}
						else {
							_r = _r.element("r");
							if (_r == null)
								continue;
						}
					}
					if (_r.getName().equals("r")) {
						// The run style is rebuilt from the paragraph style for every w:r, so run
						// properties never leak into the next run.
						currentRunStyle.clear();
						currentRunStyle.putAll(currentParStyle);
						for (Iterator iter3 = _r.elementIterator(); iter3.hasNext();) {
							Element el = (Element)iter3.next();
							if (el.getName().equals("rPr")) {
								for (Iterator iter4 = el.elementIterator(); iter4.hasNext();) {
									Element el2 = (Element)iter4.next();
									if (el2.getName().equals("rFonts"))
										currentRunStyle.put("fontName", XFont.toInnerName(el2.attributeValue("eastAsia")));
									else if (el2.getName().equals("b")) {
										currentRunStyle.put("bold", "true");
									}
									else if (el2.getName().equals("i")) {
										currentRunStyle.put("italic", "true");
									}
									else if (el2.getName().equals("strike")) {
										currentRunStyle.put("throughline", "true");
									}
									else if (el2.getName().equals("u")) {
										// The underline name becomes its position in
										// underlineStyles plus one, for example "double" gives
										// "2"; the color is kept as text and parsed when the run
										// is built.
										currentRunStyle.put("underline", underlineIndex(el2.attributeValue("val","")));
										currentRunStyle.put("underlineColor", el2.attributeValue("color",""));
									}
									else if (el2.getName().equals("shadow")) {
										currentRunStyle.put("shadow", "true");
									}
									else if (el2.getName().equals("em")) {
										currentRunStyle.put("stress", "true");
									}
									
									else if (el2.getName().equals("color")) {
										// Unparsable colors fall back to black for text and white
										// for highlight.
										currentRunStyle.put("fontColor", parseColor(el2.attributeValue("val"), Color.BLACK));
									}
									else if (el2.getName().equals("highlight")) {
										currentRunStyle.put("backColor", parseColor(el2.attributeValue("val"), Color.WHITE));
									}
									else if (el2.getName().equals("sz")) {
										currentRunStyle.put("fontSize", String.valueOf(RowConverter.toDouble(el2.attributeValue("val")) / 1.5));
									}
									else if (el2.getName().equals("vertAlign")) {
										currentRunStyle.put("vertAlign", el2.attributeValue("val"));
									}
									else if (el2.getName().equals("sz")) {
										currentRunStyle.put("fontSize", String.valueOf(RowConverter.toDouble(el2.attributeValue("val")) / 1.5));
									}
								}
							}
							else if (el.getName().equals("t")) {
								// Each w:t becomes its own run object carrying a snapshot of the
								// current style, so a w:r with several w:t elements yields several
								// runs with the same formatting.
								String run = el.getText();
								TextAttributeCollector newRun = new TextAttributeCollector(parent.context);
								newRun.setText(run);
								if (currentRunStyle.containsKey("bold")) 
									newRun.bold = true;
								if (currentRunStyle.containsKey("italic")) 
									newRun.italic = true;
								if (currentRunStyle.containsKey("fontColor")) 
									newRun.fontColor = (Color)currentRunStyle.get("fontColor");
								if (currentRunStyle.containsKey("backColor")) 
									newRun.backColor = (Color)currentRunStyle.get("backColor");
								// Sub- and superscript halve the size with integer division, so 15
								// becomes 7; only superscript is also raised by aligning it to the
								// top.
								int fontSize = MapUtil.getInt(currentRunStyle, "fontSize", XFont.defaultFontSize);
								// vertical alignment
								if (currentRunStyle.containsKey("vertAlign")) {
									// half size
									if ("subscript".equals(currentRunStyle.get("vertAlign")))	
										fontSize /= 2;
									else if ("superscript".equals(currentRunStyle.get("vertAlign"))) {
										fontSize /= 2;
										newRun.vAlign = "top";
									}
								}
								newRun.fontName = XFont.toInnerName(MapUtil.getString(currentRunStyle, "fontName", XFont.defaultFontName));
								newRun.fontSize = fontSize;
								newRun.strike = currentRunStyle.containsKey("throughline");
								newRun.underline = MapUtil.getInt(currentRunStyle, "underline", 0);
								// An absent or unparsable underline color ends as null rather than
								// as a default color.
								newRun.underlineColor = parseColor(MapUtil.getString(currentRunStyle, "underlineColor", ""), null);
								newRun.shadow = currentRunStyle.containsKey("shadow");
								newRun.emphasis = currentRunStyle.containsKey("stress");
								// Linked text always gets underline type 1 and turns from black to
								// blue; any other explicit color, or no color at all, is kept.
								if (link != null) {
									newRun.href = link;
									newRun.underline = 1;
									if (Color.BLACK.equals(newRun.fontColor))
										newRun.fontColor = Color.BLUE;
								}
								block.children.add(newRun);
							}
							else if (el.getName().equals("drawing")) {
								// Only inline drawings are read; anchored drawings in the run
								// produce nothing.
								Element inline = (Element)el.selectSingleNode("wp:inline");
								if (inline != null) {
									// inline image
									try {
										// The picture is reached by child position rather than by
										// name: the fifth child of wp:inline, its first child,
										// that element's first child, then the second child's
										// first child supplies the embed id. Any other layout, a
										// missing relation or an unreadable image throws, and the
										// empty catch drops just this image.
										Element graphic = inline.elements().get(4).elements().get(0);
										Element pic = graphic.elements().get(0);
										Element blip = pic.elements().get(1).elements().get(0);
										String rId = blip.attributeValue("embed");
										ImageElement image = new ImageElement(parent.context);
										// Relation targets are relative to the word folder, so
										// "media/image1.png" resolves to "word/media/image1.png"
										// under the extraction folder.
										BufferedImage bufferedImage = ImageIO.read(resolveInFolder(tmpfilePath, "word/" + rels.get(rId)));
										image.image = ImageUtil.toBuffered((Image) bufferedImage);
										image.width = bufferedImage.getWidth();
										image.height = bufferedImage.getHeight(); 
										double maxWidth = parent.context.getPageSetup().getPrintableWidth();
										// Wide images are scaled down to the printable width less
										// the paragraph indent, keeping the aspect ratio: with 600
										// available, a 1200×800 image becomes 600×400. The indent
										// is already known here because w:pPr precedes the runs in
										// a paragraph.
										if (image.width > maxWidth - block.leftIndent) {
											image.height *= (maxWidth - block.leftIndent) / image.width;
											image.width = (int) (maxWidth - block.leftIndent);
										}
										block.children.add(image);
									}
									catch (Exception e) {}
								}
							}
							else if (el.getName().equals("br")) {
								// A page break marks the previous block, not the current one,
								// which was already added to parent.children; so a break in the
								// first block of a container is dropped. Other break types become
								// a newline run.
								if (el.attributeValue("type", "").equals("page")) {
									if (parent.children.size() > 1) {
										((BlockElement)parent.children.get(parent.children.size() - 2)).pageBreak = true;
									}
								}
								else {
									TextAttributeCollector newRun = new TextAttributeCollector(parent.context);
									newRun.text = "\n";
									block.children.add(newRun);
								}
							}
							else if (el.getName().equals("pict")) {
								// VML shapes become figures; a textpath makes a text-art figure
								// with black fill and no stroke, and an explicit fillcolor still
								// overrides the fill. Width and height come from the style
								// attribute: "width:72pt;height:36pt" gives 95 by 47, and entries
								// with a space after the semicolon do not match.
								Element shape = (Element) el.selectSingleNode("v:shape");
								if (shape != null) {
									String[] styleProps = shape.attributeValue("style", "").split(";");
									Figure svg;
									if (shape.element("textpath") != null) {
										svg = new TextArtFigure(parent.context);
										((TextArtFigure) svg).text = shape.element("textpath").attributeValue("string");
										svg.fillColor = Color.BLACK;
										svg.strokeColor = null;
									}
									else {
										svg = new Figure(parent.context);
									}
									if (shape.attributeValue("fillcolor", "").length() > 0)
										svg.fillColor = parseColor(shape.attributeValue("fillcolor", ""), null);
									for (int i = 0; i < styleProps.length; i++) {
										if (styleProps[i].startsWith("width:")) {
											svg.width = parseLength(styleProps[i].substring(6));
										}
										else if (styleProps[i].startsWith("height:")) {
											svg.height = parseLength(styleProps[i].substring(7));
										}
									}
									block.children.add(svg);
								}
							}
						}

					}
					else if (_r.getName().equals("pPr")) {
						for (Iterator iter3 = _r.elementIterator(); iter3.hasNext();) {
							Element el = (Element)iter3.next();
							if (el.getName().equals("ind")) {
								if (el.attributeValue("firstLine", "").length() > 0) {
									TextAttributeCollector run = new TextAttributeCollector(parent.context);
									// Each 420 of firstLine becomes one tab: 840 gives two, and
									// anything under 420 gives none. Non-integer values throw out
									// of read.
									run.setText(Base64Codec.repeat("\t", Integer.parseInt(el.attributeValue("firstLine")) / 420));
									block.children.add(run);
								}
								// The left indent is divided by 20 and truncated, so 420 gives 21.
								if (el.attributeValue("left", "").length() > 0) {
									block.leftIndent = Integer.parseInt(el.attributeValue("left")) / 20;
								}
							}
							else if (el.getName().equals("pStyle")) {
								// An unknown style is ignored. A heading value that is not an
								// integer makes parseInt throw, which ends read with that
								// exception.
								Map style = (Map) styles.get("paragraph:" + el.attributeValue("val"));
								if (style != null) {
									currentParStyle.putAll(style);
									if (style.containsKey("heading"))
										block.headingLevel = Integer.parseInt((String) style.get("heading"));
								}
							}
							else if (el.getName().equals("jc")) {
								// Any jc value other than center, right or distribute, such as
								// "both", gives left alignment.
								block.align = "left";
								if ("center".equals(el.attributeValue("val")))
									block.align = "center";
								else if ("right".equals(el.attributeValue("val")))
									block.align = "right";
								else if ("distribute".equals(el.attributeValue("val")))
									block.align = "distribute";
							}
							else if (el.getName().equals("shd")) {
								// An unparsable fill leaves the paragraph without a background
								// color.
								block.backColor = parseColor(el.attributeValue("fill"), null);
							}
							else if (el.getName().equals("outlineLvl")) {
								// Word's outline levels count from 0, as the writer's do
								block.headingLevel = RowConverter.toInt(el.attributeValue("val", "0")) + 1;
							}
							
							else if (el.getName().equals("spacing") && el.attribute("line") != null) {
								block.lineSpacing = (int) (RowConverter.toDouble(el.attributeValue("line", "0")) / DEFAULT_LINE_OFFSET) - 12;
							}
						}
					}
					else if (_r.getName().equals("sdt")) {
						// Only the control's type and options are read; the content inside it is
						// not.
						block.children.add(parseContentControl(block.context, _r));
					}
				}
				// An empty paragraph keeps one empty run so it still occupies a line.
				if (block.children.size() == 0) {
					block.children.add(new TextAttributeCollector(parent.context));
				}
			}
			else if (elementName.equals("tbl")) {
				// A table is wrapped in its own block. Grid column widths are divided by 15 and
				// truncated, so grid values 1500 and 3000 give colWidths "100,200" and a table
				// width of 300; a non-integer width throws out of read.
				BlockElement block = new BlockElement(parent.context);
				parent.children.add(block);
				ElementBuilder table = new ElementBuilder(parent.context);
				block.children.add(table);

				int rowIndex = 0;
				int colWidthsTotal = 0;
				StringBuffer rowHeights = new StringBuffer();
				StringBuffer colWidths = new StringBuffer();
				List grids = element.selectNodes("w:tblGrid/w:gridCol/@w:w");
				for (int i = 0; i < grids.size(); i++) {
					if (i > 0)
						colWidths.append(",");
					int tmp = Integer.parseInt(((Node)grids.get(i)).getText()) / 15;
					colWidths.append(tmp);
					colWidthsTotal += tmp;
				}
				// Maps a column index to the cell that started a vertical merge there; each later
				// continuation cell in that column adds one row to that cell's rowSpan, while
				// still being added as a cell of its own.
				HashMap mergedRows = null;
				
				for (Iterator iter2 = element.elementIterator(); iter2.hasNext();) {
					Element tr = (Element)iter2.next();
					if (!tr.getName().equals("tr"))
						continue;
					
					int columnIndex = 0;
					if (rowHeights.length() > 0) {
						rowHeights.append(",");
					}
					// Every row starts at height 24; fitHeight below grows rows to fit their
					// content.
					rowHeights.append(24);
					for (Iterator iter3 = tr.elementIterator(); iter3.hasNext();) {
						Element td = (Element)iter3.next();
						if (td.getName().equals("tc")) {
							RowElement cell = new RowElement(parent.context);
							cell.sizeMode = "autoheight";
							table.children.add(cell);
							
							cell.row = rowIndex;
							cell.col = columnIndex;
							// Cell content is parsed before the spans are read, and nested tables
							// are handled through this recursion.
							parseBlocks(td, rels, styles, numbering, numberingDoc, tmpfilePath, cell);
							Element pro = (Element) td.selectSingleNode("w:tcPr/w:gridSpan");
							if (pro != null) {
								// A gridSpan moves the column index by the span, so after a cell
								// at column 0 spanning 2 the next cell gets column 2. The vMerge
								// lookup below keys on this start column.
								cell.colSpan = RowConverter.toInt(pro.attributeValue("val"));
								columnIndex += cell.colSpan;
							}
							else {
								columnIndex++;
							}
							pro = (Element) td.selectSingleNode("w:tcPr/w:vMerge");
							if (pro != null) {
								// Example: a restart in row 0 and continuation cells in rows 1 and
								// 2 of the same column add two to the first cell's rowSpan. A
								// later restart in that column replaces the entry.
								if (pro.attributeValue("val","").equals("restart")) {
									if (mergedRows == null)
										mergedRows = new HashMap();
									mergedRows.put(new Integer(cell.col), cell);
								}
								else if (mergedRows != null && mergedRows.containsKey(new Integer(cell.col))) {
									RowElement anchor = (RowElement) mergedRows.get(new Integer(cell.col));
									anchor.rowSpan ++;								
								}
							}
						}
					}
					rowIndex++;
				}
				// Sizes are assigned before initCells, and sizeMode is autoheight only while
				// fitHeight runs, then set to normal.
				table.rowHeights = rowHeights.toString();
				table.colWidths = colWidths.toString();
				table.width = colWidthsTotal;
				table.initCells();
				table.sizeMode = "autoheight";
				table.fitHeight();
				table.sizeMode = "normal";
			}
			else if (elementName.equals("sdt")) {
				// A content control outside a paragraph gets a block of its own holding only the
				// input element.
				BlockElement block = new BlockElement(parent.context);
				parent.children.add(block);
				block.children.add(parseContentControl(block.context, element));
			}
		}
	}
	
	/**
	 * Turns a w:sdt into an input element. A drop-down list makes a "select" whose option text is
	 * "value,displayText" lines joined by newlines; otherwise a picture or date property sets the
	 * type, and any other control keeps the InputElement's default type.
	 */
	private InputElement parseContentControl (DragData doc, Element el) {
		InputElement input = new InputElement(doc);
		List options = el.selectNodes("w:sdtPr/w:dropDownList/w:listItem");
		if (options != null && options.size() > 0) {
			input.type = "select";
			StringBuffer sb = new StringBuffer();
			for (int i = 1; i < options.size(); i++) {
				if (i > 1)
					sb.append("\n");
				Element option = (Element) options.get(i);
				sb.append(option.attributeValue("value", "")).append(",").append(option.attributeValue("displayText", ""));	
			}
			input.option = sb.toString();
		}
		else {
			if (el.selectSingleNode("w:sdtPr/w:picture") != null)	{
				input.type = "image";
			}
			else if (el.selectSingleNode("w:sdtPr/w:date") != null)	{
				input.type = "date";
			}
		}
		
		return input;
	}
	
	/**
	 * Accepts colors with or without a leading '#': "FF0000" fails the first parse and succeeds as
	 * "#FF0000". When both attempts fail the given default is returned, which may be null.
	 */
	private Color parseColor (String str, Color defaultVal) {
		Color color = ColorUtil.parseColor(str, null);
		if (color == null)
			color = ColorUtil.parseColor("#" + str, null);
		if (color != null)
			return color;
		else
			return defaultVal;
	}
	
	/**
	 * Maps an OOXML underline name to its 1-based position in underlineStyles, the inverse of the
	 * lookup in writeRun; any value not in the table gives "1".
	 */
	private static String underlineIndex (String str) {
		for (int i = 0; i < underlineStyles.length; i++) {
			if (str.equals(underlineStyles[i]))
				return String.valueOf(i + 1);
		}
		return "1";
	}
	
	// ============ begin of writing ============
	
	private void copyResource (ZipOutputStream out, String file) throws IOException {
		// Copies the packaged resource "docx/" + file into an entry of the same path; the entry is
		// closed by the next putNextEntry.
		out.putNextEntry(new ZipEntry(file));
		StreamUtil.copy(Res.getResStream("docx/" + file), out);
	}
	
	/**
	 * Writes docx file to the given stream.
	 */
	public void write (DragData doc, OutputStream out, Map options) throws HgException {
		// Any exception, including an IOException from the target stream, is wrapped in
		// HgException; by then part of the zip may already have been written to out.
		try {
			DocPreparer.prepare(doc);
			// Shared write state passed to every helper: "relsDoc" holds the relationships
			// document being built, "id" the last relationship number handed out, and "imgs" maps
			// relation id to image for the word/media entries.
			HashMap map = new HashMap();
			ZipOutputStream zout = new ZipOutputStream(out);
	
			// The source copy is written as the first entry, and read prefers it over the Word
			// parts when reading back.
			if (DocUtils.isSourceIncluded(options)) {
				zout.putNextEntry(new ZipEntry("xdoc.xml"));
				TransferUtil.write(doc, zout);
			}
			// Template parts are copied unchanged; only core properties, the header, the body and
			// the relationships are generated.
			copyResource(zout, "_rels/.rels");
			copyResource(zout, "docProps/app.xml");
			writeCoreProps(zout, doc);
			copyResource(zout, "word/theme/theme1.xml");
			copyResource(zout, "word/fontTable.xml");
			copyResource(zout, "word/settings.xml");
			copyResource(zout, "word/styles.xml");
			copyResource(zout, "word/webSettings.xml");
			copyResource(zout, "word/footnotes.xml");
			copyResource(zout, "word/endnotes.xml");
			copyResource(zout, "[Content_Types].xml");
			// Relations for images and hyperlinks are appended to this document while content is
			// written, which is why it is serialized last.
			Document relsDoc = XmlUtil.createSAXReader().read(Res.getResStream("docx/word/_rels/document.xml.rels"));
			map.put("relsDoc", relsDoc);
		
			//=== header begin
			zout.putNextEntry(new ZipEntry("word/header1.xml"));
			// The header is built from the back layer: its paragraphs first, then its floating
			// figures. Tables among them get paragraphs of their own after the shared paragraph p;
			// other figures are relocated and placed in p, shifted by the negative left margin and
			// a fixed −58 vertically.
			Document hdoc = DocumentHelper.createDocument();
			Element hdr = hdoc.addElement("w:hdr");
			hdr.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			hdr.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			hdr.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			hdr.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			hdr.addNamespace("v", "urn:schemas-microsoft-com:vml");
			hdr.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			hdr.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			hdr.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			hdr.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
			
			ArrayList list = doc.back.getParagraphs();
			for (int i = 0; i < list.size(); i++) {
				BlockElement block = (BlockElement) list.get(i);
				writeParagraph(hdr, block, map, false);
			}
			ArrayList floatFigs = doc.back.getFloatings();
			if (floatFigs.size() > 0) { 
				Element p = hdr.addElement("w:p");
				for (int i = 0; i < floatFigs.size(); i++) {
					Figure svgFig = (Figure) floatFigs.get(i);
					if (svgFig instanceof ElementBuilder) {
						BlockElement block = new BlockElement(doc);
						block.children.add(svgFig);
						writeParagraph(hdr, block, map, false);
					}
					else {
						if (svgFig instanceof Figure)
							doc.back.relocate(svgFig);
						writeObjectAt(p, svgFig, map, false, null, - doc.getPageSetup().getLeftMargin(), - 58);
					}
				}
			}
			
			// Written right away, while the header1.xml entry opened above is still the current
			// zip entry.
			XMLWriter xmlWriter = new XMLWriter(zout);
			xmlWriter.write(hdoc);
			xmlWriter.flush();
			
			// when has image or hyperlink relationships in header
			if (map.containsKey("imgs") || map.containsKey("id")) {
				// The header's rels part is a copy of relsDoc at this point, so it carries the
				// image and hyperlink relations added while writing the header. relsDoc is then reloaded from
				// the template so the document rels start without them. The id counter and the
				// "imgs" map are not reset, so later ids stay distinct and header images are still
				// written to word/media at the end.
				zout.putNextEntry(new ZipEntry("word/_rels/header1.xml.rels"));
				// the header's own relation (rId6) belongs to the document: a header that refers to
				// itself is not read
				Node headerRel = relsDoc.getRootElement().selectSingleNode("*[@Id='rId6']");
				if (headerRel != null)
					headerRel.detach();
				XMLWriter hxmlWriter = new XMLWriter(zout);
				hxmlWriter.write(relsDoc);
				hxmlWriter.flush();
				
				// reload document rels
				relsDoc = XmlUtil.createSAXReader().read(Res.getResStream("docx/word/_rels/document.xml.rels"));
				map.put("relsDoc", relsDoc);
			}	
			//=== header end
			
			//=== document begin
			Document wordDocument = DocumentHelper.createDocument();
			Element root = wordDocument.addElement("w:document");
			root.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			root.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			root.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			root.addNamespace("v", "urn:schemas-microsoft-com:vml");
			root.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			root.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			root.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
			// Word color attributes take bare hex digits, so the leading '#' of toHex's result is
			// dropped here and at every other color below.
			if (doc.back.fillColor != null) {
				Element pgbg = root.addElement("w:background");
				pgbg.addAttribute("w:color", ColorUtil.toHex(doc.back.fillColor, false).substring(1));
			}
			
			Element body = root.addElement("w:body");
			// Blocks are written in model order; each call appends one or more w:p, or a w:tbl, to
			// body.
			for (int i = 0; i < doc.blocks.size(); i++) {
				writeParagraph(body, (BlockElement) doc.blocks.get(i), map, false);
			}
			
			// One paragraph gathers every non-table free figure, placed absolutely from the
			// figure's own x and y; tables go to paragraphs of their own after it. This paragraph
			// is added even when there are no figures.
			Element p = body.addElement("w:p");
			for (int i = 0; i < doc.figures.size(); i++) {
				Figure svgFig = (Figure) doc.figures.get(i);
				if (svgFig instanceof ElementBuilder) {
					BlockElement block = new BlockElement(doc);
					block.children.add(svgFig);
					writeParagraph(body, block, map, false);
				}
				else {
					writeObject(p, svgFig, map, false, null);
				}
			}
			
			// write collected images
			HashMap imgs = (HashMap) map.get("imgs");
			// Written after both header and body, so images registered by either land in
			// word/media; each entry is named after its relation id, matching the Target set in
			// addImageRel.
			if (imgs != null) {
				for (Iterator iter = imgs.keySet().iterator(); iter.hasNext();) {
					String imgId = (String) iter.next();
					zout.putNextEntry(new ZipEntry("word/media/" + imgId + ".png"));
					ImageIO.write((RenderedImage) imgs.get(imgId), "png", zout);
				}
			}
			
			Element sectPr = body.addElement("w:sectPr");
			Element headerRef = sectPr.addElement("w:headerReference");
			headerRef.addAttribute("w:type", "default");
			// Points at rId6, the relation that the header step removes only from the header's own
			// relationships copy.
			headerRef.addAttribute("r:id", "rId6");
			
			Element pgSize = sectPr.addElement("w:pgSz");
			PageSetup ps = doc.getPageSetup();
			// Model sizes are multiplied by 15 for Word: a width of 794 is written as 11910.
			pgSize.addAttribute("w:w", String.valueOf(ps.width * 15));
			pgSize.addAttribute("w:h", String.valueOf(ps.height * 15));
			
			Element pgMar = sectPr.addElement("w:pgMar");
			pgMar.addAttribute("w:top", String.valueOf(ps.getTopMargin() * 15));
			pgMar.addAttribute("w:right", String.valueOf(ps.getRightMargin() * 15));
			pgMar.addAttribute("w:bottom", String.valueOf(ps.getBottomMargin() * 15));
			pgMar.addAttribute("w:left", String.valueOf(ps.getLeftMargin() * 15));
			// Header and footer distances are fixed and do not follow the page setup.
			pgMar.addAttribute("w:header", "851");
			pgMar.addAttribute("w:footer", "992");
			pgMar.addAttribute("w:gutter", "0");
			
			Element cols = sectPr.addElement("w:cols");
			if (doc.columns > 1)
				cols.addAttribute("w:num", String.valueOf(doc.columns));
			// w:num is written only for more than one column; the spacing is 425 plus 15 per unit
			// of columnGap, so a gap of 10 gives 575.
			cols.addAttribute("w:space", String.valueOf(425 + doc.columnGap * 15));
			
			Element docGrid = sectPr.addElement("w:docGrid");
			docGrid.addAttribute("w:type", "lines");
			docGrid.addAttribute("w:linePitch", "312");
			
			// For "page>1" the section gets a separate first-page header; only the default header
			// is referenced, so the header part does not show on page one.
			if (doc.back.visible.equals("page>1")) {
				sectPr.addElement("w:titlePg");
			}
			
			// document.xml and its relationships come last because image and hyperlink relations
			// are added throughout body writing.
			zout.putNextEntry(new ZipEntry("word/document.xml"));
			XMLWriter dxmlWriter = new XMLWriter(zout);
			dxmlWriter.write(wordDocument);
			dxmlWriter.flush();
			
			zout.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
			XMLWriter drelsXmlWriter = new XMLWriter(zout);
			drelsXmlWriter.write(relsDoc);
			drelsXmlWriter.flush();
			// Closing this writer closes zout through the stream it wraps, which finishes the zip
			// and also closes the caller's out.
			drelsXmlWriter.close();
			//=== document end
		}
		catch (Exception e) {
			throw new HgException(e);
		}
	}
	
	/**
	 * Fills the template core.xml with the document's title, author and description; keywords come
	 * from DocUtils.keywords, not from the "keywords" attribute that read stores on the document.
	 */
	private void writeCoreProps (ZipOutputStream zout, DragData doc) throws Exception {
		Document rootProps = XmlUtil.createSAXReader().read(Res.getResStream("docx/docProps/core.xml"));
		Element rootPropsEl = rootProps.getRootElement();
		rootPropsEl.element("title").setText(doc.getString("title"));
		rootPropsEl.element("creator").setText(doc.getString("author"));
		rootPropsEl.element("description").setText(doc.getString("desc"));
		rootPropsEl.element("keywords").setText(DocUtils.keywords);
		zout.putNextEntry(new ZipEntry("docProps/core.xml"));
		XMLWriter xmlWriter = new XMLWriter(zout);
		xmlWriter.write(rootProps);
		xmlWriter.flush();
	}
	
	/**
	 * Writes a figure at its own coordinates, with no extra offset.
	 */
	private void writeObject (Element runOrDoc, Figure svgFig, Map tools, boolean inParagraph, BlockElement block) {
		writeObjectAt(runOrDoc, svgFig, tools, inParagraph, block, 0, 0);
	}
	
	/**
	 * Dispatches a figure to the right writer. Inside a paragraph, tables go to writeTable and
	 * everything else to writeImage; outside, rendered element types and any figure with a
	 * renderMode become images, tables go to writeTable, and other figures become VML shapes with
	 * a text box. cx and cy shift only absolutely placed output, which is used when block is null.
	 */
	private void writeObjectAt (Element runOrDoc, Figure svgFig, Map attr, boolean inParagraph, BlockElement block, int cx, int cy) {
		if (inParagraph) {
			if (svgFig instanceof ElementBuilder)
				writeTable(runOrDoc, (ElementBuilder) svgFig, attr, block);
			else
				writeImage(runOrDoc, svgFig, attr, block, cx, cy);	
		}
		else {
			if (svgFig instanceof ImageElement || svgFig instanceof BarcodeElement 
				|| svgFig instanceof ChartElement || svgFig instanceof PathElement
				|| svgFig instanceof StaticTextElement || svgFig instanceof SvgElement
				|| svgFig instanceof TextBlock
				|| (svgFig instanceof Figure && svgFig.renderMode.length() > 0)) {
				writeImage(runOrDoc, svgFig, attr, block, cx, cy);
			}
			else {
				if (svgFig instanceof ElementBuilder)
					writeTable(runOrDoc, (ElementBuilder) svgFig, attr, block);
				else if (svgFig instanceof Figure) {
					Figure svg = svgFig;
					StringBuffer styles = new StringBuffer();
					
					// used as floating object
					if (block == null)
						styles.append("position:absolute;left:").append(svg.x + cx).append(";top:").append(svg.y + cy).append(";");
					// A shape counts as holding nested figures when a direct child, or a child of
					// a direct BlockElement child, is a Figure; deeper levels are not checked.
					boolean rectVML = true;
					for (int i = 0; i < svg.children.size(); i++) {
						if (svg.children.get(i) instanceof Figure) {
							rectVML = false;
							break;
						}
						if(svg.children.get(i) instanceof BlockElement){
						    BlockElement block1 = (BlockElement)svg.children.get(i);
    						for (int j = 0; j < block1.children.size(); j++) {
    							if (block1.children.get(j) instanceof Figure) {
    								rectVML = false;
    								break;
    							}
    						}
						}
					}
					// extra height when the shape contains nested figures
					styles.append("width:").append(svg.width).append(";height:").append(svg.height + (rectVML ? 0 : 10)).append(";");
					if (svg.vAlign.equals("center"))
						styles.append("v-text-anchor:middle;");
					else if (svg.vAlign.equals("bottom"))
						styles.append("v-text-anchor:bottom;");
					
					if (svg.rotation != 0) {
						// Negative rotations are moved into the 0–359 range, so −30 is written as
						// 330.
						int r = svg.rotation;
						if (r < 0)
							r += 360;
						styles.append("rotation:").append(r).append(";");
					}
					Element r = runOrDoc.addElement("w:r");
					Element pictEl = r.addElement("w:pict");
					Element shapeEl = pictEl.addElement("v:shape");
					if (svg.href.length() > 0)
						shapeEl.addAttribute("href", svg.href);
					shapeEl.addAttribute("style", styles.toString());
					// The coordinate space is ten times the size, matching the ratio passed to
					// pathToVml: a 100×50 shape gets coordsize "1000,500".
					shapeEl.addAttribute("coordsize", new StringBuffer() .append(svg.width * 10).append(",").append(svg.height * 10).toString());
					Shape shape = svg.getShape();
					// " x e" closes the outline and ends the path.
					shapeEl.addAttribute("path", new StringBuffer(pathToVml(shape, 10)).append(" x e").toString());
					BufferedImage image = svg.fillImage;
					// A fill image wins over a fill color; it is registered as an image relation
					// and tiled.
					if (image != null) {
						String imgId = addImageRel (attr, image);
						Element fillEl = shapeEl.addElement("v:fill");
						fillEl.addAttribute("r:id", imgId);
						fillEl.addAttribute("rotate", "t");
						fillEl.addAttribute("type", "tile");
					}
					else if (svg.fillColor != null) {
						shapeEl.addAttribute("fillcolor", ColorUtil.toHex(svg.fillColor, false));

						// Gradient codes count from 1: (code − 1) % 4 picks the focus 100, 0, −50
						// or 50 and (code − 1) / 4 picks the angle −90, 0, −135 or −45. Code 6
						// gives focus 0 and angle 0, and codes above 16 keep angle 0. A
						// non-numeric code leaves a gradient fill without focus or angle.
						if (svg.gradient.length() > 0 && ! svg.gradient.equals("0")) {
							Element fillEl = shapeEl.addElement("v:fill");
							fillEl.addAttribute("rotate", "t");
							fillEl.addAttribute("type", "gradient");
							if (svg.fillColor2 != null)
								fillEl.addAttribute("color2", ColorUtil.toHex(svg.fillColor2, false));
							try {
								int method = Integer.parseInt(svg.gradient);
								int f = 0;
								int angle = 0;
								if ((method - 1) % 4 == 0)
									f = 100;
								else if ((method - 1) % 4 == 1)
									f = 0;
								else if ((method - 1) % 4 == 2)
									f = -50;
								else if ((method - 1) % 4 == 3)
									f = 50;
								
								if ((method - 1) / 4 == 0)
									angle = -90;
								else if ((method - 1) / 4 == 1)
									angle = 0;
								else if ((method - 1) / 4 == 2)
									angle = -135;
								else if ((method - 1) / 4 == 3)
									angle = -45;
							
								fillEl.addAttribute("focus", new StringBuffer().append(f).append("%").toString());
								fillEl.addAttribute("angle", String.valueOf(angle));
							}
							catch (Exception e) {}
						}
					}
					// A shape without a stroke color is written with a white stroke.
					shapeEl.addAttribute("strokecolor", (svg.strokeColor != null ? ColorUtil.toHex(svg.strokeColor, false) : "#ffffff"));
					shapeEl.addAttribute("strokeweight", new StringBuffer() .append(svg.lineWidth).append("pt").toString());
					// A dash style is written only when it starts with a digit and is not "0".
					if (svg.dashStyle.length() > 0 && ! svg.dashStyle.equals("0") && Character.isDigit(svg.dashStyle.charAt(0)))
						shapeEl.addElement("v:stroke").addAttribute("dashstyle", svg.dashStyle);
				
					Element textboxEl = shapeEl.addElement("v:textbox");
					// anchored inline in a paragraph
					if (block != null)
						textboxEl.addElement("w10:anchorlock");
					// Padding is converted to millimetres and applied to all four sides: a padding
					// of 8 gives about 2.1167mm.
					String margin = svg.getPadding() / 3.77952768 + "mm";
					textboxEl.addAttribute("inset", new StringBuffer(margin).append(",").append(margin).append(",").append(margin).append(",").append(margin).toString());
					// only vertical text flow is mapped
					if (svg.textFlow.equals("v"))
						textboxEl.addAttribute("style", "layout-flow:vertical-ideographic");
					Element txbxContentEl = textboxEl.addElement("w:txbxContent");
					// Text box content is the shape's paragraphs followed by one extra paragraph
					// for its floating figures. Those are written with inParagraph true and a
					// block, a new one when the shape itself floats, so they come out inline:
					// tables through writeTable, everything else through writeImage's inline
					// branch.
					if (Figure.hasParagraphs(svg)) {
						ArrayList list = svg.getParagraphs();
						for (int i = 0; i < list.size(); i++) {
							BlockElement is = (BlockElement) list.get(i);
							writeParagraph(txbxContentEl, is, attr, true);
						}
					}
					// contains floating objects like floating images
					ArrayList floatingGraph = svg.getFloatings();
					if (floatingGraph.size() > 0) {
						Element _p = txbxContentEl.addElement("w:p");
						BlockElement newBlock = block;
						if (newBlock == null)
							newBlock = new BlockElement(svg.context);
						for (int i = 0; i < floatingGraph.size(); i++) {
							Figure isf = (Figure) floatingGraph.get(i);
							writeObject(_p, isf, attr, true, newBlock);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Converts a Java2D outline to a VML path string, scaling every coordinate by ratio and
	 * truncating it to an integer. A move to (1.25, 2) with ratio 10 becomes "m 12 20"; lines,
	 * cubic and quadratic segments use l, c and qb, a close becomes x, and segments are separated
	 * by spaces.
	 */
	private static String pathToVml (Shape shape, int ratio) {
		StringBuffer path = new StringBuffer();
		for (PathIterator iter = shape.getPathIterator(null); ! iter.isDone(); iter.next()) {
			if (path.length() > 0)
				path.append(" ");
			double[] coordinates = new double[6];
			int status = iter.currentSegment(coordinates);
			for (int i = 0; i < coordinates.length; i++) {
				coordinates[i] *= ratio;
			}
			switch (status) {
				case PathIterator.SEG_MOVETO:
				path.append("m ");
				path.append((int) coordinates[0]).append(" ");
				path.append((int) coordinates[1]);
				break;
				
				case PathIterator.SEG_LINETO:
				path.append("l ");
				path.append((int) coordinates[0]).append(" ");
				path.append((int) coordinates[1]);
				break;
				
				case PathIterator.SEG_CUBICTO:
				path.append("c ");
				path.append((int) coordinates[0]).append(" ");
				path.append((int) coordinates[1]).append(" ");
				path.append((int) coordinates[2]).append(" ");
				path.append((int) coordinates[3]).append(" ");
				path.append((int) coordinates[4]).append(" ");
				path.append((int) coordinates[5]);
				break;
				
				case PathIterator.SEG_QUADTO:
				path.append("qb ");
				path.append((int) coordinates[0]).append(" ");
				path.append((int) coordinates[1]).append(" ");
				path.append((int) coordinates[2]).append(" ");
				path.append((int) coordinates[3]);
				break;
				
				case PathIterator.SEG_CLOSE:
				path.append("x");
				break;
			}
		}
		return path.toString();
	}
	
	/**
	 * Writes an ElementBuilder as w:tbl. Without a block the table is appended to runOrDoc; with a
	 * block, runOrDoc is the block's paragraph and the table is appended to that paragraph's
	 * parent, since a table cannot sit inside w:p. The grid is rebuilt from rowHeights and
	 * colWidths, gaps and merged cells are filled in, and each cell's content is written as
	 * paragraphs.
	 */
	private void writeTable (Element runOrDoc, ElementBuilder table, Map attr, BlockElement parentBlock) {
		Element tblEl;
		
		if (parentBlock == null)
			tblEl = runOrDoc.addElement("w:tbl");
		else {
			Element pObject = runOrDoc.getParent();
			tblEl = pObject.addElement("w:tbl");
			// apply p properties to table
			if (parentBlock.children.size() == 1)
				pObject.remove(runOrDoc);
		}
		Element tblPr = tblEl.addElement("w:tblPr");
		
		// Paragraph alignment other than left moves onto the table.
		if (parentBlock != null && (parentBlock.align.equals("center") ||
		    parentBlock.align.equals("right") || parentBlock.align.equals("distribute"))) {
			tblPr.addElement("w:jc").addAttribute("w:val", parentBlock.align);
		}
		// The paragraph's indent is carried over only when the table is its only child: an indent
		// of 20 becomes 300.
		if (parentBlock != null && parentBlock.children.size() == 1 && parentBlock.leftIndent != 0) {
			Element tblIndEl = tblPr.addElement("w:tblInd");
			tblIndEl.addAttribute("w:w", String.valueOf(parentBlock.leftIndent * 15));
			tblIndEl.addAttribute("w:type", "dxa");
		}
		Element tblWEl = tblPr.addElement("w:tblW");
		tblWEl.addAttribute("w:w", "0");
		tblWEl.addAttribute("w:type", "auto");
		
		// Fixed left and right margins of 96 for every cell.
		Element tmp = tblPr.addElement("w:tblCellMar");
		Element l = tmp.addElement("w:left");
		l.addAttribute("w:w", "96");
		l.addAttribute("w:type", "dxa");
		Element r = tmp.addElement("w:right");
		r.addAttribute("w:w", "96");
		r.addAttribute("w:type", "dxa");
		
		// prepare runs before the size strings are split below.
		table.prepare();
		String[] h = table.rowHeights.split(",");
		String[] w = table.colWidths.split(",");
		int [] h2 = new int[h.length];
		int [] w2 = new int[w.length];
		for (int i = 0; i < h2.length; i++) {
			// Unparsable heights fall back to 24 and widths to 96.
			h2[i] = RowConverter.toInt((Object) h[i], 24);
		}
		Element tableGrid = tblEl.addElement("w:tblGrid");
		for (int j = 0; j < w2.length; j++) {
			w2[j] = RowConverter.toInt((Object) w[j], 96);
			// The last column gets 10 extra before scaling: widths "100,200" give grid columns
			// 1500 and 3150.
			if (j == w2.length - 1)
				w2[j] += 10;
			Element gridCol = tableGrid.addElement("w:gridCol");
			gridCol.addAttribute("w:w", String.valueOf(w2[j] * 15));
		}
		
		// build cells which are not defined before
		RowElement[][] rowCells = new RowElement[h2.length][w2.length];
		// Cells are placed in a grid by row and col; cells outside the grid or with negative
		// indexes are left out, and where two share a position the later one wins. Positions with
		// no cell get a new empty cell with a black border.
		for (int i = 0; i < table.children.size(); i++) {
			Figure svgCell = (Figure) table.children.get(i);
			if (svgCell.row >= 0 && svgCell.col >= 0 && svgCell.row < h2.length && svgCell.col < w2.length)
				rowCells[svgCell.row][svgCell.col] = (RowElement) svgCell;
		}
		for (int i = 0; i < h2.length; i++) {
			for (int j = 0; j < w2.length; j++) {
				if (rowCells[i][j] == null) {
					rowCells[i][j] = new RowElement(table.context);
					rowCells[i][j].row = i;
					rowCells[i][j].col = j;
					rowCells[i][j].strokeColor = Color.BLACK;
				}
			}
		}
		// redirect merged cells
		for (int row = 0; row < h2.length; row++) {
			// Every cell covered by a span, other than the spanning cell, points to that cell
			// through mergedInto and gets spans of 1; spans reaching past the grid edge are
			// clipped. A 2×2 span at (0,0) marks (0,1), (1,0) and (1,1).
			for (int col = 0; col < w2.length; col++) {
				if (rowCells[row][col].colSpan > 1 || rowCells[row][col].rowSpan > 1) {
					for (int i = 0; i < rowCells[row][col].rowSpan; i++) {
						for (int j = 0; j < rowCells[row][col].colSpan; j++) {
							if (i + j > 0 && row + i < rowCells.length && col + j < rowCells[row + i].length) {
								rowCells[row + i][col + j].mergedInto = rowCells[row][col];
								rowCells[row + i][col + j].colSpan = 1;
								rowCells[row + i][col + j].rowSpan = 1;
							}
						}
					}
				}
			}
		}
		
		for (int row = 0; row < h2.length; row++) {
			Element trEl = tblEl.addElement("w:tr");
			Element trPrEl = trEl.addElement("w:trPr");
			// Rows below headerRows repeat as header rows only when the table options contain
			// "header".
			if (table.options.indexOf("header") >= 0 && row < table.headerRows)
				trPrEl.addElement("w:tblHeader");
			Element trHEl = trPrEl.addElement("w:trHeight");
			// A model height of 24 is written as 360.
			trHEl.addAttribute("w:val", String.valueOf(h2[row] * 15));
			// write cells
			for (int col = 0; col < w2.length; col++) {
				if (rowCells[row][col] != null) {
					Figure cf = rowCells[row][col].getContent();
					// Covered cells outside the spanning cell's column are skipped, while covered
					// cells in its column are written as vMerge continuations carrying the same
					// gridSpan. For a 2×2 span at (0,0), row 0 writes one cell with restart and
					// gridSpan 2, and row 1 one continuation cell with gridSpan 2.
					if (rowCells[row][col].mergedInto != null && rowCells[row][col].col != rowCells[row][col].mergedInto.col)
						continue;
					// The content figure takes the cell's full bounds, spans included, before its
					// properties are written.
					Rectangle tableCellBound = table.getCellBounds(h2, w2, rowCells, row, col);
					cf.x = tableCellBound.x;
					cf.y = tableCellBound.y;
					cf.width = tableCellBound.width;
					cf.height = tableCellBound.height;
					
					Element tdEl = trEl.addElement("w:tc");
					Element tdPrEl = tdEl.addElement("w:tcPr");
					if (cf.vAlign.equals("center") || cf.vAlign.equals("bottom")) {
						Element vAlignEl = tdPrEl.addElement("w:vAlign");
						vAlignEl.addAttribute("w:val", cf.vAlign);
					}
					if (rowCells[row][col].mergedInto != null) {
						tdPrEl.addElement("w:vMerge");
						if (rowCells[row][col].mergedInto.colSpan > 1)
							tdPrEl.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(rowCells[row][col].mergedInto.colSpan));
					}
					else {
						if (cf.rowSpan > 1) {
							tdPrEl.addElement("w:vMerge").addAttribute("w:val", "restart");
						}
						if (cf.colSpan > 1) {
							tdPrEl.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(cf.colSpan));
						}
					}
					
					// The fill is written as a clear pattern, so only the fill color shows.
					if (cf.fillColor != null) {
						Element shd = tdPrEl.addElement("w:shd");
						shd.addAttribute("w:val", "clear");
						shd.addAttribute("w:fill", ColorUtil.toHex(cf.fillColor, false).substring(1));
					}

					// cell borders
					if (cf.strokeColor != null) {
						String _b2 = ColorUtil.toHex(cf.strokeColor, false).substring(1);
						Element tcBordersEl = tdPrEl.addElement("w:tcBorders");
						// borderSides holds one '0' or '1' per side in the order of bPositions,
						// and only its first six characters are read; an empty value means the
						// four outer sides. The width is lineWidth × 10 rounded, so 1.5 gives 15.
						String borderStyles = cf.borderSides;
						// empty means the four outer sides
						if (borderStyles != null && borderStyles.length() == 0)
							borderStyles = "11110000";
						String[] bPositions = new String[] {"left","top","right","bottom","tl2br","tr2bl"};
						for (int x = 0; x < borderStyles.length() && x < bPositions.length; x ++) {
							if (borderStyles.charAt(x) == '1') {
								Element borderEl = tcBordersEl.addElement("w:" + bPositions[x]);
								borderEl.addAttribute("w:val", "single");
								borderEl.addAttribute("w:color", _b2);
								borderEl.addAttribute("w:sz", String.valueOf(Math.round(cf.lineWidth * 10.0)));
							}
						}
					}
					
					// The cell width is the bound width times 15, covering every column in a span.
					Element tcWEl = tdPrEl.addElement("w:tcW");
					tcWEl.addAttribute("w:w", String.valueOf(cf.width * 15));
					tcWEl.addAttribute("w:type", "dxa");

					// when written as picture, the image is the only element of the cell
					if (cf instanceof ImageElement || cf instanceof BarcodeElement
						|| cf instanceof ChartElement
						|| cf instanceof StaticTextElement
						|| cf instanceof SvgElement
						|| cf.renderMode.length() > 0) {
					
						// Picture-type content fills the cell as one image paragraph. Its border
						// color is cleared while it is rendered and restored in finally, so the
						// figure is unchanged afterwards even if writing throws.
						BlockElement block = new BlockElement(cf.context);
						block.children.add(cf);
						
						Color tmpBorder = cf.strokeColor;
						cf.strokeColor = null;
						try {
							writeParagraph(tdEl, block, attr, false);
						}
						finally {
							cf.strokeColor = tmpBorder;
						}
					}
					else {
						ArrayList list = cf.getParagraphs();
						for (int i = 0; i < list.size(); i++) {
							BlockElement _p = (BlockElement) list.get(i);
							writeParagraph(tdEl, _p, attr, false);
						}
						// A cell without paragraphs still gets one empty paragraph, since a w:tc
						// must contain a block-level element.
						if (list.size() == 0) {
							BlockElement _p = new BlockElement(cf.context);
							_p.children.add(new TextAttributeCollector(cf.context));
							writeParagraph(tdEl, _p, attr, false);
						}
						// The cell's floating figures are written straight into w:tc without a
						// block, so they are placed absolutely.
						ArrayList list2 = cf.getFloatings();
						for (int i = 0; i < list2.size(); i++) {
							Figure isf = (Figure) list2.get(i);
							writeObject(tdEl, isf, attr, false, null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Renders the figure to a bitmap, registers it as an image relation, and writes either a
	 * floating VML rectangle filled with the image or an inline DrawingML picture. The written
	 * size always comes from the rendered bitmap, not from the figure's width and height.
	 */
	private void writeImage (Element runOrDoc, Figure svgFig, Map attr, BlockElement block, int cx, int cy) {
		BufferedImage image = Figure.toImage(svgFig);
		String imageId = addImageRel(attr, image);
		
		if (block == null) {
			Rectangle imgBorder = svgFig.getBounds();
			
			// write image as floating
			StringBuffer styles = new StringBuffer();
			// Position is the figure bounds plus the caller's offset: bounds x 50 with cx −60
			// gives left −10.
			styles.append("position:absolute;left:").append(imgBorder.x + cx).append(";top:").append(imgBorder.y + cy).append(";");
			styles.append("width:").append(image.getWidth()).append(";height:").append(image.getHeight()).append(";");
			
			// svg rect
			Element r = runOrDoc.addElement("w:r");
			Element pictEl = r.addElement("w:pict");
			Element rectEl = pictEl.addElement("v:rect");
			rectEl.addAttribute("style", styles.toString());
			rectEl.addAttribute("stroked", "f");
			rectEl.addAttribute("fillcolor", "none");
			
			Element fillEl = rectEl.addElement("v:fill");
			fillEl.addAttribute("r:id", imageId);
			fillEl.addAttribute("rotate", "t");
			fillEl.addAttribute("type", "tile");
		}
		else {
			// inline drawing in a paragraph
			Element newRunEl = runOrDoc.addElement("w:r");
			Element runPr = newRunEl.addElement("w:rPr");
			runPr.addElement("w:noProof");
			Element newRunEl2 = newRunEl.addElement("w:drawing");
			newRunEl2.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			Element newInline = newRunEl2.addElement("wp:inline");
			newInline.addAttribute("distT", "0");
			newInline.addAttribute("distB", "0");
			newInline.addAttribute("distL", "0");
			newInline.addAttribute("distR", "0");
			Element newExtent = newInline.addElement("wp:extent");
			// Pixel sizes are multiplied by 10000 for the extents, so a 120-pixel wide image gets
			// cx 1200000; a:ext below repeats the same values.
			newExtent.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
			newExtent.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
			Element newEffectExtent = newInline.addElement("wp:effectExtent");
			newEffectExtent.addAttribute("l", "19050");
			newEffectExtent.addAttribute("t", "0");
			newEffectExtent.addAttribute("r", "2216");
			newEffectExtent.addAttribute("b", "0");
			Element newDocPr = newInline.addElement("wp:docPr");
			newDocPr.addAttribute("id", "1");
			newDocPr.addAttribute("name", imageId + ".png");
			Element newGraphFramePr = newInline.addElement("wp:cNvGraphicFramePr");
			newGraphFramePr.addElement("a:graphicFrameLocks", "http://schemas.openxmlformats.org/drawingml/2006/main").addAttribute("noChangeAspect","1");
			Element newGraphicEl = newInline.addElement("a:graphic", "http://schemas.openxmlformats.org/drawingml/2006/main");
			Element newGraphicData = newGraphicEl.addElement("a:graphicData");
			newGraphicData.addAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element newPic = newGraphicData.addElement("pic:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element newNvPicPr = newPic.addElement("pic:nvPicPr");
			Element cNvPr = newNvPicPr.addElement("pic:cNvPr");
			cNvPr.addAttribute("id", "1");
			cNvPr.addAttribute("name", imageId + ".png");
			newNvPicPr.addElement("pic:cNvPicPr");
			Element newBlipFill = newPic.addElement("pic:blipFill");
			Element newBlip = newBlipFill.addElement("a:blip");
			newBlip.addAttribute("r:embed", imageId);
			newBlip.addAttribute("cstate", "print");
			Element newStretch = newBlipFill.addElement("a:stretch");
			newStretch.addElement("a:fillRect");
			Element newSpPr = newPic.addElement("pic:spPr");
			Element newXfrm = newSpPr.addElement("a:xfrm");
			Element newOff = newXfrm.addElement("a:off");
			newOff.addAttribute("x", "0");
			newOff.addAttribute("y", "0");
			Element newExt = newXfrm.addElement("a:ext");
			newExt.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
			newExt.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
			Element newPrstGeom = newSpPr.addElement("a:prstGeom");
			newPrstGeom.addAttribute("prst", "rect");
			newPrstGeom.addElement("a:avLst");
		}
	}
	
	/**
	 * Hands out relationship ids from a counter kept in attr under "id", which starts at 10, so
	 * the first call returns "rId11" and the next "rId12". The counter is shared by header and
	 * body writing, so ids do not repeat within one write.
	 */
	private String nextRelationId(Map attr) {
		Long id = (Long) attr.get("id");
		if (id == null)
			id = new Long(10);
		attr.put("id", new Long(id.intValue() + 1));
		return "rId" + (id.intValue() + 1);
	}
	
	/**
	 * Adds an external hyperlink relation to the current relationships document; every call adds a
	 * new relation, even for an href already used.
	 */
	private String addHyperlinkRel (Map attr, String href) {
		Element rels = ((Document)attr.get("relsDoc")).getRootElement();
		String id = nextRelationId(attr);
		Element rel = rels.addElement("Relationship");
		rel.addAttribute("Id", id).addAttribute("Type", 
		   "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		rel.addAttribute("Target", href);
		rel.addAttribute("TargetMode", "External");
		
		return id;
	}
	
	/**
	 * Registers an image under a new relation id: the bitmap waits in attr's "imgs" map until
	 * write stores it, for example as word/media/rId11.png, and the Target "media/rId11.png" is
	 * relative to the word folder.
	 */
	private String addImageRel (Map attr, BufferedImage image) {
		HashMap imgs = (HashMap) attr.get("imgs");
		if (imgs == null) {
			imgs = new HashMap();
			attr.put("imgs", imgs);
		}
		String imgId = nextRelationId(attr);
		imgs.put(imgId, image);
		
		Element rels = ((Document)attr.get("relsDoc")).getRootElement();
		Element rel = rels.addElement("Relationship");
		rel.addAttribute("Id", imgId);
		rel.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		rel.addAttribute("Target", "media/" + imgId + ".png");
		return imgId;
	}
	
	/**
	 * Writes one block as w:p under runOrDoc: paragraph properties, then either a first-line
	 * indent or the bullet runs, then the children, and last an optional page break. Text runs go
	 * to writeRun and figures to writeObject; writeRun may append further paragraphs after this
	 * one for multi-line text.
	 */
	private void writeParagraph (Element runOrDoc, BlockElement block, Map attr, boolean inParagraph) {
		Element p = runOrDoc.addElement("w:p");
		
		Element pPr = p.addElement("w:pPr");
		// Every paragraph turns off right-indent adjustment and grid snapping.
		pPr.addElement("w:adjustRightInd").addAttribute("w:val", "0");
		pPr.addElement("w:snapToGrid").addAttribute("w:val", "0");
		int defaultFontSize = XFont.defaultFontSize;
		
		// Line height is written as an "at least" value: spacing plus the base size plus one,
		// times 15. The base is the first child's font size or, for a figure, its height; spacing
		// 4 with size 14 gives (4 + 14 + 1) × 15 = 285.
		if (block.lineSpacing != 0) {
			if (block.children.size() > 0) {
				if (block.children.get(0) instanceof TextAttributeCollector)
					defaultFontSize = ((TextAttributeCollector)block.children.get(0)).fontSize;
				else if (block.children.get(0) instanceof Figure)
					defaultFontSize = ((Figure)block.children.get(0)).height;
			}
			Element spacing = pPr.addElement("w:spacing");
			spacing.addAttribute("w:line", String.valueOf((block.lineSpacing + defaultFontSize + 1) * 15));
			spacing.addAttribute("w:lineRule", "atLeast");
		}
		
		Element pIndLeft = null;
		
		// Indents are multiplied by 15, so 20 becomes 300.
		if (block.leftIndent != 0) {
			pIndLeft = pPr.addElement("w:ind");
			pIndLeft.addAttribute("w:left", String.valueOf(block.leftIndent * 15));
		}
		if (block.rightIndent != 0) {
			// Left and right indents share one w:ind element.
			if (pIndLeft == null)
				pIndLeft = pPr.addElement("w:ind");
			pIndLeft.addAttribute("w:right", String.valueOf(block.rightIndent * 15));
		}
		if (block.backColor != null) {
			Element shd = pPr.addElement("w:shd");
			shd.addAttribute("w:fill", ColorUtil.toHex(block.backColor, false).substring(1));
		}
		// Only center and right are written; left is Word's default, and other values such as
		// distribute are not written.
		if (block.align.equals("center") || block.align.equals("right")) {
			Element jcEl = pPr.addElement("w:jc");
			jcEl.addAttribute("w:val", block.align);
		}
		
		Object spaceRun = null;
		if (block.headingLevel != 0) {
			Element newLvl = pPr.addElement("w:outlineLvl");
			// headingLevel is 1-based here and 0-based in Word: level 1 writes 0.
			newLvl.addAttribute("w:val", String.valueOf(block.headingLevel - 1));
		}
		// The first-line indent is two characters of the first run's size: 14 gives 14 × 15 × 2 =
		// 420. Bullet runs are written only for blocks without it.
		if (block.hasFirstLineIndent()) {
			int fontSize = block.children.size() > 0 && block.children.get(0) instanceof TextAttributeCollector
				? ((TextAttributeCollector)block.children.get(0)).fontSize
				: XFont.defaultFontSize;
			int offset = fontSize * 15 * 2;
			if (pIndLeft == null)
				pIndLeft = pPr.addElement("w:ind");
			pIndLeft.addAttribute("w:firstLine",String.valueOf(offset));
			pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint","eastAsia");
		}
		else {
			// A null result means no bullet; bullet runs and figures are written before the
			// block's own children.
			ArrayList figs = block.getBulletRuns();
			if (figs != null) {
				for (int i = 0; i < figs.size(); i++) {
					Element2 svgFig = (Element2) figs.get(i);
					if (svgFig instanceof TextAttributeCollector) {
						TextAttributeCollector run = (TextAttributeCollector) svgFig;
						writeRun(runOrDoc, block, inParagraph, p, attr, run);
					}
					else if (svgFig instanceof Figure) {
						Figure svgImage = (Figure) svgFig;
						writeObject(p, svgImage, attr, inParagraph, block);
					}
				}
			}
		}
		
		// writeRun may reset the page break flag, so it is restored afterwards
		boolean hasEndLine = block.pageBreak;
		for (int i = 0; i < block.children.size(); i++) {
			Element2 svgFig = (Element2) block.children.get(i);
			if (svgFig instanceof TextAttributeCollector) {
				// A first run that starts with a tab, in a block without bullet, becomes a
				// first-line indent of two characters in place of that tab. The run is cloned so
				// the model keeps its text: "\t\tA" at size 14 writes firstLine 420 and the text
				// "\tA".
				if (i == 0 && block.bullet.length() == 0 && 
					((TextAttributeCollector)svgFig).text.startsWith("\t")) {
					TextAttributeCollector run = (TextAttributeCollector) svgFig.clone();
					int offset = run.fontSize * 15 * 2;
					if (pIndLeft == null)
						pIndLeft = pPr.addElement("w:ind");
					pIndLeft.addAttribute("w:firstLine",String.valueOf(offset));
					pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint","eastAsia");
					run.text = run.text.substring(1);
					writeRun(runOrDoc, block, inParagraph, p, attr, run);
				}
				else {
					TextAttributeCollector run = (TextAttributeCollector) svgFig;
					writeRun(runOrDoc, block, inParagraph, p, attr, run);
				}
			}
			else if (svgFig instanceof Figure) {
				Figure svgImage = (Figure) svgFig;
				writeObject(p, svgImage, attr, inParagraph, block);
			}
		}
		if (block.pageBreak) {
			pPr.addElement("w:windowControl");
			Element newRun = p.addElement("w:r").addElement("w:br");
			newRun.addAttribute("w:type", "page");
			
			Element spacing = pPr.addElement("w:spacing");
			spacing.addAttribute("w:line", String.valueOf(1));
			spacing.addAttribute("w:lineRule", "atLeast");
		}
		// Restores the flag that writeRun clears when it moves a page break onto the last extra
		// line.
		block.pageBreak = hasEndLine;
	}
	
	/**
	 * Writes one text run into p, or into a w:hyperlink inside p when the run has an href. Font,
	 * size, spacing and style flags become rPr, and "$[...]" expressions become Word fields or
	 * evaluated text. Text after the first newline is written as cloned paragraphs after this one,
	 * one line each.
	 */
	private void writeRun (Element runOrDoc, BlockElement block, boolean inParagraph, Element p, Map attr, TextAttributeCollector run) {
		String text = run.getDisplayText();
		String[] multiLines = null;
		// split drops trailing empty strings: "a\nb\n" gives ["a","b"], and "\n" alone gives an
		// empty array, so the text written here is "".
		if (text.indexOf("\n") >= 0) {
			multiLines = text.split("\n");
			if (multiLines.length > 0) {
				text = multiLines[0];
			}
			else
				text = "";
		}
		
		Element r2;
		if (run.href.length() > 0) {
			Element hyperlinkEl = p.addElement("w:hyperlink");
			String hyperlinkId = addHyperlinkRel(attr, run.href);
			hyperlinkEl.addAttribute("r:id",hyperlinkId);
			if (run.tooltip.length() > 0)
				hyperlinkEl.addAttribute("w:tooltip", run.tooltip);
			r2 = hyperlinkEl.addElement("w:r");
		}
		else {
			r2 = p.addElement("w:r");
		}
		Element rPr = r2.addElement("w:rPr");
		Element rFonts = rPr.addElement("w:rFonts");

		// For one particular font name the ASCII font is Times New Roman; every other name uses
		// XFont.toWinName for both ASCII and East Asian text.
		if (run.fontName.equals("\u5b8b\u4f53")) 
			rFonts.addAttribute("w:ascii", "Times New Roman");
		else
			rFonts.addAttribute("w:ascii", XFont.toWinName(run.fontName));
		rFonts.addAttribute("w:eastAsia", XFont.toWinName(run.fontName));
		rFonts.addAttribute("w:hint", "eastAsia");
		// font size in half-points
		Element sz = rPr.addElement("w:sz");
		
		// Sizes are written in half-points: 14 × 1.5 = 21. The results 51, 27, 12 and 9 are raised
		// by one (34 → 52, 18 → 28, 8 → 13, 6 → 10), while w:szCs keeps the unadjusted value.
		int actualSize = (int) Math.round(run.fontSize * 1.5);
		if (actualSize == 51 || actualSize == 27 || actualSize == 12 || actualSize == 9)
			actualSize ++;
		sz.addAttribute("w:val", String.valueOf(actualSize));
		rPr.addElement("w:szCs").addAttribute("w:val", String.valueOf((int) Math.round(run.fontSize * 1.5)));
		
		if (run.letterSpacing != 0) {
			Element spacing = rPr.addElement("w:spacing");
			// Letter spacing is multiplied by 7.5 and truncated, so 2 gives 15.
			int spacingPt = (int) (run.letterSpacing * 7.5);
			spacing.addAttribute("w:val", String.valueOf(spacingPt));
		}
		if (run.bold) {
			rPr.addElement("w:b");
		}
		if (run.italic) {
			rPr.addElement("w:i");
		}
		if (run.underline > 0) {
			Element uEl = rPr.addElement("w:u");
			// Types 1 to 8 map to underlineStyles[type − 1], so 2 writes "double".
			int underlineIndex = run.underline > 8 ? 1 : run.underline - 1;
			uEl.addAttribute("w:val", underlineStyles[underlineIndex]);
			if (run.underlineColor != null)
				uEl.addAttribute("w:color", ColorUtil.toHex(run.underlineColor, false).substring(1));
			
		}
		if (run.shadow)
			rPr.addElement("w:shadow");
		if (run.strike) {
			rPr.addElement("w:strike");
		}
		if (run.emphasis) {
			Element emEl = rPr.addElement("w:em");
			emEl.addAttribute("w:val", "dot");
		}
		if (run.backColor != null) {
			Element shdEl = rPr.addElement("w:shd");
			shdEl.addAttribute("w:fill", ColorUtil.toHex(run.backColor, false).substring(1));
		}
		if (run.fontColor != null) {
			Element colorEl = rPr.addElement("w:color");
			colorEl.addAttribute("w:val", ColorUtil.toHex(run.fontColor, false).substring(1));
		}
		// Expressions are scanned in run.text up to its first newline; later lines are handled by
		// the cloned paragraphs. "Page $[page] of $[pages]" writes "Page ", a PAGE field, " of "
		// and a NUMPAGES field. Names are compared without case; other expressions not starting
		// with "$hp." are evaluated, and one that fails writes nothing.
		if (run.text.indexOf("$[") >= 0) {
			String temp = run.text.indexOf("\n") >= 0 ? run.text.substring(0, run.text.indexOf("\n")) : run.text;
			int expIndex = temp.indexOf("$[");
			if (expIndex >= 0) {
				// One evaluation context per run, built on the block's document.
				DocPageContext ctx = new DocPageContext (null, block.context);
				while (expIndex >= 0) {
					if (expIndex > 0)
						writeText (r2, temp.substring(0, expIndex));
					String _temp = temp.substring(expIndex + "$[".length());
					int bIndex = _temp.indexOf("]");
					if (bIndex > 0) {
						String exp = _temp.substring(0, bIndex).trim();
						if (exp.length() > 0) {
							if (exp.equalsIgnoreCase("page") 
								|| exp.equalsIgnoreCase("pageno")) {
								writeField(r2, "PAGE");
							}
							else if (exp.equalsIgnoreCase("pages") 
								|| exp.equalsIgnoreCase("pagecount")) {
								writeField(r2, "NUMPAGES");
							}
							else if (exp.equalsIgnoreCase("page-1")){
								writePageField(r2, "PAGE");
							}
							else if (exp.equalsIgnoreCase("pages-1")){
								writePageField(r2, "NUMPAGES");
							}
							else if (! exp.startsWith("$hp.")) {
								try {
									// Only the first part returned by SqlUtils.split is evaluated.
									String code = SqlUtils.split(exp) [0];
									SqlExpression eval = new SqlExpression(ctx, code);
									eval.execute(null);
									// Type code 91 is java.sql.Types.DATE, so such results are
									// formatted with DateUtil. A RowSet contributes only its first
									// cell, and nothing when it is empty.
									if (eval.typeCode == 91)
										writeText(r2, DateUtil.format((Date) eval.cachedValue));
									else if (eval.cachedValue instanceof RowSet) {
										RowSet rs = (RowSet) eval.cachedValue;
										if (rs.size() > 0 && rs.fieldSize() > 0) {
											writeText(r2, String.valueOf(rs.getCellValue(0, 0)));
										}
									}
									else
										writeText(r2, String.valueOf(eval.cachedValue));
								} catch (Exception ex) {}
							}
						}
						temp = _temp.substring(bIndex + "]".length());
					}
					else if (bIndex == 0) {
						// "$[]" is dropped and scanning continues after it.
						temp = _temp.substring(1);
					}
					else {
						// Without a closing bracket the rest, "$[" included, is written as plain
						// text.
						temp = "$[" + _temp;
						break;
					}
					expIndex = temp.indexOf("$[");
				}
			}
			// Writes what follows the last expression; writeText skips it when empty.
			writeText(r2, temp);
		}
		else
			writeText(r2, text);
		
		if (multiLines != null) {
			for (int i = 1; i < multiLines.length; i ++) {
				// The block's page break moves to the last extra line: with three lines, only the
				// paragraph for the third gets it. block.pageBreak is then cleared so the first
				// paragraph writes none, and writeParagraph restores the flag afterwards.
				boolean hasEndLine = block.pageBreak;
				BlockElement newBlock = (BlockElement) block.clone();
				TextAttributeCollector newRun = (TextAttributeCollector) run.clone();
				newRun.text = multiLines[i];
				newBlock.children.add(newRun);
				// only set to true in the last line
				newBlock.pageBreak = i == multiLines.length - 1 ? hasEndLine : false;
				writeParagraph(runOrDoc, newBlock, attr, inParagraph);
			}
			block.pageBreak = false;
		}
	}
	
	/**
	 * Writes a simple field as begin marker, instruction and end marker in one run, with no cached
	 * result.
	 */
	private void writeField (Element r, String type) {
		r.addElement("w:fldChar").addAttribute("w:fldCharType", "begin");
		r.addElement("w:instrText").setText(type);
		r.addElement("w:fldChar").addAttribute("w:fldCharType", "end");
	}
	
	/**
	 * Nests a field inside an "=" formula field followed by "-1", so the result is one less than
	 * the inner field: on page 3, "$[page-1]" shows 2.
	 */
	private void writePageField (Element r, String type) {
		r.addElement("w:fldChar").addAttribute("w:fldCharType", "begin");
		r.addElement("w:instrText").setText("=");
		writeField(r, type);
		r.addElement("w:instrText").setText("-1");
		r.addElement("w:fldChar").addAttribute("w:fldCharType", "end");
	}
	
	/**
	 * Empty strings produce no w:t. xml:space="preserve" keeps leading and trailing spaces, such
	 * as the one in "Page ".
	 */
	private void writeText (Element r, String str) {
		if (str.length() > 0) {
			Element textEl = r.addElement("w:t");
			textEl.addAttribute("xml:space", "preserve");
			textEl.setText(str);
		}
	}
	
	/**
	 * Copies a docx zip entry by entry and rewrites the text of word/document.xml. Each w:t whose
	 * whole text equals a key of params is replaced by that value's toString, and the result is
	 * then passed through Base64Codec.interpolate with the same params. Text split across several
	 * w:t elements is matched only piece by piece. Directory entries are not copied, and new
	 * entries keep only the name.
	 */
	public static void fillPlaceholders (InputStream in, OutputStream out, Map params) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		ZipOutputStream zout = new ZipOutputStream(out);
		ZipEntry entry;
		while ( (entry = zin.getNextEntry()) != null ) {
			if ( ! entry.isDirectory() ) {
				zout.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals("word/document.xml")) {
					try {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						StreamUtil.copy(zin, bout);
						Document docx = XmlUtil.createSAXReader().read(new ByteArrayInputStream(bout.toByteArray()));
						List list = docx.getRootElement().selectNodes("//w:t");
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i) instanceof Element) {
								Element node = (Element) list.get(i);
								if (params.containsKey(node.getText())) {
									node.setText(params.get(node.getText()).toString());
								}
								node.setText(Base64Codec.interpolate(node.getText(), params));
							}
						}
						
						XMLWriter dxmlWriter = new XMLWriter(zout);
						dxmlWriter.write(docx);
						dxmlWriter.flush();
					}
					catch (DocumentException e) {
						// Parse errors are rethrown as IOException with the original exception as
						// cause.
						throw (IOException) new IOException(e.getMessage()).initCause(e);
					}
				}
				else {
					StreamUtil.copy(zin, zout);
				}
				zin.closeEntry();
			}
		}
		
		// Closing zout finishes the zip and also closes out; the caller's in is closed through
		// zin.
		zin.close();
		zout.flush();
		zout.close();
	}
}
