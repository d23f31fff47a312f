/*
 * Lets classes written against MIDP's GameCanvas build on Canvas directly; the suppressKeyEvents
 * argument is not used.
 */
package javax.microedition.lcdui.game;

/**
 * MIDP GameCanvas: the tree uses only the Canvas paint model (no getGraphics/flushGraphics/
 * getKeyStates), so this adds nothing to Canvas. Key events are never suppressed.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.Canvas {
	protected GameCanvas(boolean suppressKeyEvents) {
		super();
	}
}
