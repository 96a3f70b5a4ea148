package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Hashtable;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class MolPanel extends JPanel 
        implements CallbackIface, Runnable, ClipboardOwner, KeyListener,
                ActionListener, DispOptConsts, PropertyChangeListener,
                ParentPanelIface {
    private static final String NEW_THREAD_BUG_DESC;

    private boolean popupMenusEnabled = true;
    private int cleanDim = 2;

    public final MolPainterCommon painterCommon = new MolPainterCommon();

    /**
     * Supports propertychange.
     */
    public PropertyChangeSupport changeListeners = null;

    /**
     * Three-state setting used by molLoaded: 0 means leave unchanged, positive passes true,
     * negative passes false.
     */
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;

    private UserSettings userSettings;

    private int debug = 0;

    private File moleculeFile = null;
    private File moleculeDirectory = null;

    /**
     * Lazily loaded modules, null until first use and not serialized.
     */
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;

    private ToggleButtonAction animDragToSpinAction;

    public static void testNewThreadBug() {
        try {
            // The thread is created but never started. This only probes whether construction
            // throws SecurityException.
            new Thread();
        } catch (SecurityException exc) {
            JOptionPane.showMessageDialog(
                    null,
                    NEW_THREAD_BUG_DESC + "\n\n\n" +
                    exc.getClass().getName() + ":\n" + exc.getMessage(),
                    "JVM bug",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    public void setColorScheme(String newColorScheme) {
        // The old dispopts value is taken before the change so fireDispoptsChange can compare it.
        // Repainting only happens when that call reports a change.
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setColorScheme(newColorScheme);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean setColoringEnabled) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(setColoringEnabled);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setSketchColorScheme(String newColorScheme) {
        changeProperty("sketchColorScheme", newColorScheme);
        // userSettings must be set before calling. The property is updated first, then the setting
        // is persisted.
        userSettings.setSketchColorScheme(newColorScheme);
    }

    public void setViewColorScheme(String newColorScheme) {
        changeProperty("viewColorScheme", newColorScheme);
        userSettings.setViewColorScheme(newColorScheme);
    }

    protected abstract String getDefaultColorSchemePropertyName();

    public abstract String getDefaultColorScheme();

    public abstract void setDefaultColorScheme(String newDefaultColorScheme);

    public String getRendering() {
        return painterCommon.getRendering();
    }

    public void setRendering(String newRendering) {
        // The result is discarded. The call comes before any state changes, so if it throws,
        // neither painterCommon nor the menus have been touched.
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setRendering(newRendering);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setSketchRendering2d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("sketchRendering2d", newRendering);
        userSettings.setSketchRendering2d(newRendering);
    }

    public void setSketchRendering3d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("sketchRendering3d", newRendering);
        userSettings.setSketchRendering3d(newRendering);
    }

    public void setViewRendering2d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("viewRendering2d", newRendering);
        userSettings.setViewRendering2d(newRendering);
    }

    public void setViewRendering3d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("viewRendering3d", newRendering);
        userSettings.setViewRendering3d(newRendering);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(String newDefaultRendering);

    public abstract String getDefaultRenderingPropertyName();

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    public void setDispQuality(int newDispQuality) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDispQuality(newDispQuality);
        changeProperty("dispQuality", String.valueOf(newDispQuality));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setDownWedge(String newWedge) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDownWedge(newWedge);
        int newDispopts = painterCommon.getDispopts();
        setDispoptsMenuItems();
        changeProperty("downWedge", newWedge);
        userSettings.setDownWedge(newWedge);
        // repaint only if the down wedge display flag changed
        if ((oldDispopts & 0x100000)
                != (newDispopts & 0x100000))
            repaintMols();
    }

    public void setBondDraggedAlong(boolean bondDraggedAlong) {
        changeProperty("bondDraggedAlong", String.valueOf(bondDraggedAlong));
        userSettings.setBondDraggedAlong(bondDraggedAlong);
    }

    public void setValenceErrorVisible(boolean valenceErrorVisible) {
        changeProperty("valenceErrorVisible", String.valueOf(valenceErrorVisible));
        userSettings.setValenceErrorVisible(valenceErrorVisible);
    }

    public void setReactionErrorVisible(boolean visible) {
        changeProperty("reactionErrorVisible", String.valueOf(visible));
        userSettings.setReactionErrorVisible(visible);
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean atomNumbersVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(atomNumbersVisible);
        changeProperty("atomNumbersVisible", String.valueOf(atomNumbersVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean atomMappingVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(atomMappingVisible);
        changeProperty("atomMappingVisible", String.valueOf(atomMappingVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean areLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean lonePairsVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(lonePairsVisible);
        changeProperty("lonePairsVisible", String.valueOf(lonePairsVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean grinvVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(grinvVisible);
        changeProperty("grinv", String.valueOf(grinvVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    /**
     * The old value is read before assignment so the change event carries both values.
     */
    public void setPopupMenusEnabled(boolean popupMenusEnabled) {
        boolean old = arePopupMenusEnabled();
        this.popupMenusEnabled = popupMenusEnabled;
        changeProperty("popupMenusEnabled", String.valueOf(popupMenusEnabled));
        // changeListeners starts out null and must be assigned before this setter or setDebug is
        // called. PropertyChangeSupport skips firing when the old and new values are equal.
        changeListeners.firePropertyChange(
                "popupMenusEnabled",
                old,
                popupMenusEnabled);
    }

    public void setDragToSpin(boolean drag2spin) {
        animDragToSpinAction.setSelected(drag2spin);
    }

    public boolean getDragToSpin() {
        return animDragToSpinAction.isSelected();
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    public void setAutoAromatize(int autoAromatize) {
        this.autoAromatize = autoAromatize;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    public void setAutoHydrogenize(int autoHydrogenize) {
        this.autoHydrogenize = autoHydrogenize;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean autoClean) {
        this.autoClean = autoClean;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        // The old value is boxed before the field is overwritten.
        Integer oldDebug = new Integer(this.debug);
        this.debug = debug;
        changeProperty("debug", String.valueOf(debug));
        changeListeners.firePropertyChange(
                "debug",
                oldDebug,
                new Integer(debug));
    }

    public abstract Object[] getLoadSaveArgs(File file, String format,
            String task, Molecule mol);

    public final void saveMolfile(File file, String format, String task,
            Molecule mol, MolPainter mm, boolean resetFile) {
        saveMolfile(file, format, task, mol, mm, resetFile, true);
    }

    public final void saveMolfile(File file, String format, String task,
            Molecule mol, MolPainter mm, boolean resetFile, boolean saveInNewThread) {
        if (mol != null) {
            MDocument doc = mol.getDocument();
            // The transform is stored into the molecule's document before the save command is
            // issued, so the save sees it.
            if (doc != null && mm != null) {
                mm.storeRTransformInDocument(doc);
            }
        }
        loadLoadSaveModule(resetFile);
        Object[] cmd = getLoadSaveArgs(file, format, task, mol);
        // The thread flag is sent before the command, so it is already set when the command
        // arrives. loadsave must have loaded, or these calls fail.
        loadsave.callback("setInNewThread", new Boolean(saveInNewThread));
        loadsave.callback("setCommand", cmd);
    }

    public final void openMolfile(File file, String format) {
        loadLoadSaveModule(false);
        Object[] cmd = getLoadSaveArgs(
                file, format, "open", null);
        loadsave.callback("setCommand", cmd);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    /**
     * The module is loaded only once. resetFile affects only the first load: moleculeFile is used
     * unless reset, then moleculeDirectory is used if that is null.
     */
    private void loadLoadSaveModule(boolean resetFile) {
        if (loadsave == null) {
            loadsave = (CallbackIface)MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File file = null;
                if (!resetFile) {
                    file = moleculeFile;
                }
                if (file == null) {
                    file = moleculeDirectory;
                }
                if (file != null) {
                    loadsave.callback("setFile", file);
                }
            }
        }
    }

    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        // It is loaded once, and the directory is passed only then. The molecules are sent on
        // every call, so a failed load makes this call fail.
        if (multiMoleculeSave == null) {
            multiMoleculeSave =
                    (CallbackIface)MarvinModule.load("common.swing.MultiMoleculeSave", this);
            if (multiMoleculeSave != null) {
                multiMoleculeSave.callback("setMolPanel", this);
                File dir = moleculeDirectory;
                if (dir != null) {
                    multiMoleculeSave.callback("setFile", dir);
                }
            }
        }
        multiMoleculeSave.callback("setMols", mols);
    }

    public Image[] createBackgroundImages(
            Dimension size, int background, int nImages) {
        String javaVersion = System.getProperty("java.version");

        int pixels[] = new int[size.width * size.height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = background;
        }
        // Every pixel already holds the background after the loop above. This then copies row 0
        // over each later row in turn, for example rows starting at 100, 200 and so on for a width
        // of 100.
        for (int i = size.width; i < pixels.length; i += size.width) {
            System.arraycopy(pixels, 0, pixels, i, size.width);
        }
        MemoryImageSource mis = new MemoryImageSource(
                size.width, size.height, pixels, 0, size.width);
        Image[] images = new Image[nImages];

        CallbackIface createImage = null;
        Object[] createImageArgs = {size, new Integer(background)};
        // Only when the version string starts with "1.1" is the CreateImage module skipped.
        // Otherwise it is tried first, and the component's own createImage is the fallback when
        // the module is not available.
        boolean isJava11 = javaVersion.startsWith("1.1");
        if (!isJava11) {
            createImage =
                    (CallbackIface)MarvinModule.load("CreateImage", null);
        }

        for (int i = 0; i < images.length; ++i) {
            if (createImage != null) {
                images[i] = (Image)createImage.callback(
                        null, createImageArgs);
            } else {
                images[i] = createImage(size.width, size.height);
            }
            // Component.createImage returns null while the component is not displayable, so
            // entries of the returned array may be null and are left unpainted.
            if (images[i] != null) {
                // Each image is painted with the background pixels. The temporary image is flushed
                // afterwards to release the resources it holds.
                Image pixImage = createImage(mis);
                images[i].getGraphics().drawImage(pixImage, 0, 0, null);
                pixImage.flush();
            }
        }
        return images;
    }

    public final Object[] createInitialImages(Dimension outSize, String format,
            Object[] initImages, double initMag, int initBg) {
        MarvinModule exportopts;
        if (format.equals("png")) {
            if ((exportopts = pngExportOptsDialog) == null) {
                exportopts =
                        (MarvinModule)MarvinModule.load(
                        "common.swing.PngExportOptsDialog", this);
                pngExportOptsDialog = exportopts;
            }
        } else if (format.equals("jpeg")) {
            if ((exportopts = jpegExportOptsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.JpegExportOptsDialog", this);
                jpegExportOptsDialog = exportopts;
            }
        } else if (format.equals("svg")) {
            if ((exportopts = svgExportOptsDialog) == null) {
                try {
                    exportopts = (MarvinModule)MarvinModule.load(
                            "common.swing.SvgExportOptsDialog", this);
                } catch (NoClassDefFoundError e) {
                }
                if (exportopts == null) {
                    startTimer("missingBatikError");
                    return null;
                }
                svgExportOptsDialog = exportopts;
            }
        } else if (format.equals("emf") || format.equals("pdf")) {
            // emf and pdf share one cached dialog. The export module is checked only when that
            // dialog is first loaded, so the check runs once for whichever of the two formats
            // comes first.
            if ((exportopts = vectGraphicsExportOptsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.VectGraphicsExportOptsDialog", this);
                Object expp = null;
                try {
                    // Builds the export module name from the format, so "emf" gives "EmfExport"
                    // and "pdf" gives "PdfExport".
                    String exportModuleName =
                            format.substring(0, 1).toUpperCase()
                            + format.substring(1).toLowerCase()
                            + "Export";
                    expp = MarvinModule.load(exportModuleName, this);
                } catch (NoClassDefFoundError e) {
                }
                if (expp == null) {
                    startTimer("missingFreehepError_" + format.toUpperCase());
                    return null;
                }
                vectGraphicsExportOptsDialog = exportopts;
            }
        } else {
            if ((exportopts = exportImageOptionsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.ImageExportOptsDialog", this);
                exportImageOptionsDialog = exportopts;
            }
        }

        Object[] exportopts_args = {outSize, new Double(initMag),
            getMolbg(), this, format, new Integer(initBg),};
        // modfunc must run with the arguments first, because the four queries below read state
        // from the dialog. initImages needs at least four slots: magnification, export module,
        // background and image size.
        Object[] exportModule =
                (Object[])exportopts.modfunc(exportopts_args);

        initImages[0] = exportopts.modfunc("getMag");
        initImages[1] = exportopts.modfunc("createExportModule");
        initImages[2] = exportopts.modfunc("getBackground");
        initImages[3] = exportopts.modfunc("getImageSize");

        return exportModule;
    }

    public final void showSaveImageDialog(Molecule mol, Object[] images,
            String format, String task, Object exportModule, double mag,
            Color outBackground, Dimension imageSize) {
        MarvinModule savedlg;
        Hashtable table = new Hashtable();
        table.put("molPanel", this);
        table.put("format", format);
        table.put("task", task);
        if (exportModule != null) {
            table.put("exportModule", exportModule);
        }
        // When images are given, the 2D image exporter is chosen. Otherwise the POV exporter gets
        // the molecule instead. The exportModule entry is omitted when null.
        if (images != null) {
            savedlg = (MarvinModule)MarvinModule.load(
                    "common.swing.Export2dImage", this);
            table.put("images", images);
        } else {
            savedlg = (MarvinModule)MarvinModule.load(
                    "common.swing.ExportPovImage", this);
            table.put("molecule", mol);
        }
        if (savedlg != null) {
            savedlg.modfunc(table);
        }


    }

    public static boolean isButton1(InputEvent evt) {
        // True whenever neither button 2 nor button 3 is set, so an event with no button flags
        // also counts as button 1.
        return (evt.getModifiers() & (InputEvent.BUTTON2_MASK
                | InputEvent.BUTTON3_MASK)) == 0;
    }

    /**
     * Returns the index of modeObj in MM_MODES. Null or unknown values give 0, the same as the
     * first mode.
     */
    public static int getNavMode(Object modeObj) {
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(modeObj)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void molLoaded(Molecule[] result, long ldtime) {
        if (result == null) {
            return;
        }
        try {
            beginHourglass();
            int aromatize = getAutoAromatize();
            int hydrogenize = getAutoHydrogenize();
            // Null entries are skipped. An exception stops processing of the remaining molecules,
            // and endHourglass in finally always balances beginHourglass.
            for (int i = 0; i < result.length; ++i) {
                Molecule mol = result[i];
                if (mol == null) {
                    continue;
                }
                mol.setGUIContracted(true);
                // The setting works as three states: 0 leaves the molecule unchanged, a positive
                // value passes true and a negative value passes false. The same holds for
                // hydrogenize.
                if (aromatize != 0) {
                    mol.aromatize(aromatize > 0);
                }
                if (hydrogenize != 0) {
                    mol.hydrogenize(hydrogenize > 0);
                }
                // Molecules without coordinates (dimension 0) are always cleaned. Others are
                // cleaned only with autoClean, and always in cleanDim dimensions.
                if (mol.getDim() == 0 || getAutoClean()) {
                    mol.clean(cleanDim, getCleanOpts(cleanDim));
                }
                painterCommon.fillUnsetSetPaletteInDoc(mol);
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        } catch (Throwable e) {
            // The message names the clean dimension, for example "Error in module Clean2D" while
            // cleanDim is 2.
            error("Error in module Clean" + cleanDim + "D", e);
        } finally {
            endHourglass();
        }
    }
}
