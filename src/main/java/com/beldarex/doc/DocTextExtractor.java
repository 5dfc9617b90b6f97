/*
 * Flattens an element tree to plain text by recursion, joining sibling texts with newlines.
 */
package com.beldarex.doc;

public class DocTextExtractor {
	public static String extractText(Element2 ele) {
		StringBuffer buff=new StringBuffer();
		appendText(ele,buff);
		return buff.toString();
	}
    private static void appendText(Element2 ele,StringBuffer buff) {
    	// Text collectors are leaves here: their own text is taken and their children are not
    	// visited.
    	if(!(ele instanceof TextAttributeCollector)){    		
    		for(int i=0;i<ele.children.size();i++){
    			if(i>0){
    				buff.append("\n");
    			}
    			Element2 e2=(Element2)ele.children.get(i);
    			buff.append(DocTextExtractor.extractText(e2));
    		}
    		return;
    	}
		TextAttributeCollector tac=(TextAttributeCollector)ele;
		buff.append(tac.text);
	}
}
