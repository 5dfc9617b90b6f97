/*
 * Builds a fixed-size, single-column list of image links from a UTF-8 JSON resource; the text, img
 * and href fields of each array entry become one ImageLinkPanel of 120 x 75.
 */
package com.beldarex.doc;

import com.report.swing.ImageLinkPanel;
import com.alvotec.util.JsonParser;
import com.alvotec.util.MapUtil;
import com.alvotec.util.ResourceLocator;
import com.alvotec.util.StreamUtil;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PreviewPanelFactory {
	public static JComponent buildPreviewPanel(String url) {
		try {
			List items = JsonParser.parse(StreamUtil.readAll(new InputStreamReader(new ResourceLocator(url).getInputStream(), "utf-8")));
			JPanel p = new JPanel(new GridLayout(items.size(), 1));
			Dimension size = new Dimension(120, 75);
			for (int i = 0; i < items.size(); i++) {
				Map item = (Map) items.get(i);
				ImageLinkPanel agent = new ImageLinkPanel(MapUtil.getString(item, "text"), MapUtil.getString(item, "img"),
						MapUtil.getString(item, "href"));
				agent.setPreferredSize(size);
				agent.setMaximumSize(size);
				p.add(agent);
			}
			// Height grows with the number of entries, so four entries give 120 x 300; both scroll
			// bars are hidden.
			p.setPreferredSize(new Dimension(size.width, size.height * items.size()));
			JScrollPane scroll = new JScrollPane(p);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);			
			
			return scroll;
		} catch (Exception e) {
			return new JPanel();
		}
	}
}
