package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Editing, cursor movement, wrapping and hit testing of text boxes. Line and cursor rows come
 * from the last wrap (done at every paint).
 */
final class MTextBoxModule
{
    private MTextBoxModule()
    {
    }

    /** Replaces the selection (if any) by the string, typed with the attributes at the cursor. */
    static void addString(MTextBox tb, String str)
    {
        deleteSelection(tb);
        MTextDocument doc = tb.getTextDocument();
        int pos = Math.max(0, Math.min(tb.getCursorPos(), doc.length()));
        doc.insert(pos, str, tb.getCurrentTextAttributes(0));
        tb.setCursorPos(pos + str.length(), false);
        tb.autoHeight = true;
    }

    /** Deletes the selection or the character after the cursor. */
    static void deleteChar(MTextBox tb)
    {
        if (!deleteSelection(tb)) {
            int pos = tb.getCursorPos();
            if (pos >= 0 && pos < tb.getTextDocument().length()) {
                tb.getTextDocument().delete(pos, pos + 1);
                tb.setCursorPos(pos, false);
            }
        }
        tb.autoHeight = true;
    }

    /** Deletes the selection or the character before the cursor. */
    static void deleteCharBackwards(MTextBox tb)
    {
        if (!deleteSelection(tb)) {
            int pos = tb.getCursorPos();
            if (pos > 0 && pos <= tb.getTextDocument().length()) {
                tb.getTextDocument().delete(pos - 1, pos);
                tb.setCursorPos(pos - 1, false);
            }
        }
        tb.autoHeight = true;
    }

    private static boolean deleteSelection(MTextBox tb)
    {
        if (!tb.hasSelection()) {
            return false;
        }
        int start = tb.getSelectionStartPos();
        tb.getTextDocument().delete(start, tb.getSelectionEndPos());
        tb.setCursorPos(start, false);
        return true;
    }

    /** Moves the cursor to the same column of the previous line, or to the start. */
    static void cursorUp(MTextBox tb, boolean extend)
    {
        if (tb.cursorRow <= 0 || tb.getLineCount() == 0) {
            tb.setCursorPos(0, extend);
        } else {
            moveToRow(tb, Math.min(tb.cursorRow, tb.getLineCount()) - 1, extend);
        }
    }

    /** Moves the cursor to the same column of the next line, or to the end. */
    static void cursorDown(MTextBox tb, boolean extend)
    {
        if (tb.cursorRow + 1 >= tb.getLineCount()) {
            tb.setCursorPos(tb.getTextDocument().length(), extend);
        } else {
            moveToRow(tb, tb.cursorRow + 1, extend);
        }
    }

    private static void moveToRow(MTextBox tb, int row, boolean extend)
    {
        MTextDocument.Portion line = tb.getLine(row);
        int col = Math.min(tb.cursorColumn, line.length() - (line.endsWith('\n') ? 1 : 0));
        tb.setCursorPos(line.getStartPos() + col, extend);
        tb.cursorRow = row;
        tb.cursorColumn = col;
    }

    /**
     * Breaks the text from {@code startPos} into lines not wider than the box, at spaces if
     * possible, and adds them to the box.
     */
    static void wrap(MTextBox tb, int startPos, Graphics g, FontMetrics fm)
    {
        MTextDocument doc = tb.getTextDocument();
        int len = doc.length();
        int lineStart = startPos;
        while (lineStart < len) {
            int end = lineStart;
            while (end < len && doc.charAt(end) != '\n') {
                end++;
            }
            int hardEnd = (end < len) ? end + 1 : end; // including the newline
            int lineEnd = hardEnd;
            int lastSpace = -1;
            for (int e = lineStart + 1; e <= end; e++) {
                if (doc.getPortion(lineStart, e).portionWidth(g, fm) > tb.currentWidth) {
                    lineEnd = (lastSpace >= 0) ? lastSpace + 1 : Math.max(e - 1, lineStart + 1);
                    break;
                }
                if (doc.charAt(e - 1) == ' ') {
                    lastSpace = e - 1;
                }
            }
            MTextDocument.Portion line = doc.getPortion(lineStart, lineEnd);
            tb.addLine(line);
            lineStart = lineEnd;
            if (line.endsWith('\n')) {
                tb.setRowAndColumn0(lineStart);
            }
        }
    }

    /**
     * The text position at a point given in the coordinates of the box's parent (model space).
     * Outside the box -1 is returned, unless {@code selection} is set: then the nearest
     * position is returned.
     */
    static int determinePosition(MTextBox tb, DPoint3 posb, boolean selection)
    {
        DPoint3 a = tb.getPoint(0).getLocation();
        double[] u = unit(tb.getPoint(1).getLocation(), a, 1, 0);
        double[] v = unit(tb.getPoint(3).getLocation(), a, 0, -1);
        // model units per font unit, as in MTextBox.paint
        double k = 0.6160000000000001 * tb.getFontScale() / 100.0;
        double px = posb.x - a.x, py = posb.y - a.y, pz = posb.z - a.z;
        double tx = (px * u[0] + py * u[1] + pz * u[2]) / k;
        double ty = (px * v[0] + py * v[1] + pz * v[2]) / k;
        if (!selection && (tx < 0 || ty < 0 || tx > tb.currentWidth || ty > tb.currentHeight)) {
            return -1;
        }
        int n = tb.getLineCount();
        if (n == 0) {
            return 0;
        }
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            MTextDocument doc = tb.getTextDocument();
            FontMetrics fm = (tb.currentDefaultFontMetrics != null) ? tb.currentDefaultFontMetrics
                             : g.getFontMetrics(doc.getDefaultFont().getAWTFont());
            int row = n - 1;
            double y = 0;
            for (int i = 0; i < n; i++) {
                MTextDocument.Portion line = tb.getLine(i);
                y += line.getAscent(g, fm) + line.getDescent(g, fm);
                if (ty < y) {
                    row = i;
                    break;
                }
            }
            MTextDocument.Portion line = tb.getLine(row);
            int max = line.length() - (line.endsWith('\n') ? 1 : 0);
            int best = 0;
            double bestDist = Math.abs(tx);
            for (int c = 1; c <= max; c++) {
                double d = Math.abs(line.getPortion(0, c).portionWidth(g, fm) - tx);
                if (d >= bestDist) {
                    break;
                }
                best = c;
                bestDist = d;
            }
            return line.getStartPos() + best;
        } finally {
            g.dispose();
        }
    }

    /** Unit vector from {@code a} to {@code b}, or the given default in the xy plane. */
    private static double[] unit(DPoint3 b, DPoint3 a, double dx, double dy)
    {
        double x = b.x - a.x, y = b.y - a.y, z = b.z - a.z;
        double l = Math.sqrt(x * x + y * y + z * z);
        return (l < 1e-9) ? new double[] {dx, dy, 0} : new double[] {x / l, y / l, z / l};
    }
}
