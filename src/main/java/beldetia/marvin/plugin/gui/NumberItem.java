package beldetia.marvin.plugin.gui;

/**
 * Text field for an integer or real number. An empty field is valid only where the field starts
 * empty (the plugin takes its default then). The range is an interval such as "[0,14]", "(0,]"
 * or "[1,)": square brackets include the bound, round ones exclude it, and an empty bound means
 * no limit.
 */
public class NumberItem extends TextItem {
	public static final int INTEGER = 0;
	public static final int REAL = 1;

	private int type;
	private String range;
	private boolean optional;

	NumberItem(String key, int type, String label, String value, String range) {
		super(key, label, value);
		this.type = type;
		this.range = range;
		this.optional = value == null || value.trim().length() == 0;
	}

	public String verify() {
		String s = getValue().trim();
		if (s.length() == 0 && optional || !isEnabled()) {
			return null;
		}
		double d;
		try {
			d = (type == INTEGER) ? Integer.parseInt(s) : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return label + " " + (type == INTEGER ? "an integer" : "a number") + " is expected.";
		}
		if (range != null && !inRange(d)) {
			return label + " " + s + " is out of the range " + range + ".";
		}
		return null;
	}

	private boolean inRange(double d) {
		String r = range.trim();
		int comma = r.indexOf(',');
		String lo = r.substring(1, comma).trim();
		String hi = r.substring(comma + 1, r.length() - 1).trim();
		if (lo.length() > 0) {
			double l = Double.parseDouble(lo);
			if (r.charAt(0) == '(' ? d <= l : d < l) {
				return false;
			}
		}
		if (hi.length() > 0) {
			double h = Double.parseDouble(hi);
			if (r.charAt(r.length() - 1) == ')' ? d >= h : d > h) {
				return false;
			}
		}
		return true;
	}
}
