/*
 * Draws one or more numeric series as polylines across a row of labelled samples, either into a
 * Swing panel with a toggle-button legend or into an off-screen image. Callers configure it
 * through modfunc with an Object array whose first element names the command. Setters only store
 * fields, and Plot.draw reads them on every paint, so new data shows on the next repaint. The
 * panel and legend buttons are built once, on the first getChartComponent request, and legend
 * button i stands for series i and colour i. A click on a legend button updates the shared
 * selected index, repaints the plot and is forwarded to the registered listeners.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Line chart of result series over labelled samples (for example a value per pH), drawn with
 * Java2D, with a legend of text labels or structure images. Selecting a legend entry highlights
 * its series and is reported to the item listeners; only one entry is selected at a time.
 * Commands come through modfunc as {name, args...}.
 */
public class MChart extends MarvinModule implements ItemListener {
	/**
	 * Series colours, used cyclically through color(i); with nine entries, series 9 is drawn red
	 * again like series 0.
	 */
	private static final Color[] COLORS = {
		Color.red, Color.blue, new Color(0, 150, 0), Color.magenta, Color.orange,
		Color.cyan.darker(), Color.gray, Color.pink.darker(), new Color(128, 64, 0)};

	private String title = "";
	private String[] sampleLabels = new String[0];
	private double[][] values = new double[0][];
	/**
	 * {min, max} of the value axis; any pair whose min is not below its max, like this starting
	 * one, makes draw compute the range from the data instead.
	 */
	private double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
	/**
	 * Digits after the decimal point in value-axis labels; through format it also sets the width
	 * of the left margin.
	 */
	private int decimals = 2;
	/**
	 * When true, draw marks every non-NaN data point with a 5x5 square.
	 */
	private boolean sampleHighlight = true;
	/**
	 * legendMols and legendLabels decide the legend entries, and legendMols takes precedence when
	 * both are set; legendTexts is only stored and handed back by getLegendTexts.
	 */
	private String[] legendLabels = null;
	private Molecule[] legendMols = null;
	private String[] legendTexts = null;
	private Vector listeners = new Vector();
	/**
	 * Legend toggle buttons; a button's position here is its series index, as used by
	 * itemStateChanged and getSeries.
	 */
	private Vector buttons = new Vector();
	/**
	 * Index of the highlighted series, or -1 when no legend entry is selected.
	 */
	private int selected = -1;
	private Plot plot = new Plot();
	/**
	 * Cached chart panel, null until getChartComponent first runs.
	 */
	private JPanel component = null;

	/**
	 * Unknown commands and all setters return null, and a wrong argument type fails with
	 * ClassCastException. Legend setters issued after the panel exists do not change the cached
	 * legend.
	 */
	public Object modfunc(Object arg) {
		Object[] a = (Object[])arg;
		String cmd = (String)a[0];
		if (cmd.equals("setTitle")) {
			title = (String)a[1];
		} else if (cmd.equals("setSampleLabels")) {
			sampleLabels = (String[])a[1];
		} else if (cmd.equals("setSampleValues")) {
			values = (double[][])a[1];
		} else if (cmd.equals("setRange")) {
			// Expects a two-element {min, max} array, since draw reads range[0] and range[1].
			range = (double[])a[1];
		} else if (cmd.equals("setRangeDecimalCount")) {
			decimals = ((Integer)a[1]).intValue();
		} else if (cmd.equals("setSampleHighlightOn")) {
			sampleHighlight = ((Boolean)a[1]).booleanValue();
		} else if (cmd.equals("setLegendLabels")) {
			legendLabels = (String[])a[1];
		} else if (cmd.equals("setLegendImages")) {
			legendMols = (Molecule[])a[1];
		} else if (cmd.equals("setLegendTexts")) {
			legendTexts = (String[])a[1];
		} else if (cmd.equals("getLegendMols")) {
			return legendMols;
		} else if (cmd.equals("getLegendTexts")) {
			return legendTexts;
		} else if (cmd.equals("addItemListener")) {
			listeners.addElement(a[1]);
		} else if (cmd.equals("removeItemListener")) {
			listeners.removeElement(a[1]);
		} else if (cmd.equals("getSeries")) {
			// Maps a legend button, such as the item of a forwarded ItemEvent, back to its series
			// index, or -1 if it is not a legend button.
			return new Integer(buttons.indexOf(a[1]));
		} else if (cmd.equals("getChartComponent")) {
			return getChartComponent();
		} else if (cmd.equals("getChartImage")) {
			return getChartImage(((Integer)a[1]).intValue(), ((Integer)a[2]).intValue());
		}
		return null;
	}

	/** The plot with the legend on its right, built on the first request. */
	private Component getChartComponent() {
		if (component != null) {
			return component;
		}
		component = new JPanel(new BorderLayout());
		component.add(plot, BorderLayout.CENTER);
		// The number of legend entries follows the legend arrays, not the number of series.
		int n = (legendMols != null) ? legendMols.length : (legendLabels != null) ? legendLabels.length : 0;
		if (n > 0) {
			JPanel legend = new JPanel(new GridLayout(0, 1, 2, 2));
			for (int i = 0; i < n; i++) {
				JToggleButton b = new JToggleButton();
				// A 6-pixel left stripe in the series colour ties each entry to its line.
				b.setBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, color(i)));
				if (legendMols != null) {
					Image img = moleculeImage(legendMols[i]);
					if (img != null) {
						b.setIcon(new ImageIcon(img));
					} else {
						// Falls back to the 1-based entry number when no image could be produced.
						b.setText(String.valueOf(i + 1));
					}
				} else {
					b.setText(legendLabels[i]);
				}
				b.addItemListener(this);
				buttons.addElement(b);
				legend.add(b);
			}
			JScrollPane sp = new JScrollPane(legend);
			sp.setPreferredSize(new Dimension(legendMols != null ? 120 : 90, 200));
			component.add(sp, BorderLayout.EAST);
		}
		return component;
	}

	private static Image moleculeImage(Molecule m) {
		if (m == null) {
			return null;
		}
		try {
			// Requests a PNG rendering with the options w90,h70; any RuntimeException yields null,
			// so the caller shows a number instead.
			return new ImageIcon(m.toBinFormat("png:w90,h70")).getImage();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A newly selected entry first deselects the previous one, so listeners see the old
	 * deselection before the new selection.
	 */
	public void itemStateChanged(ItemEvent e) {
		// For a JToggleButton the event item is the button itself, so its index in buttons is the
		// series.
		int series = buttons.indexOf(e.getItem());
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Deselecting the old button fires a nested DESELECTED call into this method, which
			// sets selected to -1 and notifies listeners. Switching from series 2 to 4 therefore
			// gives listeners a deselect of 2, then a select of 4.
			if (selected >= 0 && selected != series) {
				((JToggleButton)buttons.elementAt(selected)).setSelected(false);
			}
			selected = series;
		} else if (selected == series) {
			selected = -1;
		}
		plot.repaint();
		// Iterates a copy so a listener can add or remove listeners while being notified without
		// disturbing this loop.
		Vector v = (Vector)listeners.clone();
		for (int i = 0; i < v.size(); i++) {
			((ItemListener)v.elementAt(i)).itemStateChanged(e);
		}
	}

	private Image getChartImage(int w, int h) {
		// Sizes below 1 are raised to 1 because BufferedImage rejects zero or negative dimensions;
		// draw paints the whole image white first.
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		plot.draw(g, Math.max(w, 1), Math.max(h, 1));
		g.dispose();
		return img;
	}

	private static Color color(int i) {
		return COLORS[i % COLORS.length];
	}

	/** The plot area: axes with ticks, a polyline per series. */
	private class Plot extends JComponent {
		Plot() {
			setPreferredSize(new Dimension(500, 250));
		}

		protected void paintComponent(Graphics g) {
			draw(g, getWidth(), getHeight());
		}

		/**
		 * Shared by on-screen painting and getChartImage; every position comes from w, h and the
		 * current font, so the same code works at any size.
		 */
		void draw(Graphics g0, int w, int h) {
			Graphics2D g = (Graphics2D)g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			FontMetrics fm = g.getFontMetrics();
			int fh = fm.getHeight();
			double min = range[0], max = range[1];
			if (!(min < max)) { // automatic range from the data
				min = Double.POSITIVE_INFINITY;
				max = Double.NEGATIVE_INFINITY;
				for (int s = 0; s < values.length; s++) {
					for (int i = 0; i < values[s].length; i++) {
						// NaN values are gaps and do not affect the range.
						if (!Double.isNaN(values[s][i])) {
							min = Math.min(min, values[s][i]);
							max = Math.max(max, values[s][i]);
						}
					}
				}
				// With no finite data at all, whether there are no series or only NaNs, min is
				// still +infinity, so the axis falls back to 0..1.
				if (!(min <= max)) {
					min = 0;
					max = 1;
				}
				// A flat series would cause a division by zero below; widening by 0.5 each way
				// turns, for example, all values equal to 5 into 4.5..5.5.
				if (max - min < 1e-9) {
					min -= 0.5;
					max += 0.5;
				}
			}
			// Reserves room for the widest value label, taken as the negative of the larger
			// magnitude: a range of -3..12 with 2 decimals measures "-12.00", plus 12 px for the
			// ticks and a gap.
			int left = fm.stringWidth(format(-Math.max(Math.abs(min), Math.abs(max)))) + 12;
			int n = sampleLabels.length;
			int top = 2 * fh, bottom = h - 2 * fh - 4;
			// Leaves room for half of the last sample label, which is centred on the right end,
			// but never less than 16 px.
			int right = w - Math.max(16, (n > 0) ? fm.stringWidth(sampleLabels[n - 1]) / 2 + 4 : 0);
			// Clamped to 1 so the label-step division and scaling still work on tiny sizes.
			int pw = Math.max(right - left, 1), ph = Math.max(bottom - top, 1);
			g.setColor(Color.black);
			g.drawString(title, (w - fm.stringWidth(title)) / 2, fh + 2);
			g.drawLine(left, top, left, bottom);
			g.drawLine(left, bottom, right, bottom);
			// value axis: 5 intervals
			for (int t = 0; t <= 5; t++) {
				// With min 0 and max 10 the ticks are 0, 2, 4, 6, 8 and 10.
				double v = min + (max - min) * t / 5;
				int y = bottom - (int)Math.round(ph * (v - min) / (max - min));
				String s = format(v);
				g.setColor(new Color(230, 230, 230));
				g.drawLine(left + 1, y, right, y);
				g.setColor(Color.black);
				g.drawLine(left - 3, y, left, y);
				g.drawString(s, left - 5 - fm.stringWidth(s), y + fm.getAscent() / 2);
			}
			// Thins the sample labels, allowing the width of "00.00 " per label: if that is 36 px,
			// 50 labels on a 400 px plot give 50*36/400+1 = 5, so every fifth label is drawn.
			int step = Math.max(1, (n * fm.stringWidth("00.00 ")) / pw + 1);
			for (int i = 0; i < n; i += step) {
				int x = xpos(i, n, left, pw);
				g.drawLine(x, bottom, x, bottom + 3);
				g.drawString(sampleLabels[i], x - fm.stringWidth(sampleLabels[i]) / 2, bottom + fh + 2);
			}
			for (int s = 0; s < values.length; s++) {
				boolean sel = (s == selected);
				Color c = color(s);
				// While a series is selected, all the others are drawn translucent (alpha 70) and
				// the selected one gets a thicker stroke.
				g.setColor(selected >= 0 && !sel ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 70) : c);
				g.setStroke(new BasicStroke(sel ? 3f : 1.5f));
				int px = 0, py = 0;
				boolean prev = false;
				// Only as many points as there are sample labels are drawn; extra values in a
				// series are ignored.
				for (int i = 0; i < values[s].length && i < n; i++) {
					double v = values[s][i];
					if (Double.isNaN(v)) {
						// A NaN breaks the polyline, and the next valid point starts a new
						// segment.
						prev = false;
						continue;
					}
					int x = xpos(i, n, left, pw);
					// Values are clamped to [min, max], so points outside a fixed range sit on the
					// plot edge.
					int y = bottom - (int)Math.round(ph * (Math.max(min, Math.min(max, v)) - min) / (max - min));
					if (prev) {
						g.drawLine(px, py, x, y);
					}
					if (sampleHighlight) {
						g.fillRect(x - 2, y - 2, 5, 5);
					}
					px = x;
					py = y;
					prev = true;
				}
			}
			g.setStroke(new BasicStroke(1f));
		}

		private int xpos(int i, int n, int left, int pw) {
			// Spreads n samples evenly from left to left+pw; a single sample is centred.
			return left + ((n > 1) ? (int)Math.round((double)pw * i / (n - 1)) : pw / 2);
		}

		private String format(double v) {
			// Locale.US keeps '.' as the decimal separator whatever the default locale is.
			return String.format(java.util.Locale.US, "%." + decimals + "f", v);
		}
	}
}
