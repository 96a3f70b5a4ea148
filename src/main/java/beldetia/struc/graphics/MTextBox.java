/*
 * Implements an editable rich-text box drawn inside the four points of a rectangle. It keeps an
 * MTextDocument plus a cursor offset and a selection as character offsets. On each paint, wrap
 * splits the document into line portions cached in wrappedLines and recomputes the cursor and
 * selection rows and columns from the offsets, so those rows and columns reflect the last paint
 * only. paint then builds a text-space transform from the box edges and fontScale, optionally
 * resizes the box to the text height, draws each line section by section with per-section fonts,
 * colors and script shifts, and finally draws the cursor. Editing, vertical cursor moves, hit
 * testing and width-limited wrapping are delegated to MTextBoxModule, which receives the box
 * itself. Only the document, fontScale, the three offsets and the autoSize flag are serialized;
 * all other state is rebuilt.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class MTextBox extends MRectangle
{
    private static final long serialVersionUID = -7272723232157967384L;

    /**
     * Initial value of fontScale, and the value readObject assigns for version 0 streams.
     */
    static final int   FONT_DEFAULT_SCALE = 10;

    /**
     * Rich-text document; cursorPosition and the selection offsets index into its plain text.
     */
    private transient MTextDocument           text;
    private transient double                  fontScale;
    /**
     * Row in wrappedLines and column within that row for cursorPosition, set by wrap, addLine and
     * setRowAndColumn0, so they are valid only after a paint.
     */
    transient int                             cursorRow, cursorColumn;
    /**
     * Character offset of the cursor; a value equal to text.length() places the cursor after the
     * last character.
     */
    transient int                             cursorPosition;
    /**
     * Attributes for the next inserted text; null when the cursor is outside the text or the text
     * is empty (see setCursorPos0).
     */
    private transient MTextAttributes         textAttributesAtCursor;
    /**
     * Anchor of the selection; it may be larger than selectionEndPosition, and
     * getSelectionStartPos/getSelectionEndPos order the pair. Equal offsets mean no selection.
     */
    private transient int                     selectionStartPosition;
    private transient int                     selectionEndPosition;
    //caching
    private transient ArrayList               wrappedLines;
    private transient int                     selectionStartRow, selectionStartColumn;
    private transient int                     selectionEndRow, selectionEndColumn;
    /**
     * Box height in font pixels recorded on the first plain paint after setPoints; autoHeight
     * resizing applies only when the text height is at least this.
     */
    private transient int                     minimumHeight;
    /**
     * Box width in font pixels (edge length divided by scalePrecision); with autoSize it is the
     * width of the widest line instead.
     */
    transient int                             currentWidth;  //pixel integer
    transient int                             currentHeight; //pixel inteter
    transient FontMetrics                     currentDefaultFontMetrics;
    /**
     * Cleared by setPoints so the next paint without auto sizing records minimumHeight again from
     * the new geometry.
     */
    private transient boolean                 minimumHeightSet;
    private transient boolean                 autoSize;
    /**
     * One-shot request: the next paint fits the height to the text and then clears it.
     */
    transient boolean                         autoHeight;

//  --- Contructors ------------------------------------------------------------------------------------------------
    public MTextBox()
    {
        // Starts empty with every offset at zero, so hasSelection is false and
        // textAttributesAtCursor stays null.
        text = new MTextDocument();
        fontScale = FONT_DEFAULT_SCALE;
        cursorPosition = 0;
        cursorRow = 0;
        cursorColumn = 0;
        selectionStartPosition = 0;
        selectionStartRow = 0;
        selectionStartColumn = 0;
        selectionEndPosition = 0;
        selectionEndRow = 0;
        selectionEndColumn = 0;
        wrappedLines = new ArrayList();
    }

    /**
     * Cloning constructor.
     * @throws NullPointerException if {@code master} is null.
     */
    protected MTextBox(MTextBox master)
    {
        super(master);
        // The copy gets its own document object built from the master's.
        text = new MTextDocument(master.text);
        autoSize = master.autoSize;
        fontScale = master.fontScale;
        cursorRow = master.cursorRow;
        cursorColumn = master.cursorColumn;
        // Goes through setCursorPos0 rather than a plain assignment so textAttributesAtCursor is
        // derived from the new document; this needs text assigned first.
        setCursorPos0(master.cursorPosition);
        selectionStartPosition = master.selectionStartPosition;
        selectionStartRow = master.selectionStartRow;
        selectionStartColumn = master.selectionStartColumn;
        selectionEndPosition = master.selectionEndPosition;
        selectionEndRow = master.selectionEndRow;
        selectionEndColumn = master.selectionEndColumn;
        // ArrayList.clone is shallow, so the Portion objects are shared with the master until the
        // next wrap replaces the list; minimumHeight, autoHeight and cached metrics start at their
        // defaults.
        wrappedLines = (ArrayList)master.wrappedLines.clone();
    }

    /**
     * <B>N.B.</B> Subclasses should override this method to create an object
     * of their own type or behave accordingly.
     * Creates a new deep copy of this object.
     * @return a deep copy of this object
     */
    public Object clone()
    {
        return new MTextBox(this);
    }

//  --- Public methods ---------------------------------------------------------------------------------------------

    /**
     * Gets the {@code text} field.
     * @return the {@code text} field
     */
    public MTextDocument getTextDocument()
    {
        return text;
    }

    /**
     * Gets the string content of this object.
     * @return the string content of this object
     */
    public String getText()
    {
        return text.getPlainText();
    }

    /**
     * Sets plain text of the text object continuously setting attributes.
     */
    public void setText(String str)
    {
        // Replaces the document text; the cursor and selection offsets are not changed here.
        text.setPlainText(str);
    }

    /**
     * Gets the base font.
     * @return the base font
     */
    public final MFont getBaseFont()
    {
        return text.getDefaultFont();
    }

    /**
     * Gets the family of the base font.
     * @return the family of the base font
     */
    public final String getBaseFontFamily()
    {
        return getBaseFont().getFamily();
    }

    /**
     * Sets the family of the base font.
     * @param family - the new family.
     */
    public final void setBaseFontFamily(String family)
    {
        MFont curBaseFont = text.getDefaultFont();
        // Builds a new MFont with only the family changed, keeping style and fractional size, and
        // installs it as the document default.
        text.setDefaultFont(new MFont(family, curBaseFont.getStyle(), curBaseFont.getSizeDouble()));
    }

    /**
     * Gets the font style of the base font.
     * @return the font style of the base font
     */
    public final int getBaseFontStyle()
    {
        return getBaseFont().getStyle();
    }

    /**
     * Sets the style of the base font.
     * @param style - the new font style.
     */
    public final void setBaseFontStyle(int style)
    {
        MFont curBaseFont = text.getDefaultFont();
        // Same rebuild as setBaseFontFamily, changing only the style.
        text.setDefaultFont(new MFont(curBaseFont.getFamily(), style, curBaseFont.getSizeDouble()));
    }

    /**
     * Gets the font scale in percent of the baseline font.
     * @return the font scale
     */
    public final double getFontScale()
    {
        return fontScale;
    }

    /**
     * Sets the font scale as a percentage of the baseline font.
     * @param fontScale the fontScale to set
     */
    public final void setFontScale(double fontScale)
    {
        // paint multiplies its geometry scale by this value divided by 100, and transform
        // multiplies it by each transform's scale.
        this.fontScale = fontScale;
    }

    /**
     * Row count from the last wrap; 0 before the first paint or for empty text.
     */
    int getLineCount()
    {
        return wrappedLines.size();
    }
    
    MTextDocument.Portion getLine(int i)
    {
        return (MTextDocument.Portion)wrappedLines.get(i);
    }

    /**
     * Document offset of the first character of row i.
     */
    int getLinePosition(int i)
    {
        return getLine(i).getStartPos();
    }

    public void  setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    public boolean isEmpty()
    {
        return text.getPlainText().length()==0;    
    }
    
    public boolean hasRichText()
    {
        // True when the document has more than one section, or when its single section carries
        // non-default attributes.
        return text.getSectionCount()!=1  ||  !text.getSection(0).getAttributes().isDefault();
    }
    
    
    /**
     * Adds attribute keys of the text object.
     *
     * @param names vector to add attribute keys into
     */
    public void addAttributeKeys(Vector names)
    {
        // Parent keys come first; "text" is reported separately through addCdataAttributeKeys.
        super.addAttributeKeys(names);
        names.addElement("fontScale");
    }

    /**
     * Adds attribute keys of the text object that have cdata values.
     *
     * @param names vector to add attribute keys into
     */
    public void addCdataAttributeKeys(Vector names)
    {
        names.addElement("text");
    }

    /**
     * Gets an attribute value of the text object based on its name.
     *
     * @param name name of the requested attribute
     * @return String value of the requested attribute
     */
    public String getAttribute(String name)
    {
        // A non-null parent value wins over this class's names, which are matched without regard
        // to case.
        String result = super.getAttribute(name);
        if (result != null)
        {
            return result;
        }
        if (name.equalsIgnoreCase("text"))
        {
            // Uses the document's string form, the same form that setAttribute reads back with
            // readFromString.
            return text.toString();
        }
        else if (name.equalsIgnoreCase("fontScale"))
        {
            return String.valueOf(fontScale);
        }
        return null;
    }

    /**
     * Sets an attribute value of the text object.
     *
     * @param name name of the attribute
     * @param value new String value of the attribute
     */
    public void setAttribute(String name, String value)
    {
        if (name.equalsIgnoreCase("text"))
        {
            text.readFromString(value);
        }        
        else if (name.equalsIgnoreCase("fontScale"))
        {
            // Double.valueOf throws NumberFormatException for non-numeric text and
            // NullPointerException for null.
            fontScale = Double.valueOf(value).doubleValue();
        }
        else
        {
            super.setAttribute(name,value);
        }
    }

    public boolean hasSelection()
    {
        // Only the two offsets are compared, so the direction of the selection does not matter.
        return selectionEndPosition != selectionStartPosition;
    }

    public String getSelectedString()
    {
        // Returns the text between the ordered bounds, or null when there is no selection.
        return hasSelection() ? text.substring(getSelectionStartPos(), getSelectionEndPos()) : null;
    }

    /**
     * Deletes a character before the cursor.
     */
    public void deleteCharBackward()
    {
        MTextBoxModule.deleteCharBackwards(this);
    }

    /**
     * Deletes a character behind the cursor.
     */
    public void deleteChar()
    {
        MTextBoxModule.deleteChar(this);
    }

    /**
     * Inserts a character at the cursor position.
     * @param ch the inserted character
     */    
    public void addChar(char ch)
    {
        addString(String.valueOf(ch));
    }

    /**
     * Inserts a string at the cursor position.
     * @param str the inserted string
     */
    public void addString(String str)
    {
        // After insertion, cursor attributes advance to their createNext() value so later input
        // continues from them; null attributes stay null.
        MTextBoxModule.addString(this, str);
        if (textAttributesAtCursor!=null)
        {
            textAttributesAtCursor = textAttributesAtCursor.createNext();
        }        
        
    }
    
    public int getCursorPos()
    {
        return cursorPosition;
    }
    
    /**
     * With extend, the anchor is set to the old cursor only when no selection exists. For example,
     * cursor 5 then setCursorPos(9,true) selects 5..9; a following setCursorPos(3,true) keeps
     * anchor 5 and yields 3..5. Without extend, the selection is cleared.
     */
    public void setCursorPos(int pos, boolean extend)
    {
        if (extend)
        {
            if (!hasSelection())
            {
                selectionStartPosition = cursorPosition;
            }
            selectionEndPosition = pos;
        }
        else
        {
            unselectContents();
        }
        // Refreshes textAttributesAtCursor for the new offset in both cases.
        setCursorPos0(pos);
    }

    /**
     * Returns the index of a normal text section with lower sublevel relative to the previous character
     * or selection, or -1 if no such section exists.
     *
     */
    public final int getPreviousNormalTextSectionIndex()
    {
        // The scan starts from the section of the character just before the selection or cursor,
        // so it stays -1 at offset 0.
        int startSectionIndex = -1;
        byte startSubLevel = 0;

        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();

            if (start > 0)
            {
                MTextAttributes ta = text.getAttributes(start, (end - start), 0);

                startSectionIndex = text.getSectionIndexOfCharAt(start - 1);
                // The reference depth comes from the attributes of the whole selected range.
                startSubLevel = ta.getSubLevel();
            }
        }
        else if (cursorPosition > 0)
        {
            startSectionIndex = text.getSectionIndexOfCharAt(cursorPosition - 1);

            // Pending cursor attributes take precedence; the attributes of the section before the
            // cursor are the fallback.
            MTextAttributes ta = textAttributesAtCursor;

            if (ta==null)
            {
                ta = text.getSection(startSectionIndex).getAttributes();
            }
            startSubLevel = ta.getSubLevel();
        }

        // The sign is ignored, so levels 1 and -1 count as the same depth. For example, with
        // levels [0, 1, 2] and a start depth of 2, the scan checks section 2 (not shallower) and
        // returns 1.
        int absSubLevel = Math.abs(startSubLevel);

        for (int i = startSectionIndex; i >= 0; i--)
        {
            MTextAttributes ta = text.getSection(i).getAttributes();

            if (Math.abs(ta.getSubLevel()) < absSubLevel)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the sub or superlevel of the selected text or of the text at the cursor.
     * Returns 0 if no sublevel is set at the cursor.
     *
     */
    public final int getCurrentSubLevel()
    {
        MTextAttributes ta = getCurrentTextAttributes(0);

        // With a selection, the level of the section holding the first selected character is
        // returned, and ta is not used.
        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int index = text.getSectionIndexOfCharAt(start);

            return text.getSection(index).getAttributes().getSubLevel();
        }
        else if (ta!=null && (ta.getSet() & 1) != 0)
        {
            return ta.getSubLevel();
        }

        return 0;
    }
    
    public final int  getCurrentScriptCount(int level)
    {
        int pos = getCursorPos();
        // Uses the cursor offset even when a selection exists.
        return text.getScriptCount(pos, level);    
    }

	/**
	 *  Returns the currently active text attributes, if any. Returns null at start of an empty box.
	 * If there is a selection it checks the selected substring only.
	 */
    public final MTextAttributes getCurrentTextAttributes(int mask)
    {   
        boolean isSelection = hasSelection();
        
        // With a selection, the combined attributes of the ordered range are computed by the
        // document with the given mask.
        if (isSelection)
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();
            return text.getAttributes(start, (end-start), mask);
        }
        
        MTextAttributes thisAttr = textAttributesAtCursor;
                
        // Mask 0 returns the stored cursor attributes object itself; a non-zero mask returns the
        // result of getCompatibleAttributes.
        if (mask!=0  &&  thisAttr!=null)
        {
            thisAttr = textAttributesAtCursor.getCompatibleAttributes(textAttributesAtCursor, 
                        text.getDefaultFont(), text, mask);
        }
        return thisAttr;
    }

    /**
     * Sets the current font and color information.
     *
     * @param ta - the current text attributes
     */

    public void setCurrentTextAttributes(MTextAttributes ta)
    {
        // With a selection, the attributes are written into the document range; otherwise only the
        // pending cursor attributes change and the document is untouched.
        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();
    
            text.setAttributes(start, end - start, ta);
        }
        else 
        {
            MTextAttributes thisAttr = textAttributesAtCursor;
            
            if (thisAttr==null)
            {
                textAttributesAtCursor = ta;
            }
            else
            {
                // Existing cursor attributes are merged with ta through createCompatible instead
                // of being replaced outright.
                textAttributesAtCursor = thisAttr.createCompatible(ta, null, text.getDefaultFont(), text);
            }
        }
    }
    

    public final boolean isCurrentFontDefault()
    {
        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();

            return text.isFontDefaultInRange(start, end - start);
        }
        MTextAttributes thisAttr = textAttributesAtCursor;

        // Missing cursor attributes count as the default font.
        return thisAttr==null || thisAttr.isFontDefault(text.getDefaultFont());
    }


    public final boolean isCurrentFontRegular()
    {
        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();

            return text.isFontRegularInRange(start, end - start);
        }
        MTextAttributes thisAttr = textAttributesAtCursor;

        // Missing cursor attributes count as a regular font.
        return thisAttr == null || thisAttr.isFontRegular();
    }


    /**
     * Gets the foreground color of the selection or at the cursor,
     * returns null if none is set.
     *
     */
    public final Color getCurrentForeground()
    {
        if (hasSelection())
        {
            int start = getSelectionStartPos();
            int end = getSelectionEndPos();
            MTextAttributes ta = text.getAttributes(start, end - start, 0);

            // For a selection, the foreground is reported only when bit value 2 of getSet() is on.
            if (ta!=null && (ta.getSet() & 2) != 0)
            {
                return ta.getForeground();
            }
        }
        else
        {
            MTextAttributes ta = textAttributesAtCursor;

            if (ta!=null)
            {
                // At the cursor, the foreground is returned whatever the set bits, and may be
                // null.
                return ta.getForeground();
            }
        }

        return null;
    }


    /**
     * Sets the color for the subsequently typed characters.
     *
     */
    public final void setCurrentForeground(Color color)
    {
        MTextAttributes ta = getCurrentTextAttributes(0);

        if (ta!=null)
        {
            // The vertical offset is kept when restyling a selection but reset to 0 for text typed
            // at the cursor; sub level, base font, scale and dx are carried over.
            double dy = !hasSelection() ? 0 : ta.getDy();
            ta = new MTextAttributes(2, ta.getSubLevel(), color,
                ta.getBaseFont(), ta.getScale(), ta.getDx(), dy);
        }
        else
        {
            // With no attributes at all, as at the start of an empty box, level 0, no base font,
            // scale 1.0 and zero offsets are used.
            ta = new MTextAttributes(2,
                    0, color, null, 1.0, 0.0, 0.0);
        }
        setCurrentTextAttributes(ta);
    }


    /**
     * Sets the font to be used for the subsequently typed characters.
     * If you just want to change style (bold, italic) without changing the font
     * you still need to set the base font.
     *
     * @param font - the base font
     * @param style - font style when used as baseline scale
     */
    public final void setCurrentFont(MFont font, int style)
    {
        MTextAttributes ta = getCurrentTextAttributes(0);

        if (ta!=null)
        {
            // Same rule as setCurrentForeground: dy survives only for a selection, while
            // foreground, scale, dx and sub level are kept.
            double dy = (!hasSelection() ? 0 : ta.getDy());
            ta = new MTextAttributes(style, ta.getSubLevel(), ta.getForeground(), font,
                    ta.getScale(), ta.getDx(), dy);
        }
        else
        {
            ta = new MTextAttributes(style,
                    0, null, font, 1.0, 0.0, 0.0);
        }
        setCurrentTextAttributes(ta);
    }

    /**
     * Wrapper for direct changing the cursor position.
     * @param pos cursor position relative to the beginning of the document
     */
    void setCursorPos0(int pos)
    {
        int oldCursorPos = cursorPosition;

        // The offset is stored even when out of range; only the attribute lookup depends on the
        // range.
        cursorPosition = pos;

        if (pos >= 0 && pos < text.length())
        {
            int curSectionIndex = text.getSectionIndexOfCharAt(pos);
            MTextDocument.Section curSection = text.getSection(curSectionIndex);
            // At the exact start of a later section, the previous section is used, so typing
            // continues the style of the character before. With sections "ab" at 0 and "CD" at 2,
            // position 2 uses section 0.
            if (curSection.getPosition() == pos && curSectionIndex > 0)
            {
                curSectionIndex--;
                curSection = text.getSection(curSectionIndex);
            }

            MTextAttributes newTa = curSection.getAttributes();

            // If the chosen section starts before pos, its createNext() value is used; at pos 0
            // the first section's attributes are used as they are.
            if (curSection.getPosition() < pos)
            {
                newTa = newTa.createNext();
            }
            textAttributesAtCursor = newTa;
        }
        else if (pos == text.length() && text.length() != 0)
        {
            MTextDocument.Section lastSection = text.getSection(text.getSectionCount() - 1);
            MTextAttributes newTa = lastSection.getAttributes();

            if (lastSection.getPosition() < pos)
            {
                newTa = newTa.createNext();
            }
            textAttributesAtCursor = newTa;
        }
        else
        {
            // Negative offsets, offsets beyond the end and any offset in an empty text give null.
            textAttributesAtCursor = null;
        }
    }

    /**
     * Moves the cursor up one text line.
     *
     * @param extend if true, extends the current selection
     */
    public void cursorUp(boolean extend)
    {
        MTextBoxModule.cursorUp(this, extend);
    }

    /**
     * Moves the cursor down one text line.
     *
     * @param extend if true, extends the current selection
     */
    public void cursorDown(boolean extend)
    {
        MTextBoxModule.cursorDown(this, extend);
    }

    public int getSelectionStartPos()
    {
        // The smaller of the two offsets.
        return selectionStartPosition < selectionEndPosition ?
                   selectionStartPosition : selectionEndPosition;
    }

    public int getSelectionEndPos()
    {
        // The larger of the two offsets.
        return selectionStartPosition < selectionEndPosition ?
                   selectionEndPosition : selectionStartPosition;
    }

    public void setPoints(MPoint[] points)
    {
        super.setPoints(points);
        // Forces minimumHeight to be recorded again at the next paint that is not auto sizing.
        minimumHeightSet = false;
    }


    public boolean hasColor()
    {
        return true;
    }

    public boolean hasBackground()
    {
        return true;
    }

    public boolean hasFace()
    {
        return true;
    }

    /**
     * @throws NullPointerException if {@code t} is null
     */
    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
        super.transform(t, options, inverseViewTransform);
        double scale = t.getScale();
        // Scales the text with the geometry, then snaps values within 1e-12 of a multiple of 0.5.
        // For example, 10 × 1.1 gives 11.000000000000002, twice that rounds to 22, the difference
        // is about 4e-15, so fontScale becomes 11.0.
        fontScale *= scale;
        if (Math.abs(Math.round(2 * fontScale) - 2 * fontScale) < 1e-12)
        {
            fontScale = 0.5 * Math.round(2 * fontScale);
        }
    }

    public void paint(Graphics g, CTransform3D t, int options, Color color,
        Color selectionColor, Color cursorColor)
    {
        /* edges of the box: u from point 0 to 1, v from point 0 to 3, w from point 1 to 2 */
        CTransform3D tr = convertTransform(t, true);

        // Geometry scale per font pixel: fontScale is a percentage multiplied by a fixed factor.
        double scale = 0.6160000000000001 * fontScale / 100.0;
        MPoint p0 = getPoint(0);
        MPoint p1 = getPoint(1);
        MPoint p2 = getPoint(2);
        MPoint p3 = getPoint(3);
        DPoint3 ptl0 = p0.getLocation(tr);
        DPoint3 ptl1 = p1.getLocation(tr);
        DPoint3 ptl2 = p2.getLocation(tr);
        DPoint3 ptl3 = p3.getLocation(tr);

        double dux = ptl1.x - ptl0.x, duy = ptl1.y - ptl0.y, duz = ptl1.z - ptl0.z;
        // ul, vl and wl are the view-space lengths of edges u, v and w.
        double ul = Math.sqrt(dux * dux + duy * duy + duz * duz);

        double dvx = ptl3.x - ptl0.x, dvy = ptl3.y - ptl0.y, dvz = ptl3.z - ptl0.z;
        double vl = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);

        double dwx = ptl2.x - ptl1.x, dwy = ptl2.y - ptl1.y, dwz = ptl2.z - ptl1.z;
        double wl = Math.sqrt(dwx * dwx + dwy * dwy + dwz * dwz);
        
        // Axis defaults are kept for any edge no longer than precision, so a collapsed edge is not
        // divided by a near-zero length.
        double ux = 1, uy = 0, uz = 0;
        double vx = 0, vy = 1, vz = 0;
        double wx = 0, wy = 1, wz = 0;

        // View units per font pixel; precision, a tenth of that, is the degeneracy threshold.
        double scalePrecision = Math.abs(tr.getScale() * scale);
        double precision = 0.1 * scalePrecision;

        if (ul>precision)
        {
            ux = dux / ul;
            uy = duy / ul;
            uz = duz / ul;
        }
        if (vl>precision)
        {
            vx = dvx / vl;
            vy = dvy / vl;
            vz = dvz / vl;
        }
        if (wl>precision)
        {
            wx = dwx / wl;
            wy = dwy / wl;
            wz = dwz / wl;
        }

        // Box height in font pixels. For example, an edge length of 50 with scalePrecision 2.5
        // gives 20.
        currentHeight = (int)Math.round(Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz) / scalePrecision);

        // Restored at the end, along with the transform, clip and color.
        final Font savedFont = g.getFont();

        // The default font's metrics drive wrapping and line heights, so wrap must run before the
        // height and cursor rows are used.
        g.setFont(text.getDefaultFont().getAWTFont());
        FontMetrics fm = g.getFontMetrics();
        currentDefaultFontMetrics = fm;
        wrap(g, fm, ptl0, ptl1, scalePrecision);

        // Origin at corner 0, x along u and y along v, each scaled by scalePrecision; the returned
        // object is used later to restore the previous transform.
        Object savedTransform =
            GraphicsUtil.setAffineTransform(g,
                ptl0.x, ptl0.y,
                ux * scalePrecision, uy * scalePrecision,
                vx * scalePrecision, vy * scalePrecision);
        int textLineCount = getLineCount();        
        int currentTextHeight = (int)Math.round(getTextHeight(g, fm));
        
        if (autoHeight || autoSize)
        {
            // Precedence is (height changed and at least minimumHeight) or autoSize, so autoSize
            // always rebuilds the points.
            if (currentTextHeight != currentHeight && currentTextHeight >= minimumHeight || autoSize)
            {
                MPoint[] pts;
                DPoint3 pt1 = ptl1;

                // autoSize moves corner 1 from p0 along u by currentWidth font pixels; otherwise
                // corner 1 stays where it is.
                if (autoSize)
                {
                    pt1 = new DPoint3(ptl0);
                    pt1.x += currentWidth * ux * scalePrecision;
                    pt1.y += currentWidth * uy * scalePrecision;
                    pt1.z += currentWidth * uz * scalePrecision;
                }
                DPoint3 pt2 = new DPoint3(pt1);
                DPoint3 pt3 = new DPoint3(ptl0);

                currentHeight = currentTextHeight;
                // Text height in view units. For example, 30 font pixels at scalePrecision 2 moves
                // corners 2 and 3 by 60 along w and v.
                double textScalePrecision = currentTextHeight * scalePrecision;

                pt2.x += textScalePrecision * wx;
                pt2.y += textScalePrecision * wy;
                pt2.z += textScalePrecision * wz;
                pt3.x += textScalePrecision * vx;
                pt3.y += textScalePrecision * vy;
                pt3.z += textScalePrecision * vz;

                // The new corners are computed in view space and mapped back through the inverse
                // transform before they are stored.
                CTransform3D antitr = new CTransform3D(tr);
                antitr.invert();

                antitr.transform(pt1);
                antitr.transform(pt2);
                antitr.transform(pt3);
                pts = new MPoint[] {p0, new MPoint(pt1), new MPoint(pt2), new MPoint(pt3)};
                // Calls the parent setPoints directly so minimumHeightSet is not cleared, which
                // this class's setPoints would do.
                super.setPoints(pts);
            }
            autoHeight = false;
        }
        else if (!minimumHeightSet)
        {
            minimumHeight = currentHeight;
            minimumHeightSet = true;
        }
        
        
        // The rectangle itself is drawn by the parent with the caller's transform, not the text
        // transform.
        GraphicsUtil.setTransform(g, savedTransform);
        
        super.paint(g, t, options, color, selectionColor, cursorColor);
        
        Object savedClip;

        // For these two Graphics class names the current clip is only saved; every other Graphics
        // is clipped to the box through getClipObject.
        if (g.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D")
        ||  g.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D"))
        {
            savedClip = g.getClip();
        }
        else
        {
            savedClip = GraphicsUtil.setClip(g, getClipObject(tr));
        }
        // Reapplies the text-space transform; the transform saved earlier is still the one
        // restored at the end.
        GraphicsUtil.setAffineTransform(g,
                ptl0.x, ptl0.y,
                ux * scalePrecision, uy * scalePrecision,
                vx * scalePrecision, vy * scalePrecision);

        double y = ptl0.x;
        Color savedColor = g.getColor();

        if (color!=null)
        {
            g.setColor(color);
        }

        Color selectionBackground;
		
		// Selected runs use the box background, or the RGB complement of the current drawing color
		// when there is no background.
		if (getBackground()!=null)
		{
			selectionBackground = getBackground();
		}
		else
		{
        	selectionBackground = new Color(~g.getColor().getRGB()); // R G B complement
		}
			

        // Per-level x positions filled by updateSubLevel and read by drawTextLine when a script
        // switches sign; slot 0 is reset to ptl0.x before each line.
        double[] subLevelArray = new double[256];
        y = 0;

        // Option bit value 1 turns antialiasing on for the text and cursor and off again
        // afterwards.
        if ((options & 1)!=0)
        {
            GraphicsUtil.setAntialias(g, true);
        }            
        
        for (int i = 0; i < getLineCount(); i++)
        {
            MTextDocument.Portion line = getLine(i);
            // Baseline of row i is its top plus its own ascent; rows have different heights when
            // they contain larger fonts.
            double y1 = y + line.getAscent(g, fm);

            // Rows starting at or below the box height are not drawn, but y still advances for
            // each row.
            if (y < currentHeight) // reduce waste
            {
                // The trailing newline is not drawn.
                if (line.endsWith('\n'))
                {
                    line = line.getPortion(0, line.length() - 1);
                }
                subLevelArray[0] = ptl0.x;
                drawText(g, fm, line, i, ptl0.x, ptl0.y + y1,
                    color, selectionBackground, subLevelArray);
            }

            y = y1 + line.getDescent(g, fm);
        }
        
        // Option bit value 2 draws the cursor.
        if ((options & 2)!=0)
        {
            drawCursor(g, ptl0, fm, cursorColor);
        }
        if ((options & 1)!=0)
        {
            GraphicsUtil.setAntialias(g, false);
        }
        
        GraphicsUtil.setTransform(g, savedTransform);
        GraphicsUtil.setClip(g, savedClip);
        g.setColor(savedColor);
        g.setFont(savedFont);
    }

    private void drawText(Graphics g, FontMetrics fm, MTextDocument.Portion portion,
        int i, double x, double y, Color color, Color selectionColor, double[] subLevel)
    {
        if (hasSelection())
        {
            // Rows strictly between the selection rows are drawn entirely with the selection color
            // current in g.
            if (i > selectionStartRow && i < selectionEndRow)
            {
                g.setColor(selectionColor);
                drawTextLine(g, fm, color, portion, x, y, subLevel);
                g.setColor(color);
            }
            else if (i == selectionStartRow)
            {
                // On the start row, the unselected prefix is drawn first, then the selected part
                // beginning at selectionStartColumn.
                drawTextLine(g, fm, null, portion.getPortion(0, selectionStartColumn),
                    x, y, subLevel);

                g.setColor(selectionColor);

                // A selection that ends on the same row stops at selectionEndColumn. For columns 3
                // to 7, characters 0–2 are plain, 3–6 selected and 7 onward plain. An end column
                // past the drawn length selects the rest of the row.
                if (selectionEndRow == selectionStartRow && selectionEndColumn <= portion.length())
                {
                    drawTextLine(g, fm, color, portion.getPortion(0, selectionEndColumn),
                        selectionStartColumn, x, y, subLevel);
                    g.setColor(color);
                    drawTextLine(g, fm, null, portion, selectionEndColumn, x, y, subLevel);
                }
                else
                {
                    drawTextLine(g, fm, color, portion, selectionStartColumn, x, y, subLevel);
                    g.setColor(color);
                }
            }
            else if (i == selectionEndRow)
            {
                // On the end row, the selected prefix comes first, then the remainder in the
                // normal color.
                g.setColor(selectionColor);
                drawTextLine(g, fm, color, portion.getPortion(0, selectionEndColumn),
                    x, y, subLevel);
                g.setColor(color);
                drawTextLine(g, fm, null, portion, selectionEndColumn, x, y, subLevel);
            }
            else
            {
                drawTextLine(g, fm, null, portion, x, y, subLevel);
            }
        }
        else
        {
            drawTextLine(g, fm, null, portion, x, y, subLevel);
        }
    }

    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
    }
    
    
    public void unselectContents()
    {
        super.unselectContents();
        selectionStartPosition = 0;
        selectionEndPosition = 0;
    }
    
    private void drawTextLine(Graphics g, FontMetrics fm, Color color, MTextDocument.Portion
            portion, int sPos, double x, double y, double[] subLevel)
    {
		// Skips the first sPos characters and moves x by their width, so the rest lands where it
		// would in a full draw.
		if (sPos>0)
		{
			double anchorWidth = portion.getPortion(0, sPos).portionWidth(g, fm);

			portion = portion.getPortion(sPos, portion.length());
			x += anchorWidth;
		}
		drawTextLine(g, fm, color, portion, x, y, subLevel);
	}

    private void drawTextLine(Graphics g, FontMetrics fm, Color color, MTextDocument.Portion
        portion, double x, double y, double[] subLevel)
    {
        // Nothing is drawn for an empty portion, which also skips the section lookups.
        if (portion.length() == 0)
        {
            return;
        }

        int startPos = portion.getStartPos();
        int endPos = portion.getEndPos();

        int startSectionIndex = text.getSectionIndexOfCharAt(startPos);
        int endSectionIndex = text.getSectionIndexOfCharAt(endPos);

        MTextDocument.Section startSection = text.getSection(startSectionIndex);
        MTextAttributes ta = startSection.getAttributes();
        byte oldSubLevel = ta.getSubLevel();
        int startSectionStartPos = startSection.getPosition();
        double sectionShiftX = ta.getDx();

        double sectionShiftY = text.getSectionShiftY(startSectionIndex);

        Color oldColor = g.getColor();

        // A portion inside one section is drawn in a single call, shifted by that section's
        // vertical offset.
        if (startSectionIndex == endSectionIndex)
        {
            x = drawString(g, fm, x, y - sectionShiftY, portion.getPlainText(),
                startSectionIndex, oldColor, color);
                
            text.updateSubLevel(subLevel, x, startSectionIndex);
        }
        else
        {
            // Otherwise the first section is drawn from startPos to its end, then each middle
            // section whole, then the end section's prefix.
            x = drawString(g, fm, x, y - sectionShiftY,
                startSection.substring(startPos - startSectionStartPos),
                startSectionIndex, oldColor, color);
            text.updateSubLevel(subLevel, x, startSectionIndex);

            for (int i = 1 + startSectionIndex; i < endSectionIndex; i++)
            {
                MTextDocument.Section section = text.getSection(i);
                MTextAttributes ta2 = section.getAttributes();
                String str = section.getString();
                byte newSubLevel = ta2.getSubLevel();

                // jump to parent at sub/superscript
                if (newSubLevel != 0 && newSubLevel == -oldSubLevel)
                {
                    x = subLevel[Math.abs(oldSubLevel)-1];
                }
                oldSubLevel = newSubLevel;

                x = drawString(g, fm, x + ta2.getDx(), y - text.getSectionShiftY(i),
                    str, i, oldColor, color);
                text.updateSubLevel(subLevel, x, i);
            }
            // The end section contributes only characters before endPos; nothing is drawn from it
            // when it starts exactly at endPos.
            if (endSectionIndex < text.getSectionCount())
            {
                MTextDocument.Section endSection = text.getSection(endSectionIndex);
                int endSectionStartPos = endSection.getPosition();
                
                if (endPos != endSectionStartPos)
                {
                    MTextAttributes ta2 = endSection.getAttributes();
                    byte newSubLevel = ta2.getSubLevel();

                    // jump to parent at sub/superscript
                    if (newSubLevel != 0 && newSubLevel == -oldSubLevel)
                    {
                        x = subLevel[Math.abs(oldSubLevel)-1];
                    }
                    oldSubLevel = newSubLevel;
                    
                    String str = endSection.substring(0, endPos - endSectionStartPos);

                    x = drawString(g, fm, x + ta2.getDx(), y - text.getSectionShiftY(endSectionIndex),
                        str, endSectionIndex, oldColor, color);
                    text.updateSubLevel(subLevel, x, endSectionIndex);
                }
            }
        }
        // Restores the color g had on entry, which drawText may have set to the selection color.
        g.setColor(oldColor);
    }

    private double drawString(Graphics g, FontMetrics fm, double x, double y,
        String str, int i, Color oldColor, Color color)
    {
        MTextDocument.Section section = text.getSection(i);
        MTextAttributes ta = section.getAttributes();
        MFont font = ta.getBaseFont();
        MFont dfont = text.getDefaultFont();
        double fontScale = ta.getScale();
        FontMetrics fm0;
        // A section's own base font is scaled by its scale and measured through the section;
        // otherwise the default font is scaled and measured from g.
        if (font != null)
        {
            g.setFont(GraphicsUtil.scaleFont(font.getAWTFont(), fontScale));
            fm0 = section.getFontMetrics(g, dfont);
        }
        else
        {
            g.setFont(GraphicsUtil.scaleFont(dfont.getAWTFont(), fontScale));
            fm0 = g.getFontMetrics();
        }
        
        Color curColor = ta.getForeground();
        // The section's foreground wins; the color argument is the fallback.
        g.setColor(curColor != null ? curColor : color);
        GraphicsUtil.drawString(g, oldColor, str, x, y);
        
        // Returns the x where the next section starts, measured with the same metrics used to
        // draw.
        return (x + GraphicsUtil.doubleStringWidth(fm0, str, g));
    }

    private void drawCursor(Graphics g, DPoint3 ptl0, FontMetrics fm, Color cursorColor)
    {
        // Without a cursor color, the cursor is drawn only for a selected, empty box, in g's
        // current color.
        if (cursorColor==null  &&  (!isSelected() || !isEmpty()))
        {
            return;
        }
        if (cursorPosition < 0)
        {
            return;
        }

        // horizontal location
        double x = 0;

        // x is the width of the row prefix before cursorColumn with any trailing newline excluded;
        // column 0 or a row past the last gives 0.
        if (cursorColumn > 0 && cursorRow < getLineCount())
        {
            MTextDocument.Portion portion0 = getLine(cursorRow);
            if (portion0.endsWith('\n'))
            {
                portion0 = portion0.getPortion(0, portion0.length() - 1);
            }
            x = portion0.getPortion(0, cursorColumn).portionWidth(g, fm);
        }

        // vertical position
        double y = 0;

        // y is the sum of the heights of the rows above the cursor.
        for (int i = 0; i < cursorRow; i++)
        {
            MTextDocument.Portion portion0 = getLine(i);
            y += portion0.getAscent(g, fm) + portion0.getDescent(g, fm);            
        }

        int pos = cursorPosition;
        // Clamped to a character index so a section can be looked up. For example, with length 5 a
        // cursor at 5 checks index 4; an empty text checks 0.
        pos = Math.min(Math.max(pos, 0), Math.max(text.length() - 1, 0));

        int index = text.getSectionIndexOfCharAt(pos);
        MTextDocument.Section section = text.getSection(index);

        int sStartPos = section.getPosition();
        // As in setCursorPos0, a cursor at the first character of a later section takes the
        // previous section, except at the end of the text.
        if (cursorPosition != text.length() && sStartPos == pos && index > 0)
        {
            index--;
            section = text.getSection(index);
        }

        // --- sub/super handling
        MTextAttributes ta = section.getAttributes();

        FontMetrics fMetric;
        double baseline;

        // Ascent of the cursor's row, or the default font ascent when nothing is wrapped.
        double ascent0 = getLineCount() == 0 ?
                              fm.getAscent() : getLine(cursorRow).getAscent(g, fm);
        double xx = ptl0.x + x;
        double yy0 = ptl0.y + ascent0 + y;
        double yy;

        MTextAttributes ta2 = textAttributesAtCursor;
        MFont dfont = text.getDefaultFont();

        if (ta2 != null)
        {
            MFont font = ta2.getBaseFont();

            if (font==null)
            {
                font = dfont;
            }

            byte oldSubLevel = ta.getSubLevel();
            byte newSubLevel = ta2.getSubLevel();
            double fontScale = ta2.getScale();
            double sizeScale = font.getSizeDouble() * fontScale;
            Font fontA = GraphicsUtil.scaleFont(font.getAWTFont(), fontScale);

            // Going into a deeper script raises the baseline by the section shift plus dy scaled
            // by font size times scale, and measures the scaled cursor font.
            if (Math.abs(oldSubLevel) < Math.abs(newSubLevel))
            {
                yy = yy0 - (text.getSectionShiftY(index)+sizeScale*ta2.getDy());
                fMetric = g.getFontMetrics(fontA);
            }
            else if (newSubLevel==-oldSubLevel  ||  Math.abs(oldSubLevel)>Math.abs(newSubLevel))
            {
                int curr2TopIndex = getPreviousNormalTextSectionIndex();

                if (curr2TopIndex >= 0)
                {
                    yy0 -= text.getSectionShiftY(curr2TopIndex);
                }
                yy = yy0 - sizeScale*ta2.getDy();
                fMetric = g.getFontMetrics(fontA);
            }
            else
            {
                yy = yy0 - text.getSectionShiftY(index);
                fMetric = section.getFontMetrics(g, dfont);
            }
        }
        else
        {
            yy = yy0 - text.getSectionShiftY(index);
            fMetric = section.getFontMetrics(g, dfont);
        }

        // Falls back to the default font metrics when the section supplies none.
        if (fMetric == null)
        {
            fMetric = fm;
        }

        baseline = fMetric.getAscent();
        double descent = fMetric.getDescent();

        if (cursorColor != null)
        {
            g.setColor(cursorColor);
        }
        // A vertical stroke from descent below to ascent above the computed baseline, at rounded
        // pixel coordinates.
        g.drawLine((int)Math.round(xx), (int)Math.round(yy + descent), (int)Math.round(xx), (int)Math.round(yy - baseline));
    }

    private void wrap(Graphics g, FontMetrics fm, DPoint3 ptl0, DPoint3 ptl1, double scalePrecision)
    {
        double u = ptl1.x - ptl0.x,
               v = ptl1.y - ptl0.y,
               w = ptl1.z - ptl0.z;
        // With autoSize the width starts at 0 and grows to the widest line; otherwise it is the u
        // edge length in font pixels.
        if (autoSize)
        {
            currentWidth = 0; // grows with the longest line
        }
        else
        {
            currentWidth = (int)Math.round(Math.sqrt(u * u + v * v + w * w) / scalePrecision);
        }
        
        wrappedLines.clear();

        int startPos = 0;
        int pos = 0;
        boolean hardWrap = false;

        // Reset so rows are recomputed; addLine and setRowAndColumn0 set them again as lines are
        // added.
        cursorRow = 0;
        for (int i = 0; i < text.length() && !hardWrap; i++)
        {
            // Hard lines end at '\n'; their width is measured without the newline, but the stored
            // portion includes it.
            if (text.charAt(i) == '\n')
            {
                MTextDocument.Portion line = text.getPortion(startPos, i);

                pos = (int)Math.round(line.portionWidth(g, fm));                
                // A line wider than the box, when not auto sizing, stops this loop, and the rest
                // from startPos is wrapped by MTextBoxModule.
                if (pos > currentWidth && !autoSize)
                {
                    hardWrap = true;
                    break;
                }
                if (pos > currentWidth)
                {
                    currentWidth = pos;
                }
                line = text.getPortion(startPos, i + 1);
                addLine(line);
                startPos = i + 1;
                // An offset exactly at the start of the next line maps to column 0 of the row
                // about to be added. For "ab\ncd" with the cursor at 3, this gives row 1, column
                // 0.
                setRowAndColumn0(startPos);
            }
        }
        if (!hardWrap)
        {
            MTextDocument.Portion line = text.getPortion(startPos, text.length());
            // A final segment without a newline is added if it is non-empty, unless it is too
            // wide, in which case it goes to the module wrap as well.
            if (line.length()!=0)
            {
                pos = (int)Math.round(line.portionWidth(g, fm));                
                if (pos > currentWidth && !autoSize)
                {
                    hardWrap = true;
                }
                else 
                {
                    if (pos > currentWidth)
                    {
                        currentWidth = pos;
                    }
                    addLine(line);
                }
            }
        }

        if (hardWrap)
        {
            MTextBoxModule.wrap(this, startPos, g, fm);
        }
        
        // Text ending in '\n' gets an empty last row so a cursor after it has a row to sit on.
        if (text.endsWith('\n'))
        {
            addLine(text.getPortion(text.length(), text.length()));
        }
    }

    void setRowAndColumn0(int pos)
    {
        // rowCount is the index the next added line will get.
        int rowCount = getLineCount();
        if (cursorPosition == pos)
        {
            cursorRow = rowCount;
            cursorColumn = 0;
        }
        if (getSelectionStartPos() == pos)
        {
            selectionStartRow = rowCount;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == pos)
        {
            selectionEndRow = rowCount;
            selectionEndColumn = 0;
        }
    }

    void addLine(MTextDocument.Portion line)
    {
        int startPos = line.getStartPos();
        int rowCount = getLineCount();

        // An offset from the line's start through getEndPos belongs to this row. If it lands just
        // after a trailing newline, it moves to column 0 of the next row. For "ab\n" at 0, offset
        // 3 gives row 1, column 0.
        if (cursorPosition >= startPos && cursorPosition<=line.getEndPos())
        {
            cursorRow = rowCount;
            cursorColumn = cursorPosition - startPos;
            if (cursorColumn==line.length() && line.endsWith('\n'))
            {
                cursorColumn = 0;
                cursorRow++;
            }
        }
        if (getSelectionStartPos() >= startPos && getSelectionStartPos()<=line.getEndPos())
        {
            selectionStartRow = rowCount;
            selectionStartColumn = getSelectionStartPos() - startPos;
            if (selectionStartColumn==line.length() && line.endsWith('\n'))
            {
                selectionStartColumn = 0;
                selectionStartRow++;
            }
        }
        if (getSelectionEndPos() >= startPos && getSelectionEndPos()<=line.getEndPos())
        {
            selectionEndRow = rowCount;
            selectionEndColumn = getSelectionEndPos() - startPos;
            if (selectionEndColumn==line.length() && line.endsWith('\n'))
            {
                selectionEndColumn = 0;
                selectionEndRow++;
            }
        }
        // Added after the checks so rowCount above equals this line's index.
        wrappedLines.add(line);
    }

    /**
     * Determines the text position indicated by the mouse coordinates.
     *
     * @param posb mouse coordinates in parent object coordinates
     */
    public int determinePosition(DPoint3 posb,boolean selection)
    {
        return MTextBoxModule.determinePosition(this,posb,selection);
    }

    private double getTextHeight(Graphics g, FontMetrics fm)
    {
        int count = getLineCount();
        double height = 0;
        
        // An empty box still counts one line of the default font height.
        if (count == 0)
        {
            height = fm.getAscent() + fm.getDescent();
        }
        else 
        {
            for (int i=0; i < count; i++)
            {
                MTextDocument.Portion ln = getLine(i);
                height += ln.getAscent(g, fm) + ln.getDescent(g, fm);
            }
        }
        return height;
    }
    
//  --- Serializable methods ---------------------------------------------------------------------------------------
    /**
     * Writes the object to a stream.
     *
     * @serialData version byte, the text document,
     *   font scale (didn't exist in version 0), cursor position, selection start and end position
     * {@code int}s, autosize flags.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Written in the order readObject expects: version, document, fontScale, cursor, selection
        // start and end, then flags.
        out.writeByte(2); // version

        text.writeExternal(out);
        out.writeDouble(fontScale);
        out.writeInt(cursorPosition);
        out.writeInt(selectionStartPosition);
        out.writeInt(selectionEndPosition);
        int flags = 0;
        if (autoSize)
        {
            // Bit value 1 stores autoSize; autoHeight, minimumHeight and the wrap cache are not
            // written.
            flags |= 1;
        }
        out.writeInt(flags);        
    }

    /**
     * Reads the object from a stream.
     *
     * @param in  input stream
     * @throws IOException if {@code in} does not deserialize to a proper instance of this class
     * @throws ClassNotFoundException if classes this object refers to cannot be found
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        int version = in.readByte();

        // Versions up to 2 are read; anything higher is rejected.
        if (version <= 2)
        {
            text = new MTextDocument();
            text.readExternal(in);
            // Version 0 streams carry no font scale, so it is read only for versions 1 and 2. For
            // version 0 the field gets the default scale.
            if (version > 0)
            {
                fontScale = in.readDouble();
            }
            else
            {
                fontScale = FONT_DEFAULT_SCALE;
            }

            cursorPosition = in.readInt();

            selectionStartPosition = in.readInt();
            selectionEndPosition = in.readInt();
            
            // Only bit value 1 is examined.
            autoSize = (in.readInt()&1) != 0;

            // Transient fields come back null or zero, so the line cache is recreated here and
            // filled at the next paint.
            wrappedLines = new ArrayList();
        }
        else
        {
            throw new IOException("Cannot deserialize text object with future version (" + version + ")");
        }
    }
 }
