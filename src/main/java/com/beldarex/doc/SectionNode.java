/*
 * Builds a forest of section nodes from DragData by level, skipping level-0 sections. findNode
 * then walks that forest down a path of child indexes.
 */
package com.beldarex.doc;

import java.util.ArrayList;
import java.util.List;

public class SectionNode {
	public Section node;
	public ArrayList children=new ArrayList();

	public SectionNode(Section data) {
		node=data;
	}

	/**
	 * Each path entry indexes one level, so {2,0} is the first child of the third root. An empty
	 * path throws.
	 */
	public static SectionNode findNode(List list,int path[]) {
		return findNodeAt(list,path,0);
	}

	private static SectionNode findNodeAt(List list,int path[],int level) {
		SectionNode node=(SectionNode)list.get(path[level]);
		if (level+1<path.length)
			return findNodeAt(node.children,path,level+1);
		else
			return node;
	}

	public static ArrayList buildTree(DragData dragData) {
		ArrayList roots=new ArrayList();

		ArrayList parents=new ArrayList();
		for (int i=0;i<dragData.sections.size();i++) {
			Section src=(Section)dragData.sections.get(i);
			if (src.level!=0)
				insertNode(roots,parents,new SectionNode(src));
		}
		return roots;
	}

	// attaches the node to the nearest earlier node with a lower level, else makes it a root
	private static void insertNode(ArrayList roots, ArrayList parents, SectionNode newNode) {
		boolean found=false;
		for (int j=parents.size()-1;j>=0;j--){
			SectionNode node=(SectionNode)parents.get(j);
			if (node.node.level<newNode.node.level) {
				node.children.add(newNode);
				found=true;
				break;
			}
		}
		if (!found)
			roots.add(newNode);
		// Every node is added, even a new root, so later nodes can attach to any earlier one.
		parents.add(newNode);
	}
}
