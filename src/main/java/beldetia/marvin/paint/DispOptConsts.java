package beldetia.marvin.paint;

/**
 * Names of the display option fields. The display options are one int; each table below is
 * indexed by one bit field of it:
 * <pre>
 * 0x3        implicit H level          IMPLICITH_LEVELS
 * 0x4        explicit H shown
 * 0x38       navigation (mouse) mode   MM_MODES (index = field >> 3)
 * 0xc0       colour scheme             COLOR_SCHEMES (index = field >> 6)
 * 0x100      atom/bond set colouring
 * 0x200      graph invariants shown
 * 0x400      atom symbols shown in 3D
 * 0x800      atom numbers shown
 * 0x1000     atom map numbers shown
 * 0x2000     bond lengths shown
 * 0xc000     R/S labels                RS_OPTIONS (index = field >> 14)
 * 0x10000    E/Z labels shown
 * 0xe0000    rendering style           RENDERING_STYLES (index = field >> 17)
 * 0x100000   down wedge convention     DOWNWEDGE_MODES (index = field >> 20)
 * 0x600000   any bond style            ANYBOND_STYLES (index = field >> 21)
 * 0x800000   display quality (antialiasing)
 * 0x1000000  lone pairs shown
 * 0x2000000  absolute stereo label shown
 * 0x4000000  R-group definitions shown
 * </pre>
 */
public interface DispOptConsts {
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};
    String[] MM_MODES = {"translate", "zoom", "rotZ", "rot3d", "zoomRotate"};
    /** The last entry is plain colouring plus atom/bond set colours (4 &lt;&lt; 6 == 0x100). */
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group", "atomset"};
    String[] RS_OPTIONS = {"off", "selected", "all"};
    String[] RENDERING_STYLES = {"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};
    String[] DOWNWEDGE_MODES = {"mdl", "daylight"};
    String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};
}
