/*
 * Desktop window that hosts a JpdViewer, saves the viewer's state when the window is closing, and
 * can open a file named on the command line.
 */
package com.hg.jpdviewer;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class JpdFrame extends JFrame implements WindowListener{
	public JpdViewer viewer=new JpdViewer();
	public JpdFrame(){
		viewer.setFrame(this);
		String title=Resource.getString("jpd.JPDViewer");
		// The localized name is only a fallback when no title has been set.
		if(getTitle().length()==0)setTitle(title);
		setIconImage(Resource.getIcon("xdoc").getImage());
		addWindowListener(this);
		getContentPane().add(viewer);
	}

	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {		
        viewer.writeState();
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public static void main(String[] args) {
		try{
			// The theme goes in before any component is built; a failure leaves the default theme.
			MetalLookAndFeel.setCurrentTheme(new JpdMetalTheme());
		}catch(Throwable ex){}
		JpdFrame frame=new JpdFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		// The bounds give a size to restore to; the frame then opens maximised.
		frame.setBounds(0,0,800,600);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		// The first command-line argument, if any, is opened as a document.
		if(args.length>0) 
		   frame.viewer.open(args[0]);
	}
}
