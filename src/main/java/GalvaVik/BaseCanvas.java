/*
 * Empty abstract FullCanvas subclass; the high-score screen extends it.
 */
package GalvaVik;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
}
