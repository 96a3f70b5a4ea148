package beldetia.struc;

/**
 * Bond described by a SMARTS bond expression. The type is the plain bond type the expression
 * names when it is a single primitive ("-" 1, "=" 2, "#" 3, ":" 4), otherwise 0 (any).
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = 1L;

    private String querystr;

    public QueryBond(MolAtom a1, MolAtom a2, String querystr) {
        super(a1, a2, 0);
        setQuerystr(querystr);
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
        int i = s == null || s.length() != 1 ? -1 : "-=#:".indexOf(s.charAt(0));
        setType(i + 1);
    }

    public boolean isQuery() {
        return true;
    }
}
