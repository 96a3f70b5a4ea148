package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.modules.LoadSave;

/**
 * Open and save for the viewer. It is the common module: the viewer's commands ("saveAll",
 * "saveMore" for the selected cells, "saveAs" for one cell, and "open" with three arguments,
 * which hands the chosen file to the panel instead of reading one structure) are all handled
 * there, and the panel writes the cells in its "saveAll"/"saveMore" callback.
 */
public class ViewLoadSave extends LoadSave {
}
