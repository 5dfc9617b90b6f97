package com.alvotec.util;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import java.awt.Graphics;
import java.util.Iterator;
import java.util.Map;

import org.freehep.graphics2d.PixelGraphics2D;

/**
 * Runs a BeanShell script (the library "bsh") with the entries of a map as its variables.
 */
public class ScriptRunner {
	/** The script's value; an error in the script, or one it throws, is thrown as an HgException. */
	public static Object run(String script, Map vars) throws HgException {
		ClsUtil.checkLib("bsh");
		Interpreter in = new Interpreter();
		try {
			for (Iterator it = vars.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				Object v = vars.get(name);
				// BeanShell calls a method through the object's own class: a Graphics of a class
				// that the JDK doesn't export is handed on through a wrapper that it can call
				if (v instanceof Graphics && !v.getClass().getModule().isExported(v.getClass().getPackageName()))
					v = new PixelGraphics2D((Graphics) v);
				in.set(name, v);
			}
			return in.eval(script);
		} catch (TargetError e) {
			throw new HgException(e.getTarget());
		} catch (EvalError e) {
			throw new HgException(e.getMessage(), e);
		}
	}
}
