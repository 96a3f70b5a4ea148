/*
 * A press picks the thumb nearer the pointer, the lower one on a tie, and each drag step moves it
 * to the value under the pointer without passing the other thumb, then notifies change listeners.
 * setMinValue and setMaxValue clamp into [minimum, maximum]. toX and toValue map values to pixels
 * over the width minus a five-pixel margin at each end.
 */
package org.gnf.jext.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Stand-in for the GNF range slider (not on Maven Central): a horizontal slider with two thumbs
 * choosing a sub-range [minValue, maxValue] of [minimum, maximum]. Dragging a thumb fires change
 * events; each value change also fires the property change "minValue" or "maxValue".
 */
public class JDualThumbSlider extends JComponent {
    private static final int THUMB = 5;
    private int minimum = 0, maximum = 100, minValue = 0, maxValue = 100;
    private final EventListenerList changeListeners = new EventListenerList();

    public JDualThumbSlider() {
        setPreferredSize(new Dimension(90, 16));
        MouseAdapter ma = new MouseAdapter() {
            boolean dragMin;

            public void mousePressed(MouseEvent e) {
                dragMin = Math.abs(e.getX() - toX(minValue)) <= Math.abs(e.getX() - toX(maxValue));
                mouseDragged(e);
            }

            public void mouseDragged(MouseEvent e) {
                if (!isEnabled())
                    return;
                int v = toValue(e.getX());
                if (dragMin)
                    setMinValue(Math.min(v, maxValue));
                else
                    setMaxValue(Math.max(v, minValue));
                fireStateChanged();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }
    public int getMinValue() { return minValue; }
    public int getMaxValue() { return maxValue; }

    public void setMinimum(int v) {
        minimum = v;
        repaint();
    }

    public void setMaximum(int v) {
        maximum = v;
        repaint();
    }

    public void setMinValue(int v) {
        int old = minValue;
        minValue = Math.max(minimum, Math.min(v, maximum));
        firePropertyChange("minValue", old, minValue);
        repaint();
    }

    public void setMaxValue(int v) {
        int old = maxValue;
        maxValue = Math.max(minimum, Math.min(v, maximum));
        firePropertyChange("maxValue", old, maxValue);
        repaint();
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        ChangeListener[] ls = changeListeners.getListeners(ChangeListener.class);
        for (int i = 0; i < ls.length; i++)
            ls[i].stateChanged(e);
    }

    private int toX(int v) {
        int w = getWidth() - 2 * THUMB;
        return THUMB + (maximum == minimum ? 0 : (int) ((long) (v - minimum) * w / (maximum - minimum)));
    }

    private int toValue(int x) {
        int w = Math.max(1, getWidth() - 2 * THUMB);
        return minimum + Math.round((float) (x - THUMB) * (maximum - minimum) / w);
    }

    protected void paintComponent(Graphics g) {
        int y = getHeight() / 2;
        g.setColor(Color.gray);
        g.drawLine(THUMB, y, getWidth() - THUMB, y);
        g.setColor(isEnabled() ? new Color(60, 100, 180) : Color.lightGray);
        g.fillRect(toX(minValue), y - 1, toX(maxValue) - toX(minValue), 3);
        for (int i = 0; i < 2; i++) {
            int x = toX(i == 0 ? minValue : maxValue);
            g.fillPolygon(new int[] {x - THUMB, x + THUMB, x}, new int[] {y + THUMB + 1, y + THUMB + 1, y - 1}, 3);
        }
    }
}
