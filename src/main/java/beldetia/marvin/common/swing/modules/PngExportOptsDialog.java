/*
 * Options dialog for PNG export that adds an alpha-channel panel beside the compression-level
 * panel. Toggling the "Use" box or picking a background radio button runs setAlpha, which stores
 * the choice in encodeAlpha, alphaBgIndex and alphaValue. createExportModule later reads those
 * values to set up the PngExport. showDialog puts the background index back when the dialog is
 * canceled.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PngExportOptsDialog extends ImageExportOptsDialog {
    private JCheckBox alphaCheckBox;

    private ButtonGroup alphaGroup;
    private JRadioButton transparentBgRadioBtn;
    private JRadioButton opaqueBgRadioBtn;
    private int alphaBgIndex = 0;
    
    protected Object createExportModule() {
        PngExport pngExport = new PngExport();
        // 32 bits per pixel carries the alpha channel; without alpha it is 24 bits.
        pngExport.bitsPerPixel = isAlphaEncoded() ? 32 : 24;
        pngExport.compressionLevel = compressionLevel;
        return pngExport;
    }        
    
    protected void showDialog() {
        // Only the background index is restored here on cancel.
        int origAlphaBgIndex = alphaBgIndex; 
        super.showDialog();
        if (canceled) {
            alphaBgIndex = origAlphaBgIndex;
        }
    }
        
    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
        // Starts a new row and puts the compression panel in the first column and the alpha panel
        // in the next column of that same row.
        gbc.gridy++;
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbl.setConstraints(addCompressionLevelPanel(dialog), gbc);
        
        gbc.gridx++;
        gbl.setConstraints(addAlphaPanel(dialog), gbc);        
    }
    
    public void itemStateChanged(ItemEvent evt) {
        super.itemStateChanged(evt);
        
        Object source = evt.getSource();
        // A ButtonGroup sends a deselect event to the old button and a select event to the new
        // one; only the select event runs setAlpha, so each switch is handled once.
        if (source == alphaCheckBox) {
            setAlpha();
        }
        else if ((source instanceof JRadioButton)
                 && (((JRadioButton)source).isSelected())) 
        {
            setAlpha();
        }
    }
    
    /**
     * Background index 0 means transparent and 1 means opaque; alphaValue follows it, for example
     * opaque gives 0xff. The radio buttons are enabled only while the box is ticked and alpha is
     * supported.
     */
    private void setAlpha() {
        boolean alphaSupported = isAlphaSupported();
        
        encodeAlpha = alphaCheckBox.isSelected();
        if (transparentBgRadioBtn.isSelected()) {
            alphaBgIndex = 0;
        }
        else if (opaqueBgRadioBtn.isSelected()) {
            alphaBgIndex = 1;
        }
        
        transparentBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);
        opaqueBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);
        
        alphaValue = alphaBgIndex == 0 ? 0x00 : 0xff;
    }
    
    /**
     * Always true here; because it is protected, a subclass can return false, which disables the
     * checkbox and makes isAlphaEncoded false.
     */
    protected boolean isAlphaSupported() {
        return true;
    }
    
    private boolean isAlphaEncoded() {
        return isAlphaSupported() && encodeAlpha;
    }
    
    protected JPanel addAlphaPanel(JDialog dialog) {
        JPanel panel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        JPanel alphaPanel;
        
        dialog.getContentPane().add(panel = new JPanel());

        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Alpha channel"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        
        panel.setLayout(gbl = new GridBagLayout());
        
        alphaCheckBox = new JCheckBox("Use");
        alphaCheckBox.setEnabled(isAlphaSupported());
        alphaCheckBox.setSelected(encodeAlpha);
        // The listener is added after setSelected, because an event fired earlier would run
        // setAlpha while the radio buttons are still null.
        alphaCheckBox.addItemListener(this);
        
        panel.add(alphaCheckBox);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 10;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(alphaCheckBox, gbc);
        
        panel.add(alphaPanel = new JPanel());
        
        // Reuses the same constraints: the Background panel goes one column to the right of the
        // checkbox and gets no right inset.
        gbc.gridx++;
        gbc.insets.right = 0;
        gbl.setConstraints(alphaPanel, gbc);
        
        alphaPanel.setLayout(gbl = new GridBagLayout());
        alphaPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Background"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));        
        
        alphaPanel.add(transparentBgRadioBtn = new JRadioButton("Transparent"));
        transparentBgRadioBtn.setSelected(alphaBgIndex == 0);
        transparentBgRadioBtn.addItemListener(this);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(transparentBgRadioBtn, gbc);        
        
        alphaPanel.add(opaqueBgRadioBtn = new JRadioButton("Opaque"));
        opaqueBgRadioBtn.setSelected(alphaBgIndex == 1);
        opaqueBgRadioBtn.addItemListener(this);
        
        gbc.gridy++;
        gbl.setConstraints(opaqueBgRadioBtn, gbc);
        
        // Grouping the buttons makes them mutually exclusive.
        alphaGroup = new ButtonGroup();
        alphaGroup.add(transparentBgRadioBtn);
        alphaGroup.add(opaqueBgRadioBtn);
        
        // Syncs the enabled state, encodeAlpha and alphaValue with the initial selections before
        // the panel is shown.
        setAlpha();     
        
        return panel;
    }
}
