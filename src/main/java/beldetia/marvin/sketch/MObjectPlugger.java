package beldetia.marvin.sketch;

import beldetia.marvin.plugin.CommandPlugger;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The graphics commands of the Insert menu (lines, arrows, rectangles, text boxes, electron
 * flow arrows). The bundle MObjectPlugger lists them under "commands"; for each command it holds
 * the label (key: the command), the sketch mode module ("cmd.module") and optionally a folder
 * ("cmd.folder", labelled by the folder name as key).
 */
public class MObjectPlugger extends CommandPlugger {
    private ResourceBundle rc;
    private String[] commands = new String[0];

    public void init(String locales) {
        rc = getResourceBundle(MObjectPlugger.class.getName(), locales);
        StringTokenizer st = new StringTokenizer(rc.getString("commands"));
        commands = new String[st.countTokens()];
        for (int i = 0; i < commands.length; ++i) {
            commands[i] = st.nextToken();
        }
    }

    public int getCommandCount() {
        return commands.length;
    }

    public String getCommand(int i) {
        return commands[i];
    }

    public ResourceBundle getCommandPluggerRC(int i) {
        return rc;
    }

    public Object getCommandIcon(int i) {
        return null;
    }

    public String getCommandFolder(String name) {
        return rc.containsKey(name + ".folder") ? rc.getString(name + ".folder") : "";
    }

    public ResourceBundle getFolderPluggerRC(String name) {
        return rc;
    }

    /** The sketch mode module of the command (for MolEditor.loadSM), or null if not a command. */
    public String getModuleName(String cmd) {
        return cmd != null && rc != null && rc.containsKey(cmd + ".module") ? rc.getString(cmd + ".module") : null;
    }
}
