/*
 * Formats numbers for aligned text output, splits comma lists and parses compact option strings
 * into name and argument tables. tokenizeOptions works in two passes. The first pass labels each
 * character as ignored, name or argument, and gives it a running index. The second pass groups the
 * labelled characters into one array per option. An optional debug sink receives HTML tables of
 * both stages. The character tests accept only ASCII letters and digits.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * This class contains utilities to clean up the output
 */
public class TextUtils {
	/**
	 * Created on the first formatNumber call and reused after that.
	 */
	private static DecimalFormat myFormatter = null;

	/**
	 * Pads to a fixed width and blanks leading and trailing zeros. The pattern gives " 03.500" for
	 * 3.5, which becomes "  3.5  ". For -3.5 the sign moves next to the digit: " -3.5  ". A whole
	 * number such as 2.0 also loses its point: "  2    ".
	 */
	public static String formatNumber(double d) {
		if (myFormatter==null) myFormatter = new DecimalFormat("00.000");
		String r = (d<0) ? "":" ";
		r = r+myFormatter.format(d);
		char[] rr = r.toCharArray();
		// The fixed positions below assume the layout sign, two integer digits, point and three
		// decimals, which holds for magnitudes below 100.
		if (rr.length>=7) {
			rr[1] = (rr[1]=='0') ? ' ': rr[1];
			if (rr[6]=='0') {
				rr[6] = ' ';
				if (rr[5]=='0') {
					rr[5] = ' ';
					if (rr[4]=='0') {
						rr[4] = ' ';
						rr[3] = ' ';
					}
				}
			}
			if (rr[1]==' ') {
				rr[1] = rr[0];
				rr[0] = ' ';
			}
			r = String.valueOf(rr);
		}
		return r;
	}

	/**
	 * Trims each piece, and null input gives null. StringTokenizer skips empty pieces between
	 * adjacent commas, so "a,,b" gives two entries, while "a, ,b" gives three with an empty middle
	 * one.
	 */
	public static String[] split(String s) {
		if (s==null) return null;
		StringTokenizer tokenizer = new StringTokenizer(s,",");
		int size = tokenizer.countTokens();
		String[] result = new String[size];
		for (int i=0;i<size;i++) {
			result[i] = tokenizer.nextToken().trim();
		}
		return result;
	}
	/**
	 * Splits an option string into options, each given as
	 * {option_name, arg1, arg2, ...}.
	 * Example input "[-plus][o1]1"
	 * @param what the option string
	 * @param debug optional debug output, may be null
	 * @return the tokenized options
	 */
	public static String[][] tokenizeOptions(String what, debugPrintout debug) {
		if (what==null) return new String[0][0];
		int length = what.length();
		// ris2 marks each character 0 (ignored), 1 (name) or 2 (argument). For name characters,
		// ris_number holds the option index. For arguments, it holds the argument index within the
		// current option.
		int[] ris2 = new int[length];
		int[] ris_number = new int[length];
		String[][] result = null;
		int option_count = 0;
		int k = 0;
		int gr_counter = 0;
		int gr_counter_2 = 0;
		while (k<what.length()) {
			char cy = what.charAt(k);
			// Everything up to the closing bracket is one name, digits included, so "[o1]" names
			// "o1". A bare letter is a whole one-letter option, so "ab" gives two options.
			if (cy=='[') {
				option_count++;
				gr_counter_2 = 0;
				k++;
				while(k<what.length() && what.charAt(k)!=']') {
					ris2[k] = 1;
					ris_number[k] = gr_counter;
					k++;
				}
				k++;
				gr_counter++;
			} else if (isAlphabeticCharacter(cy)) {
				option_count++;
				gr_counter_2 = 0;
				ris2[k] = 1;
				ris_number[k] = gr_counter;
				gr_counter++;
				k++;
			} else if (cy=='{') {
				k++;
				while(k<what.length() && what.charAt(k)!='}') {
					if (option_count!=0) {
						ris2[k] = 2;
						ris_number[k] = gr_counter_2;
					}
					k++;
				}
				k++;
				gr_counter_2++;
			} else if (isDigit(cy)) {
				if (option_count!=0) {
					ris2[k] = 2;
					ris_number[k] = gr_counter_2;
					gr_counter_2++;
				}
				k++;
			} else if (cy=='?') {
				k++;
			} else {
				System.err.println("Non recognized option character: "+cy);
				k++;
			}
		}
		// Second pass: for "[-plus][o1]1" it yields {"-plus"} and {"o1","1"}.
		result = new String[option_count][];
		k = 0;
		int m = 0;
		while(k<what.length() && m<result.length) {
			while(k<what.length() && ris2[k]!=1) k++;
			// The sizing scan stops at the next option's name. It sets the length to the last
			// argument index plus two, one slot for the name and the rest for arguments.
			int trial_m = 1;
			int xy = k;
			while(xy<what.length() && (ris2[xy]!=1 || ris_number[xy]<=ris_number[k])) {
				if (ris2[xy]==2) trial_m = ris_number[xy]+2;
				xy++;
			}
			result[m]  = new String[trial_m];
			for (int i=0;i<trial_m;i++) result[m][i] = "";
			xy=k;
			while(xy<what.length() && (ris2[xy]!=1 || ris_number[xy]<=ris_number[k])) {
				if (ris2[xy]==1) result[m][0]+=what.charAt(xy);
				else if (ris2[xy]==2) {
					int small_m = ris_number[xy]+1;
					if (small_m<result[m].length)
						result[m][small_m] += what.charAt(xy);
				}
				xy++;
			}
			k = xy;
			m++;
		}
		// Empty brackets count an option but mark no name characters, so fewer groups are found.
		// For "[][a]" this gives {"a"} then {""}, and an error is reported to the debug sink.
		while (m<result.length) {
			result[m] = new String[1];
			result[m][0] = "";
			m++;
			if (debug!=null) 
				debug.reportError("Option string tokenization error");
		}
		if (debug!=null) {
			debug.incLevel("Tokenized options");
			debug.println("Option string: "+what);
			debug.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
			k = 0;
			while(k<what.length()) {
				debug.print("<TD>"+what.charAt(k)+"</TD>");
				k++;
			}
			debug.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
			k = 0;
			while(k<what.length()) {
				debug.print("<TD>"+ris2[k]+"</TD>");
				k++;
			}			
			debug.print("</TR><TR><TD><B>Number</B>");
			k = 0;
			while(k<what.length()) {
				debug.print("<TD>"+ris_number[k]+"</TD>");
				k++;
			}
			debug.println("</TR></TABLE>");
			int l_arg_max = 0;
			for (int i=0;i<result.length;i++) {
				if (result[i].length>l_arg_max) l_arg_max = result[i].length;
			}
			debug.print( 
				"<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD>"
				+"<TD COLSPAN="+l_arg_max+"><B>Option arguments:</B></TD>"
			);
			for (int i=0;i<result.length;i++) {
				debug.print("<TR><TD>"+i+"</TD><TD>"+result[i][0]+"</TD>");
				for (int x=1;x<result[i].length;x++) {
					debug.print("<TD>"+result[i][x]+"</TD>");
				}
				debug.print("</TR>");
			}
			debug.println("</TABLE>");
			debug.decLevel();
		}
		return result;		
	}
	public static boolean isAlphabeticCharacter(char c ) {
		if (c>='a' && c<='z') return true;
		else if (c>='A' && c<='Z') return true;
		return false;
	}
	public static boolean isAlphaNumericCharacter(char c) {
		if (c>='a' && c<='z') return true;
		else if (c>='A' && c<='Z') return true;
		else if (c>='0' && c<='9') return true;
		return false;
	}
	public static boolean isDigit(char c) {
		if (c>='0' && c<='9') return true;
		else return false;
	}
}
